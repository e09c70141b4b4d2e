// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DamageSources: the kinds of damage. */
public class class_8109 {
    public class_1282 method_48812(class_1309 attacker) { return new class_1282(attacker); }
}
