// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientPacketListener: the client's connection to the server in play. */
public class class_634 {
}
