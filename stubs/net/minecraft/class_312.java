// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MouseHandler: the wheel handler (method_1598) is a mixin target; the host has no mouse. */
public class class_312 {}
