// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** RandomSource. */
public class class_5819 {
    private final java.util.Random random = new java.util.Random();

    public double method_43058() { return random.nextDouble(); }

    public int method_43054() { return random.nextInt(); }

    public int method_43048(int bound) { return random.nextInt(bound); }

    public long method_43055() { return random.nextLong(); }

    public boolean method_43056() { return random.nextBoolean(); }

    public float method_43057() { return random.nextFloat(); }

    public double method_43059() { return random.nextGaussian(); }
}
