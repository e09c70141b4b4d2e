// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ServerPlayerGameMode: the player's game mode. */
public class class_3225 {
    private class_1934 mode = class_1934.field_9215;

    public class_1934 method_14257() { return mode; }

    public void setGameMode(class_1934 mode) { this.mode = mode; }
}
