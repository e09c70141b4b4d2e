// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SimpleSoundInstance: a sound with its pitch and volume. */
public record class_1109(class_3414 sound, float pitch, float volume) implements class_1113 {
    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return new class_1109(sound, pitch, 0.25f);
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, pitch, volume);
    }

    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
        return method_4758(sound.comp_349(), pitch);
    }


    public class_1109(class_3414 sound, class_3419 source, float volume, float pitch, class_5819 random, double x, double y, double z) {
        this(sound, pitch, volume);
    }


    public class_1109(class_2960 id, class_3419 source, float volume, float pitch, class_5819 random, boolean looping, int delay,
                      class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this(class_3414.method_47908(id), pitch, volume);
    }
}
