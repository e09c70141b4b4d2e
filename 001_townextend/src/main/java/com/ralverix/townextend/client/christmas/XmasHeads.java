package com.ralverix.townextend.client.christmas;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Player heads drawn from the player's own skin: the face with the hat layer.
 */
@Environment(EnvType.CLIENT)
final class XmasHeads {

    private XmasHeads() {
    }

    /**
     * A player's head at {@code x,y}, {@code size} pixels across. Looks the
     * player up by id, then by name; without a known skin it falls back to a
     * default skin chosen from the id or the name.
     */
    static void head(net.minecraft.class_332 g, java.util.UUID id, String name, float x, float y, float size) {
        net.minecraft.class_2960 skin = null;
        try {
            net.minecraft.class_634 conn = net.minecraft.class_310.method_1551().method_1562();
            if (conn != null) {
                net.minecraft.class_640 info = id == null ? null : conn.method_2871(id);
                // The name lookup runs only when the id lookup found nothing and the name is
                // non-empty.
                if (info == null && name != null && !name.isEmpty()) info = conn.method_2874(name);
                if (info != null && info.method_52810() != null) skin = info.method_52810().comp_1626();
            }
        } catch (Throwable ignored) {
        }
        if (skin == null) {
            // Default skin picked from the id, or from an id derived from the name.
            java.util.UUID key = id != null ? id
                    : java.util.UUID.nameUUIDFromBytes(("xmasskin:" + (name == null ? "" : name))
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            skin = net.minecraft.class_1068.method_4648(key).comp_1626();
        }

        net.minecraft.class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        // Scales the 16-pixel draw to size. For example, size 32 gives a scale of 2.
        pose.method_22905(size / 16f, size / 16f, 1f);
        try {
            // Face, hat layer on top.
            net.minecraft.class_7532.method_44445(g, skin, 0, 0, 16, true, false);
        } catch (Throwable ignored) {
            // A player with no skin yet is not worth a crash.
        }
        // The pop always runs, since the draw's failure is caught above it.
        pose.method_22909();
    }
}
