// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SoundType of a block: step sound, volume and pitch. */
public class class_2498 {
    static final class_2498 STONE = new class_2498(class_3414.method_47908(class_2960.method_60655("minecraft", "block.stone.step")), 1f, 1f);
    private final class_3414 step;
    private final float volume, pitch;

    public class_2498(class_3414 step, float volume, float pitch) {
        this.step = step;
        this.volume = volume;
        this.pitch = pitch;
    }

    public class_3414 method_10594() { return step; }
    public float method_10597() { return volume; }
    public float method_10599() { return pitch; }

    public class_3414 method_10593() { return step; }
}
