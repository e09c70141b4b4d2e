// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

/** Listeners run in order until one answers something other than PASS. */
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = new Event<>(l -> (p, w, h, e, r) -> {
        for (UseEntityCallback x : l) {
            class_1269 result = x.interact(p, w, h, e, r);
            if (result != class_1269.field_5811) return result;
        }
        return class_1269.field_5811;
    });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
