// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FormattedCharSequence: text ready to draw. */
public interface class_5481 {
    /** The stand-in's own: the plain text of the sequence. */
    String text();
}
