// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ModelLayerLocation. */
public record class_5601(class_2960 model, String layer) {
}
