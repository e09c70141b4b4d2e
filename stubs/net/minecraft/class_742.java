// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** AbstractClientPlayer: a player as a client sees it. */
public class class_742 extends class_1657 {
    public class_742(class_638 level, GameProfile profile) {
        super(level, profile);
    }

    public class_8685 method_52814() { return class_1068.method_4648(method_5667()); }
}
