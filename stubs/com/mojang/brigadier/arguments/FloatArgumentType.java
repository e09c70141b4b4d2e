// Stand-in for Mojang's Brigadier, written for this project's build (Brigadier is not served here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within [minimum, maximum]. */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        // The reader's cursor stays after the number when this throws; Brigadier moves it back to
        // start first.
        if (value < minimum) {
            throw reader.error("Float must not be less than " + minimum + ", found " + value, start);
        }
        if (value > maximum) {
            throw reader.error("Float must not be more than " + maximum + ", found " + value, start);
        }
        return value;
    }

    @Override
    public String toString() {
        // Always lists both bounds; Brigadier drops default ones, giving float() or float(min).
        return "float(" + minimum + ", " + maximum + ")";
    }
}
