// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SoundInstance. */
public interface class_1113 {
    class_3414 sound();

    static class_5819 method_43221() { return new class_5819(); }

    /** Attenuation. */
    enum class_1114 { field_5476, field_5478 }
}
