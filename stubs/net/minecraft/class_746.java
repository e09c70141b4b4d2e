// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** LocalPlayer: the client's own player. */
public class class_746 extends class_742 {
    public class_746(class_638 level, GameProfile profile) {
        super(level, profile);
    }

    public class_744 field_3913 = new class_743();

    /** Its connection to the server (the host sets it when the player joins). */
    public class_634 field_3944;

    public float method_5705(float partialTick) { return method_36454(); }

    public float method_5695(float partialTick) { return method_36455(); }
}
