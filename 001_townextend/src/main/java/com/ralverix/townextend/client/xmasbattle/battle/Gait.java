package com.ralverix.townextend.client.xmasbattle.battle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** How a mon is moving, decided once per tick from the movement it actually did. */
@Environment(EnvType.CLIENT)
public final class Gait {
    /** Horizontal motion per tick above which a mon at rest counts as moving. */
    public static final double MOVING = 0.025;

    private Gait() {}

    /** Reading without a previous pose. */
    public static String pose(boolean flying, boolean inWater, boolean grounded, int air, double horiz) {
        return pose(flying, inWater, grounded, air, horiz, "");
    }

    /** The current pose id. Hysteresis: if we were already moving, half of
     *  {@link #MOVING} is enough to keep moving; from rest the full threshold is needed. */
    public static String pose(boolean flying, boolean inWater, boolean grounded, int air, double horiz, String prev) {
        boolean lm = prev.equals("WALK") || prev.equals("FLY") || prev.equals("SWIM");
        boolean moving = horiz > (lm ? MOVING * 0.5 : MOVING);
        if (flying) return moving ? "FLY" : "HOVER";
        if (inWater) return moving ? "SWIM" : "FLOAT";
        if (grounded || air <= 5) return moving ? "WALK" : "STAND";
        // Airborne for more than a few ticks without flying.
        return "STAND";
    }

    /** Anti-flicker: a new pose is only taken once the current one has been held for
     *  5 ticks, except when there is no pose yet or SLEEP is involved. */
    @Environment(EnvType.CLIENT)
    public static final class Hold {
        public String pose = "";
        public int since = 100;

        public String next(String raw) {
            since++;
            if (!raw.equals(pose) && (since >= 5 || pose.isEmpty()
                    || raw.equals("SLEEP") || pose.equals("SLEEP"))) {
                pose = raw; since = 0;
            }
            return pose;
        }
    }

    /** Whether a grounded mon goes noticeably faster than its walking speed. */
    public static boolean running(boolean grounded, double hspeed, double walkPerTick) {
        return grounded && hspeed > Math.max(0.12, walkPerTick * 1.12);
    }
}
