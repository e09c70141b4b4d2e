/*
 * Defines the payloads exchanged between the xmasbattle client and server, and the codecs that
 * write and read each one field by field. register() adds the two client-to-server types and the
 * seven server-to-client types to Fabric's payload registry. Each record pairs a TYPE built from
 * id() with a CODEC whose reader must take fields in exactly the order its writer puts them.
 * Shared helpers trim strings and cap list and array counts, so a write never exceeds the limits
 * its matching read uses.
 */
package com.ralverix.townextend.client.xmasbattle.net;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Every xmasbattle payload and its codec. */
@Environment(EnvType.CLIENT)
public final class Packets {

    private Packets() {}

    /**
     * Set by the first register() call so that later calls return early; it is static, so it is
     * shared by the whole client.
     */
    private static boolean registered;

    /** Register every payload type, both directions. Only the first call does anything. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Each registration goes through its own try block in c2s() or s2c(), so if one type fails
        // to register, the remaining types are still registered.
        c2s(InputC2S.TYPE, InputC2S.CODEC);
        c2s(ActionC2S.TYPE, ActionC2S.CODEC);
        s2c(StateS2C.TYPE, StateS2C.CODEC);
        s2c(FxS2C.TYPE, FxS2C.CODEC);
        s2c(HitS2C.TYPE, HitS2C.CODEC);
        s2c(BarsS2C.TYPE, BarsS2C.CODEC);
        s2c(MenuS2C.TYPE, MenuS2C.CODEC);
        s2c(SyncS2C.TYPE, SyncS2C.CODEC);
        s2c(KickS2C.TYPE, KickS2C.CODEC);
    }

    /** Registration failures (e.g. a type already registered) are silently ignored. */
    private static <T extends class_8710> void c2s(class_8710.class_9154<T> t, class_9139<class_9129, T> c) {
        // Because the catch covers only this one call, a failure here does not stop register()
        // from going on to the next payload type.
        try {
            PayloadTypeRegistry.playC2S().register(t, c);
        } catch (Throwable ignored) {
        }
    }

