/*
 * Defines the two payloads and numeric op codes for the customchristmas menu channel, one record
 * per direction, and registers both with Fabric's play payload registry. Each record's codec
 * writes an op and then one length-capped string, and reads them back in the same order.
 */
package com.ralverix.townextend.packets.christmas;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * CustomChristmas wire protocol.
 *
 * S2C ops:
 *   1 = menu · 2 = draft · 3 = choice · 4 = HUD
 *   5 = result · 6 = close · 7 = toast
 *
 * C2S ops:
 *   1 = open menu · 2 = elf · 3 = store · 4 = sleigh
 *   5 = draft · 6 = choice · 7 = use · 8 = closed
 *
 * Ops are written as VarInts; oversized S2C JSON is replaced by "{}",
 * oversized C2S text is truncated.
 */
public final class XmasPackets {
    /**
     * These values go in S2C.op; the C2S ops below reuse the same numbers but travel under a
     * different channel id, so op 1 means menu one way and open menu the other.
     */
    public static final int S_MENU = 1;
    public static final int S_DRAFT = 2;
    public static final int S_CHOICE = 3;
    public static final int S_HUD = 4;
    public static final int S_RESULT = 5;
    public static final int S_CLOSE = 6;
    public static final int S_TOAST = 7;

    public static final int C_OPEN = 1;
    public static final int C_ELF = 2;
    public static final int C_STORE = 3;
    public static final int C_SLEIGH = 4;
    public static final int C_DRAFT = 5;
    public static final int C_CHOICE = 6;
    public static final int C_USE = 7;
    public static final int C_CLOSED = 8;

    /**
     * Character caps: MAX_JSON bounds the S2C string and MAX_IN the C2S string, and each cap is
     * given to both the write and the read call.
     */
    public static final int MAX_JSON = 65536;
    public static final int MAX_IN = 96;

    private XmasPackets() {
    }

    public record S2C(int op, String json) implements class_8710 {
        public static final class_8710.class_9154<S2C> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customchristmas", "menu1"));
        public static final class_9139<class_9129, S2C> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_10804(p.op);
                    // A null json is sent as "{}"; a 70,000-char string is also swapped whole for
                    // "{}" instead of cut, so the receiver never gets half a JSON document.
                    String j = p.json == null ? "{}" : p.json;
                    buf.method_10788(j.length() > MAX_JSON ? "{}" : j, MAX_JSON);
                },
                buf -> new S2C(buf.method_10816(), buf.method_10800(MAX_JSON)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record C2S(int op, String text) implements class_8710 {
        public static final class_8710.class_9154<C2S> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customchristmas", "menu1_in"));
        public static final class_9139<class_9129, C2S> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_10804(p.op);
                    String t = p.text == null ? "" : p.text;
                    // Null text goes out as ""; a 100-char text keeps its first 96 characters.
                    buf.method_10788(t.length() > MAX_IN ? t.substring(0, MAX_IN) : t, MAX_IN);
                },
                buf -> new C2S(buf.method_10816(), buf.method_10800(MAX_IN)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    private static boolean registered;

    /**
     * The flag is set before either attempt, so later calls return at once even if a registration
     * threw; the separate catches let C2S registration run when S2C fails.
     */
    public static void registerTypes() {
        if (registered) return;
        registered = true;
        try {
            PayloadTypeRegistry.playS2C().register(S2C.TYPE, S2C.CODEC);
        } catch (Throwable ignored) {}
        try {
            PayloadTypeRegistry.playC2S().register(C2S.TYPE, C2S.CODEC);
        } catch (Throwable ignored) {}
    }
}
