// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** AbstractTickableSoundInstance: a sound that updates itself every tick. */
public abstract class class_1101 implements class_1113 {
    protected final class_3414 sound;
    protected final class_3419 field_5447;
    protected float field_5442 = 1f;
    protected float field_5441 = 1f;
    protected boolean field_5446;
    protected int field_5451;
    protected boolean field_18936;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5478;
    private boolean done;

    protected class_1101(class_3414 sound, class_3419 source, class_5819 random) {
        this.sound = sound;
        this.field_5447 = source;
    }

    public boolean method_4793() { return done; }

    protected final void method_24876() { done = true; }

    /** Called every tick while the sound plays. */
    public abstract void method_16896();

    @Override
    public class_3414 sound() { return sound; }

    /** canStartSilent. */
    public boolean method_4785() { return false; }
}
