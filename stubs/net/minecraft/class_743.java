// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** KeyboardInput: movement from the keys (method_3129 is a mixin target). */
public class class_743 extends class_744 {}
