/*
 * Delivers battle packets to the players within a cube of RANGE blocks around a point in one
 * server level. near filters the level's players axis by axis, send hands a payload only to a
 * player whose client can receive its channel, and around combines the two. fx and hit build
 * effect and hit payloads from entities and positions and pass them to around.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

import org.jetbrains.annotations.Nullable;

/** Sends the battle fx/state to all nearby players. */
@Environment(EnvType.CLIENT)
public final class Net {
    /**
     * Half-width of the cube on each axis, so a player 96 blocks off on both X and Z (about 136
     * blocks diagonally) still receives packets.
     */
    public static final double RANGE = 96.0;

    private Net() {}

    public static List<class_3222> near(class_3218 level, class_243 pos) {
        List<class_3222> out = new ArrayList<>();
        if (level == null || pos == null) return out;
        // Each axis is compared separately, giving a box rather than a sphere.
        for (class_3222 p : level.method_18456())
            if (Math.abs(p.method_23317() - pos.field_1352) <= RANGE
                    && Math.abs(p.method_23321() - pos.field_1350) <= RANGE
                    && Math.abs(p.method_23318() - pos.field_1351) <= RANGE)
                out.add(p);
        return out;
    }

    public static void send(class_3222 p, class_8710 payload) {
        // Any failure while sending is swallowed, so one player's connection cannot stop the loop
        // in around.
        try {
            // Players without the channel are skipped.
            if (ServerPlayNetworking.canSend(p, payload.method_56479()))
                ServerPlayNetworking.send(p, payload);
        } catch (Throwable ignored) {}
    }

    public static void around(class_3218 level, class_243 pos, class_8710 payload) {
        for (class_3222 p : near(level, pos)) send(p, payload);
    }

    /** Impact/effect for nearby players. */
    public static void fx(class_3218 level, int pawn, String move, int phase,
                          @Nullable class_1297 mob, @Nullable class_1297 target,
                          class_243 pos, @Nullable class_243 dir, int col, int hues, int flags) {
        if (level == null || pos == null) return;
        // A null direction becomes the zero vector, so the payload always carries three
        // components.
        class_243 d = dir == null ? class_243.field_1353 : dir;
        // An entity id of -1 marks an absent mob or target; coordinates are narrowed to float.
        around(level, pos, new Packets.FxS2C(pawn, move, phase,
                mob == null ? -1 : mob.method_5628(),
                target == null ? -1 : target.method_5628(),
                (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350,
                (float) d.field_1352, (float) d.field_1351, (float) d.field_1350,
                col, hues, flags));
    }

    public static void hit(class_3218 level, class_1297 mob, int dealt, int left, int max, int mask) {
        class_243 p = mob.method_19538();
        // The hit is placed at the top of the mob, its feet Y plus its height.
        around(level, p, new Packets.HitS2C(mob.method_5628(), dealt, left, max, mask,
                (float) p.field_1352, (float) (p.field_1351 + mob.method_17682()), (float) p.field_1350));
    }
}
