// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** VertexFormat: its draw modes. */
public class class_293 {
    /** Mode. */
    public enum class_5596 { field_27382 }
}
