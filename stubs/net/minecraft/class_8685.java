// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SkinTextures (PlayerSkin). */
public record class_8685(class_2960 comp_1626, class_7920 comp_1629) {
    /** Model: slim or wide arms. */
    public enum class_7920 { field_41122, field_41123 }
}
