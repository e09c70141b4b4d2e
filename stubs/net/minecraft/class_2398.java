// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ParticleTypes. */
public final class class_2398 {
    public static final class_2400 field_11240 = register("flame");
    public static final class_2400 field_11251 = register("smoke");
    public static final class_2400 field_11201 = register("heart");

    private class_2398() {}

    private static class_2400 register(String name) {
        return (class_2400) class_7923.field_41180.register(class_2960.method_60655("minecraft", name), new class_2400());
    }

    public static final class_2400 field_11202 = register("splash");
    public static final class_2400 field_11203 = register("cloud");
    public static final class_2400 field_11204 = register("poof");
    public static final class_2400 field_11205 = register("crit");
    public static final class_2400 field_11207 = register("end_rod");
    public static final class_2400 field_11244 = register("bubble");
    public static final class_2400 field_29643 = register("wax_on");
    public static final class_2400 field_29644 = register("wax_off");
    public static final class_2400 field_38908 = register("sonic_boom");
    /**
     * Unlike the other types here, this one is not put in the particle registry, while Minecraft
     * registers it under the id minecraft:block.
     */
    public static final class_2396<class_2388> field_11217 = new class_2396<>();

    public static final class_2400 field_11248 = register("firework");

    public static final class_2400 field_28013 = register("snowflake");

    public static final class_2400 field_23956 = register("soul_fire_flame");

    public static final class_2400 field_27783 = register("electric_spark");

    public static final class_2400 field_17909 = register("flash");

    public static final class_2400 field_11236 = register("explosion");

    public static final class_2400 field_47494 = register("gust");

    public static final class_2400 field_17741 = register("composter");
    public static final class_2400 field_11249 = register("entity_effect");
    public static final class_2400 field_11216 = register("dragon_breath");
    public static final class_2400 field_23114 = register("soul");
    public static final class_2400 field_11208 = register("enchanted_hit");
    public static final class_2400 field_23190 = register("reverse_portal");
    public static final class_2400 field_11246 = register("item_slime");
    public static final class_2400 field_11233 = register("squid_ink");
    public static final class_2400 field_11227 = register("instant_effect");
}
