package com.ralverix.townextend.client.xmasbattle.arena;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * Arena terrain destruction: impact craters, punched-through walls, landing scars and shockwave
 * pushes. Broken blocks are recorded in the arena slot.
 *
 * Inert outside arenas and unless the `arena_destruction` knob is on.
 */
@Environment(EnvType.CLIENT)
public final class Wreck {

    private Wreck() {
    }

    /** Destruction only runs inside an arena with `arena_destruction` on. */
    public static boolean active(@Nullable class_3218 level) {
        return level != null && CustomCobbleBattle.config.arena_destruction && Arenas.in(level);
    }

    // ---- breakability -------------------------------------------------------------------------

    /** Vertical band (exclusive) in which blocks may be broken. */
    private static final int ANY_Y_LO = 59;
    /**
     * Breakable y therefore runs from 60 to 99 inclusive.
     */
    private static final int ANY_Y_HI = 100;

    /** Can an attack break this block? Excludes air, fluids, block entities, a few protected blocks,
     *  anything outside the vertical band or beyond 36 blocks of the slot centre, and unbreakable blocks. */
    private static boolean breakable(class_3218 level, class_2338 pos, class_2680 state, Arenas.Slot s) {
        if (state.method_26215() || !state.method_26227().method_15769() || state.method_31709()) {
            return false;
        }
        if (state.method_27852(class_2246.field_10499) || state.method_27852(class_2246.field_9987)
                || state.method_27852(class_2246.field_31037)) {
            return false;
        }
        int y = pos.method_10264();
        if (y <= ANY_Y_LO || y >= ANY_Y_HI) {
            return false;
        }
        // Distance is horizontal only, between block centres. Comparing squares against 36² = 1296
        // avoids a square root.
        double dx = pos.method_10263() + 0.5 - (s.cx + 0.5);
        double dz = pos.method_10260() + 0.5 - (s.cz + 0.5);
        if (dx * dx + dz * dz > 36.0 * 36.0) {
            return false;
        }
        return state.method_26214(level, pos) >= 0.0F; // negative hardness = unbreakable
    }