    private static <T extends class_8710> void s2c(class_8710.class_9154<T> t, class_9139<class_9129, T> c) {
        try {
            PayloadTypeRegistry.playS2C().register(t, c);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a channel identifier from the fixed "xmasbattle" namespace and the given path. For
     * example, "state" and "fx" give the state and fx channels that the records below use.
     */
    static class_2960 id(String path) {
        return class_2960.method_60655("xmasbattle", path);
    }

    /**
     * Trims a string to at most max characters so that the length-limited string write beside it
     * does not go over its bound; null becomes "". For example, cut("abcdef", 4) gives "abcd".
     */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Writes a count prefix and then at most maxItems strings, each cut to maxLen; a null list is
     * written as a count of zero. readStrs must be called with the same limits. For example, six
     * entries with maxItems 4 send the count 4 and the first four strings.
     */
    static void writeStrs(class_9129 buf, List<String> l, int maxItems, int maxLen) {
        List<String> s = l == null ? List.of() : l;
        int n = Math.min(maxItems, s.size());
        buf.method_10804(n);
        for (int i = 0; i < n; i++) buf.method_10788(cut(s.get(i), maxLen), maxLen);
    }

    /**
     * Reads the count prefix, caps it at maxItems, and then reads that many strings, each limited
     * to maxLen.
     */
    static List<String> readStrs(class_9129 buf, int maxItems, int maxLen) {
        int n = Math.min(maxItems, buf.method_10816());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.method_10800(maxLen));
        return out;
    }

    /**
     * Works like writeStrs for ints: a count prefix, then at most max values, each written with
     * method_53002 and read back by readInts with readInt. A null array is sent as a count of
     * zero.
     */
    static void writeInts(class_9129 buf, int[] a, int max) {
        int[] d = a == null ? new int[0] : a;
        int n = Math.min(max, d.length);
        buf.method_10804(n);
        for (int i = 0; i < n; i++) buf.method_53002(d[i]);
    }

    static int[] readInts(class_9129 buf, int max) {
        int n = Math.min(max, buf.method_10816());
        int[] d = new int[n];
        for (int i = 0; i < n; i++) d[i] = buf.readInt();
        return d;
    }

    /** Client → server: movement and key input. */
    @Environment(EnvType.CLIENT)
    public record InputC2S(int seq, int epoch, float forward, float strafe, float yaw, float pitch, int keys, double x, double y, double z, float bodyYaw, int flags) implements class_8710 {
        /**
         * Identifies the "input" channel; the same TYPE is returned by method_56479 and passed to
         * register().
         */
        public static final class_8710.class_9154<InputC2S> TYPE = new class_8710.class_9154<>(Packets.id("input"));
        public static final class_9139<class_9129, InputC2S> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.seq);
                buf.method_10804(p.epoch);
                buf.method_52941(p.forward);
                buf.method_52941(p.strafe);
                buf.method_52941(p.yaw);
                buf.method_52941(p.pitch);
                // Only the low three bits of keys are sent, and the reader masks them the same
                // way. For example, keys 0x0F arrives as 0x07.
                buf.method_52997(p.keys & 0x07);
                buf.method_52940(p.x);
                buf.method_52940(p.y);
                buf.method_52940(p.z);
                buf.method_52941(p.bodyYaw);
                // flags is cut to one byte, and the reader masks with 0xFF, so the received value
                // is always between 0 and 255.
                buf.method_52997(p.flags & 0xFF);
            },
            buf -> new InputC2S(buf.method_10816(), buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte() & 0x07, buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readByte() & 0xFF)
        );
        /**
         * Returns the payload type, which links this record to the codec that register() stored
         * for its channel.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Client → server: an action, selected by {@code op}, with its arguments. */
    @Environment(EnvType.CLIENT)
    public record ActionC2S(int op, int a, int b, float x, float y, float z, String s) implements class_8710 {
        public static final class_8710.class_9154<ActionC2S> TYPE = new class_8710.class_9154<>(Packets.id("action"));
        public static final class_9139<class_9129, ActionC2S> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.op);
                buf.method_10804(p.a);
                buf.method_10804(p.b);
                buf.method_52941(p.x);
                buf.method_52941(p.y);
                buf.method_52941(p.z);
                // The string argument is cut to 64 characters to match the 64-character limit on
                // the read side.
                buf.method_10788(cut(p.s, 64), 64);
            },
            buf -> new ActionC2S(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.method_10800(64))
        );

        /**
         * Shortcut for an action that needs only an op and one argument. b is set to -1, the
         * vector to zero, and the string to empty.
         */
        public static ActionC2S of(int op, int a) {
            return new ActionC2S(op, a, -1, 0f, 0f, 0f, "");
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Server → client: the battle state. {@code slots} is index-aligned with {@code cdLeft} and
     * {@code cdTotal}, at most 4 on the wire; {@code casting} is -1 when nothing is being cast.
     */
    @Environment(EnvType.CLIENT)
    public record StateS2C(int entity, int flags, String name, int level, String types, int hp, int maxHp, int status, int stages, int lock, List<String> slots, int[] cdLeft, int[] cdTotal, int casting, int lockHp, int lockMax, String lockName, String lockTypes, float speed, float sprintMul) implements class_8710 {
        public static final class_8710.class_9154<StateS2C> TYPE = new class_8710.class_9154<>(Packets.id("state"));
        public static final class_9139<class_9129, StateS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.entity);
                buf.method_10804(p.flags);
                buf.method_10788(cut(p.name, 48), 48);
                buf.method_10804(p.level);
                buf.method_10788(cut(p.types, 48), 48);
                buf.method_10804(p.hp);
                buf.method_10804(p.maxHp);
                buf.method_10804(p.status);
                // stages is the one header field written with method_53002 and read back with
                // readInt, unlike its neighbours, which use the method_10804/method_10816 pair.
                buf.method_53002(p.stages);
                buf.method_10804(p.lock);
                // A slot line may be up to 160 characters. Move.wire() keeps its lines within 158,
                // so a full wire line fits without being cut.
                writeStrs(buf, p.slots, 4, 160);
                writeInts(buf, p.cdLeft, 4);
                writeInts(buf, p.cdTotal, 4);
                // Shifted up by one, so the "nothing cast" value -1 is sent as 0; the reader
                // subtracts one to get -1 back.
                buf.method_10804(p.casting + 1);
                buf.method_10804(p.lockHp);
                buf.method_10804(p.lockMax);
                buf.method_10788(cut(p.lockName, 48), 48);
                buf.method_10788(cut(p.lockTypes, 48), 48);
                buf.method_52941(p.speed);
                buf.method_52941(p.sprintMul);
            },
            buf -> new StateS2C(buf.method_10816(), buf.method_10816(), buf.method_10800(48), buf.method_10816(), buf.method_10800(48), buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.readInt(), buf.method_10816(), readStrs(buf, 4, 160), readInts(buf, 4), readInts(buf, 4), buf.method_10816() - 1, buf.method_10816(), buf.method_10816(), buf.method_10800(48), buf.method_10800(48), buf.readFloat(), buf.readFloat())
        );

        /**
         * An empty state: entity, lock and casting are all -1, the lists and arrays are empty, and
         * the sprint multiplier is 1. It can stand in before any real state has arrived.
         */
        public static StateS2C none() {
            return new StateS2C(-1, 0, "", 0, "", 0, 0, 0, 0, -1, List.of(), new int[0], new int[0], -1, 0, 0, "", "", 0f, 1f);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: a move effect event. */
    @Environment(EnvType.CLIENT)
    public record FxS2C(int cast, String move, int phase, int caster, int target, float x, float y, float z, float vx, float vy, float vz, int seed, int dur, int flags) implements class_8710 {
        public static final class_8710.class_9154<FxS2C> TYPE = new class_8710.class_9154<>(Packets.id("fx"));
        public static final class_9139<class_9129, FxS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.cast);
                buf.method_10788(cut(p.move, 48), 48);
                // phase is sent as a single byte and read back with readByte.
                buf.method_52997(p.phase);
                // caster and target are each shifted by one, like StateS2C.casting, so that -1 (no
                // entity) goes over as 0 and is restored on read.
                buf.method_10804(p.caster + 1);
                buf.method_10804(p.target + 1);
                buf.method_52941(p.x);
                buf.method_52941(p.y);
                buf.method_52941(p.z);
                buf.method_52941(p.vx);
                buf.method_52941(p.vy);
                buf.method_52941(p.vz);
                buf.method_53002(p.seed);
                // A negative duration is sent as 0.
                buf.method_10804(Math.max(0, p.dur));
                buf.method_10804(p.flags);
            },
            buf -> new FxS2C(buf.method_10816(), buf.method_10800(48), buf.readByte(), buf.method_10816() - 1, buf.method_10816() - 1, buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.method_10816(), buf.method_10816())
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: a hit, with the amount and where it landed. */
    @Environment(EnvType.CLIENT)
    public record HitS2C(int entity, int amount, int hp, int maxHp, int flags, float x, float y, float z) implements class_8710 {
        public static final class_8710.class_9154<HitS2C> TYPE = new class_8710.class_9154<>(Packets.id("hit"));
        public static final class_9139<class_9129, HitS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.entity);
                // amount, hp and maxHp are clamped at zero before writing, so the client never
                // receives a negative value for any of them. For example, an hp of -5 arrives as
                // 0.
                buf.method_10804(Math.max(0, p.amount));
                buf.method_10804(Math.max(0, p.hp));
                buf.method_10804(Math.max(0, p.maxHp));
                buf.method_10804(p.flags);
                buf.method_52941(p.x);
                buf.method_52941(p.y);
                buf.method_52941(p.z);
            },
            buf -> new HitS2C(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat())
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Server → client: rows for the floating bars, {@value #STRIDE} ints per row, up to 16 rows,
     * plus up to 16 names.
     */
    @Environment(EnvType.CLIENT)
    public record BarsS2C(int[] data, List<String> names) implements class_8710 {
        /**
         * Row i takes up data[i*6] to data[i*6+5]. This layout is assumed by the 16-row cap below.
         */
        public static final int STRIDE = 6;
        public static final class_8710.class_9154<BarsS2C> TYPE = new class_8710.class_9154<>(Packets.id("bars"));
        public static final class_9139<class_9129, BarsS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                // The cap is STRIDE * 16 = 96 ints, which is 16 full rows. If 20 rows (120 ints)
                // are given, only the first 96 ints are sent, and the reader uses the same cap.
                writeInts(buf, p.data, STRIDE * 16);
                writeStrs(buf, p.names, 16, 48);
            },
            buf -> new BarsS2C(readInts(buf, STRIDE * 16), readStrs(buf, 16, 48))
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: a position/velocity correction tagged with an {@code epoch}. */
    @Environment(EnvType.CLIENT)
    public record SyncS2C(int epoch, int mode, double x, double y, double z, float vx, float vy, float vz, float yaw, int flags) implements class_8710 {
        public static final class_8710.class_9154<SyncS2C> TYPE = new class_8710.class_9154<>(Packets.id("sync"));
        public static final class_9139<class_9129, SyncS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.epoch);
                // mode is sent as a single byte; the position goes as doubles, while velocity and
                // yaw go as floats.
                buf.method_52997(p.mode);
                buf.method_52940(p.x);
                buf.method_52940(p.y);
                buf.method_52940(p.z);
                buf.method_52941(p.vx);
                buf.method_52941(p.vy);
                buf.method_52941(p.vz);
                buf.method_52941(p.yaw);
                buf.method_10804(p.flags);
            },
            buf -> new SyncS2C(buf.method_10816(), buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.method_10816())
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: a knockback velocity and how many ticks it lasts. */
    @Environment(EnvType.CLIENT)
    public record KickS2C(int epoch, float vx, float vy, float vz, int ticks) implements class_8710 {
        public static final class_8710.class_9154<KickS2C> TYPE = new class_8710.class_9154<>(Packets.id("kick"));
        public static final class_9139<class_9129, KickS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                // The epoch goes first and is read first, in the same way as in SyncS2C and
                // InputC2S.
                buf.method_10804(p.epoch);
                buf.method_52941(p.vx);
                buf.method_52941(p.vy);
                buf.method_52941(p.vz);
                buf.method_10804(p.ticks);
            },
            buf -> new KickS2C(buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.method_10816())
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: the move list for a menu, with the currently equipped moves. */
    @Environment(EnvType.CLIENT)
    public record MenuS2C(String species, String name, List<String> moves, List<String> equipped, int flags) implements class_8710 {
        public static final class_8710.class_9154<MenuS2C> TYPE = new class_8710.class_9154<>(Packets.id("menu"));
        public static final class_9139<class_9129, MenuS2C> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10788(cut(p.species, 48), 48);
                buf.method_10788(cut(p.name, 48), 48);
                // A menu can list up to 160 move lines of up to 400 characters each. This is a
                // wider limit than the 160-character slot lines in StateS2C, and the reader must
                // use the same 160/400 bounds.
                writeStrs(buf, p.moves, 160, 400);
                // At most four equipped move names are sent, each cut to 48 characters, matching
                // the four slots in StateS2C.
                writeStrs(buf, p.equipped, 4, 48);
                buf.method_10804(p.flags);
            },
            buf -> new MenuS2C(buf.method_10800(48), buf.method_10800(48), readStrs(buf, 160, 400), readStrs(buf, 4, 48), buf.method_10816())
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
