// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DimensionSpecialEffects: a dimension's sky, clouds and fog. */
public abstract class class_5294 {
    public class_5294(float cloudLevel, boolean hasGround, class_5401 skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {}

    public abstract class_243 method_28112(class_243 fogColor, float brightness);

    public abstract boolean method_28110(int x, int y);

    /** SkyType. */
    public enum class_5401 { field_25639 }
}
