// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.List;

/** ClientboundSetEntityDataPacket: the entity id and its changed data values. */
public record class_2739(int comp_1127, List<class_2945.class_7834<?>> comp_1128) implements class_2596 {}
