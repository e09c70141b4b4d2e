// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Abilities. */
public class class_1656 {
    public boolean field_7479;
    public boolean field_7478;
    public boolean field_7477;
}
