// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Frustum: the visible part of the world. */
public class class_4604 {
}
