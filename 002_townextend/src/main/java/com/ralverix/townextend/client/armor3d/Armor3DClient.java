package com.ralverix.townextend.client.armor3d;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * Punto de entrada del renderizador de armadura 3D. Registra un listener
 * de recarga de recursos que vuelve a cargar el registro y los modelos.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DClient {

    private Armor3DClient() {}

    /** Enganchar al onInitializeClient del cliente. */
    public static void init() {
        ResourceManagerHelper
                .get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // This id names the listener and must stay unique among the registered
                        // reload listeners.
                        return class_2960.method_60655(Armor3DAssets.NS, "armor3d");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Runs on every resource reload and rebuilds the registry, models and
                        // animated textures from scratch.
                        Armor3DModels.reload(manager);
                    }
                });
        // Texturas animadas: avance por tick del cliente, independiente
        // del framerate.
        ClientTickEvents.END_CLIENT_TICK.register(client -> AnimatedBBTexture.tick());
    }
}