    /** Breaks one block and records it in the slot. Solid blocks with open space above are thrown
     *  away from {@code push} as falling blocks while {@code budget[0]} lasts; otherwise the block is
     *  removed to air, with a break effect while {@code budget[1]} lasts. */
    private static void take(class_3218 level, class_2338 pos, class_2680 state,
                             Arenas.Slot s, @Nullable class_243 push, int[] budget) {
        // putIfAbsent keeps the first state recorded for a position, so a block broken again later
        // doesn't overwrite it.
        s.wrecked.putIfAbsent(pos.method_10063(), state);
        boolean solid = !state.method_26220(level, pos).method_1110();
        if (solid && push != null && budget[0] > 0
                && level.method_8320(pos.method_10084()).method_26220(level, pos.method_10084()).method_1110()) {
            // The budget is a shared array, so this decrement is seen by every later call that is
            // given the same array.
            budget[0]--;
            try {
                class_1540 falling = class_1540.method_40005(level, pos, state);
                falling.method_49181();
                falling.field_7193 = false;
                class_5819 random = level.method_8409();
                class_243 dir = new class_243(pos.method_10263() + 0.5 - push.field_1352, 0.0,
                        pos.method_10260() + 0.5 - push.field_1350);
                // A block directly under push has no horizontal direction, so a random one is
                // used.
                dir = dir.method_1027() < 0.001
                        ? new class_243(random.method_43058() - 0.5, 0.0, random.method_43058() - 0.5) : dir;
                // Horizontal speed ends up between 0.18 and 0.52, and vertical speed between 0.42
                // and 0.87.
                dir = dir.method_1029().method_1021(0.18 + random.method_43058() * 0.34);
                falling.method_18800(dir.field_1352, 0.42 + random.method_43058() * 0.45, dir.field_1350);
                falling.field_6037 = true;
                // On success the removal and break effect below are skipped, and no effect budget
                // is spent.
                return;
            } catch (Throwable ignored) {
            }
        }
        // Also reached when throwing fails, so the block is still removed. Once the effect budget
        // is spent, it disappears without an effect.
        if (budget[1] > 0) {
            budget[1]--;
            level.method_20290(2001, pos, class_2248.method_9507(state));
        }
        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    // ---- destruction --------------------------------------------------------------------------

    /** Carves a bowl with a jittered rim around an impact point; the radius narrows with depth.
     *  Returns the number of blocks broken. */
    public static int crater(class_3218 level, class_243 center, double radius, int depth) {
        Arenas.Slot s = Arenas.slotAt(center);
        if (s == null || !active(level)) {
            return 0;
        }
        int cx = class_3532.method_15357(center.field_1352);
        int cz = class_3532.method_15357(center.field_1350);
        // The -0.01 makes a centre lying exactly on a block top floor to the block below. For
        // example, 64.0 gives 63.
        int top = class_3532.method_15357(center.field_1351 - 0.01);
        // if the centre sits in air right above a solid block, step down onto that block
        if (level.method_8320(new class_2338(cx, top, cz)).method_26215()
                && !level.method_8320(new class_2338(cx, top - 1, cz)).method_26215()) {
            top--;
        }
        int holes = 0;
        // Bounds the square scanned per layer. For example, radius 2.3 gives ext 3, a 7×7 square.
        int ext = (int) Math.ceil(radius);
        // at most 110 blocks per impact
        var budget = new int[]{7, 9}; // {thrown blocks, break effects} budgets

        // Layers run from two above top down to depth - 1 below. For example, depth 3 covers dy =
        // 2, 1, 0, -1, -2.
        for (int dy = 2; dy > -depth; dy--) {
            // Radius 3 gives 2.25 above, then 3.0, 1.74 and 0.48 for dy 0, -1 and -2. From dy -3
            // on r is negative, so those layers take nothing whatever depth is.
            double r = dy > 0 ? radius * 0.75 : radius * (1.0 + 0.42 * dy);
            for (int x = -ext; x <= ext; x++) {
                for (int z = -ext; z <= ext; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // The rim moves by -0.2 to +0.15 blocks. The hash depends only on x and z, so
                    // every layer and every impact on the same spot share one outline.
                    if (d > r + (hash(cx + x, cz + z) * 0.35) - 0.2) {
                        continue;
                    }
                    class_2338 pos = new class_2338(cx + x, top + dy, cz + z);
                    class_2680 state = level.method_8320(pos);
                    if (breakable(level, pos, state, s)) {
                        take(level, pos, state, s, center, budget);
                        // The cap counts broken blocks, not cells scanned, and can stop partway
                        // through a layer.
                        if (++holes >= 110) {
                            return holes;
                        }
                    }
                }
            }
        }
        return holes;
    }

    /** Breaks blocks in front of an entity moving in direction (dx, dz).
     *  Returns {blocks broken, 1 if more than a third of the space further ahead is solid, else 0};
     *  {0, 1} outside an active arena or without a direction, and {broken, 1} when the cap of 80 is hit. */
    public static int[] punch(class_3218 level, class_1309 who, double dx, double dz) {
        Arenas.Slot s = Arenas.slotAt(who.method_19538());
        if (s == null || !active(level)) {
            // No breakage, but reported as a wall ahead.
            return new int[]{0, 1};
        }
        double len = Math.sqrt(dx * dx + dz * dz); // normalize the direction
        if (len < 1.0E-4) {
            return new int[]{0, 1};
        }
        dx /= len;
        dz /= len;
        class_238 box = who.method_5829();
        // At least one block. For example, width 1.2 gives 0.6 + 0.8 = 1.4.
        double reach = Math.max(1.0, who.method_17681() * 0.5 + 0.8);
        class_238 probe = box.method_989(dx * reach, 0.0, dz * reach).method_1009(0.3, 0.0, 0.3);
        int holes = 0;
        var budget = new int[]{6, 8};
        // The push origin sits 1.5 blocks behind the entity, so thrown blocks fly mostly along the
        // direction of travel.
        class_243 pressFrom = who.method_19538().method_1023(dx * 1.5, 0.0, dz * 1.5);
        for (int x = class_3532.method_15357(probe.field_1323); x <= class_3532.method_15357(probe.field_1320); x++) {
            // The 0.05 keeps a box resting exactly on a block top from including the floor. A
            // bottom of 64.0 starts at y 64.
            for (int y = class_3532.method_15357(probe.field_1322 + 0.05); y <= class_3532.method_15357(probe.field_1325 + 0.3); y++) {
                for (int z = class_3532.method_15357(probe.field_1321); z <= class_3532.method_15357(probe.field_1324); z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = level.method_8320(pos);
                    if (breakable(level, pos, state, s)) {
                        take(level, pos, state, s, pressFrom, budget);
                        if (++holes >= 80) {
                            return new int[]{holes, 1};
                        }
                    }
                }
            }
        }
        // Sampled after the breaking above, so blocks just removed count as open space.
        var ahead = box.method_989(dx * (reach + 2.2), 0.0, dz * (reach + 2.2)).method_35580(0.15, 0.2, 0.15);
        int solid = 0, sampleN = 0;
        for (int x = class_3532.method_15357(ahead.field_1323); x <= class_3532.method_15357(ahead.field_1320); x++) {
            for (int y = class_3532.method_15357(ahead.field_1322); y <= class_3532.method_15357(ahead.field_1325); y++) {
                for (int z = class_3532.method_15357(ahead.field_1321); z <= class_3532.method_15357(ahead.field_1324); z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    sampleN++;
                    if (!level.method_8320(pos).method_26220(level, pos).method_1110()) {
                        solid++;
                    }
                }
            }
        }
        // For example, 5 solid of 12 gives 15 > 12, so 1. With 4 solid, 12 > 12 is false, so 0. An
        // empty sample gives 0.
        int wallAhead = solid * 3 > sampleN ? 1 : 0; // more than a third solid = a wall ahead
        return new int[]{holes, wallAhead};
    }

    /** A landing scar: break effect on the block under the feet, and inside an active arena the
     *  non-colliding block at the feet is broken. */
    public static void scar(class_3218 level, class_243 feet) {
        // The +0.1 keeps feet sitting slightly below a surface resolving to the block above it.
        class_2338 ground = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.1, feet.field_1350);
        class_2338 fl = ground.method_10074();
        {
            // The effect shows even outside arenas or with destruction off. Only the break below
            // is gated.
            class_2680 gs = level.method_8320(fl);
            if (!gs.method_26215())
                level.method_20290(2001, fl, class_2248.method_9507(gs));
        }
        Arenas.Slot slot = Arenas.slotAt(feet);
        if (slot == null || !active(level)) {
            return;
        }
        class_2680 state = level.method_8320(ground);
        if (!state.method_26215() && state.method_26220(level, ground).method_1110() && breakable(level, ground, state, slot)) {
            // A null push and a {0, 1} budget mean the block is never thrown and gets at most one
            // break effect.
            take(level, ground, state, slot, null, new int[]{0, 1});
        }
    }

