/*
 * Hooks the 3D armor code into client startup in three ways. A synchronous reload listener with id
 * townextend:armor3d passes each reload's manager to Armor3DModels.reload,
 * AnimatedBBTexture.tick() runs at the end of every client tick, and Armor3DCommand.register() is
 * called. init() should run once, because each call adds another reload listener and another tick
 * listener.
 */
package com.ralverix.townextend.client.armor3d;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
public final class Armor3DClient {
    private Armor3DClient() {
    }

    public static void init() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655("townextend", "armor3d");
            }

            @Override
            public void method_14491(class_3300 manager) {
                Armor3DModels.reload(manager);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> AnimatedBBTexture.tick());
        Armor3DCommand.register();
    }
}
