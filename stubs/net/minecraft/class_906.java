// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FishingHookRenderer. */
public class class_906 {
    private class_243 method_59755(class_1657 player, float swing, float partialTick) {
        return player.method_19538();
    }
}