    /** Pushes falling blocks, items and living entities away from a point. Players, spectators,
     *  battling fighters, crowd entities and passengers are left alone; living entities get 0.7× the push. */
    public static void shock(class_3218 level, class_243 center, double radius, double base, @Nullable class_1297 source) {
        class_238 aabb = new class_238(center.field_1352 - radius, center.field_1351 - 2.0, center.field_1350 - radius,
                center.field_1352 + radius, center.field_1351 + radius, center.field_1350 + radius);
        // The source is excluded by the query itself, and players and spectators by the predicate.
        for (class_1297 e : level.method_8333(source, aabb,
                x -> !(x instanceof class_1657) && !x.method_7325())) {
            boolean free = e instanceof class_1540 || e instanceof class_1542;
            boolean living = e instanceof class_1309;
            if (!free && !living) {
                continue;
            }
            if ((e instanceof class_1309 fp) && (BattleManager.fighter(fp) != null
                    || fp.method_5752().contains("ccb_crowd") || fp.method_5765())) {
                continue;
            }
            class_243 off = e.method_19538().method_1020(center);
            // The 0.6 floor caps the push at the centre. With radius 4 and base 1, a falling block
            // gets 0.85 and a living entity 0.595.
            double dist = Math.max(0.6, off.method_1033());
            // The box reaches only 2 below the centre, so entities lower than that are never
            // pushed even inside the radius.
            if (dist > radius) {
                continue;
            }
            double mag = base * (1.0 - dist / radius) * (free ? 1.0 : 0.7);
            class_243 away = new class_243(off.field_1352, 0.0, off.field_1350);
            // A near-zero horizontal offset isn't normalized; the fixed vector is used instead.
            away = away.method_1027() < 1.0E-4 ? class_243.field_1353 : away.method_1029();
            // At the edge mag is 0, yet the entity still gets a 0.08 upward kick.
            e.method_5762(away.field_1352 * mag, 0.25 * mag + 0.08, away.field_1350 * mag);
            e.field_6037 = true;
        }
    }

    private static double hash(int x, int z) {
        // Overflow wraps, which is fine here. The same column always gives the same value, in [0,
        // 1) from 16 bits.
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65536.0;
    }
}
