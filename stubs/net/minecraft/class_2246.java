// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Blocks. */
public final class class_2246 {
    /**
     * Each block here is looked up by id in the block registry, while Minecraft's Blocks creates
     * and registers each one itself, so this stub relies on class_7923 already holding these ids.
     */
    public static final class_2248 field_10124 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:air"));
    public static final class_2248 field_10360 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:stone_button"));
    public static final class_2248 field_10340 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:stone"));
    public static final class_2248 field_9987 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:bedrock"));
    public static final class_2248 field_10499 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:barrier"));
    public static final class_2248 field_31037 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:light"));
    public static final class_2248 field_10446 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:white_wool"));
    public static final class_2248 field_10095 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:orange_wool"));
    public static final class_2248 field_10215 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:magenta_wool"));
    public static final class_2248 field_10294 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:light_blue_wool"));
    public static final class_2248 field_10490 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:yellow_wool"));
    public static final class_2248 field_10028 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:lime_wool"));
    public static final class_2248 field_10459 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:pink_wool"));
    public static final class_2248 field_10423 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:gray_wool"));

    private class_2246() {}

    public static final class_2248 field_10491 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:snow_block"));

    public static final class_2248 field_16541 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:lantern"));

    public static final class_2248 field_10271 = class_7923.field_41175.method_10223(class_2960.method_60654("minecraft:glass"));
}
