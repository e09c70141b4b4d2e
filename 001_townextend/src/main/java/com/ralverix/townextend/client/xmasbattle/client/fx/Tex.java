/*
 * Holds shared identifiers for the FX textures, each built once by the fx helper, so effect code
 * names a texture by constant instead of by path string. Every constant's file name is its own
 * name in lower case; for example, SHOCK_RING maps to shock_ring.png. Entries are added by
 * declaring one more constant with the matching file name.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * The FX texture registry: PNGs under the xmasbattle namespace in textures/fx/.
 */
@Environment(EnvType.CLIENT)
public final class Tex {
    /**
     * The class has only static members and is never instantiated.
     */
    private Tex() {}

    /**
     * Builds an identifier in the "xmasbattle" namespace with the path "textures/fx/<name>.png".
     * For example, "glow" becomes xmasbattle:textures/fx/glow.png. Nothing here checks that the
     * file exists.
     */
    private static class_2960 fx(String name) {
        return class_2960.method_60655("xmasbattle", "textures/fx/" + name + ".png");
    }

    /**
     * The static fields initialize in declaration order when Tex is first used. Since fx is a
     * static method that reads no fields, each initializer is independent of the others. The
     * status effects draw with FLAME, ENERGY, GLASS, LEAF, GLOW, RING, CLOUD and SPARK.
     */
    public static final class_2960 GLOW = fx("glow");
    public static final class_2960 GLOW_HARD = fx("glow_hard");
    public static final class_2960 SPARK = fx("spark");
    public static final class_2960 FLARE = fx("flare");
    public static final class_2960 STREAK = fx("streak");
    public static final class_2960 BOLT = fx("bolt");
    public static final class_2960 BEAM = fx("beam");
    public static final class_2960 RING = fx("ring");
    public static final class_2960 SHOCK_RING = fx("shock_ring");
    public static final class_2960 ARCS = fx("arcs");
    public static final class_2960 ENERGY = fx("energy");
    public static final class_2960 HEX = fx("hex");
    public static final class_2960 HEXWIRE = fx("hexwire");
    public static final class_2960 STAR = fx("star");
    public static final class_2960 HEART = fx("heart");
    public static final class_2960 SLASH = fx("slash");
    public static final class_2960 SOUND_WAVE = fx("sound_wave");
    public static final class_2960 SIGIL = fx("sigil");
    public static final class_2960 FLAME = fx("flame");
    public static final class_2960 WEB = fx("web");
    public static final class_2960 IMPACT = fx("impact");
    public static final class_2960 SPEEDLINE = fx("speedline");
    public static final class_2960 GLASS = fx("glass");

    public static final class_2960 BURST_GROUND = fx("burst_ground");
    public static final class_2960 SMOKE = fx("smoke");
    public static final class_2960 CLOUD = fx("cloud");
    public static final class_2960 WATER = fx("water");
    public static final class_2960 FOAM = fx("foam");
    public static final class_2960 DROPLET = fx("droplet");
    public static final class_2960 ROCK = fx("rock");
    public static final class_2960 DIRT = fx("dirt");
    public static final class_2960 LEAF = fx("leaf");
    public static final class_2960 GRASS = fx("grass");
    public static final class_2960 SCORCH = fx("scorch");
    public static final class_2960 CRACK = fx("crack");

    public static final class_2960 BRAWL = fx("brawl");
    public static final class_2960 ARROW = fx("arrow");
    public static final class_2960 STAR_SOLID = fx("star_solid");
    public static final class_2960 HEART_SOLID = fx("heart_solid");

    public static final class_2960 SUBSTITUTE = fx("substitute");
    /**
     * WHITE is the texture for the spark needles of a cut slash.
     */
    public static final class_2960 WHITE = fx("white");
}
