/*
 * Defines the two roulette payload types, one for each direction, and registers both with Fabric's
 * payload registry. Each payload carries an integer op and a string. The client sends open, spin
 * or closed ops with a short text, and the server replies with state, result or close ops and a
 * JSON body. registerTypes must run before either payload is sent or received.
 */
package com.ralverix.townextend.packets.roulette;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Canales de ruleta v1. Cada payload lleva un op (varint) y un texto.
 *
 *   roulette1_in  C2S  op 1..3 + texto  — open / spin / closed
 *   roulette1     S2C  op 1..3 + JSON   — state / result / close
 */
public final class RoulettePackets {
    // op C2S
    public static final int IN_OPEN = 1;
    public static final int IN_SPIN = 2;
    public static final int IN_CLOSED = 3;

    // op S2C
    public static final int OP_STATE = 1;
    public static final int OP_RESULT = 2;
    public static final int OP_CLOSE = 3;

    /**
     * Upper bound, in characters, for the server-to-client JSON. A longer body is not truncated:
     * the S2C codec replaces it with "{}".
     */
    public static final int MAX_JSON = 65536;
    /**
     * Cap for the client-to-server text, applied both when writing and when reading.
     */
    public static final int MAX_IN = 64;

    private RoulettePackets() {
    }

    private static boolean registered;

    public static void registerTypes() {
        if (registered) {
            return;
        }
        // The flag is set before either registration is attempted, so a later call returns at once
        // even if the first call's registrations threw.
        registered = true;
        try {
            // Each registration has its own try, so a failure on the S2C side still lets the C2S
            // type register.
            PayloadTypeRegistry.playS2C().register(S2C.TYPE, S2C.CODEC);
        } catch (Throwable ignored) {
            // ya registrado
        }
        try {
            PayloadTypeRegistry.playC2S().register(C2S.TYPE, C2S.CODEC);
        } catch (Throwable ignored) {
            // ya registrado
        }
    }

    public record S2C(int op, String json) implements class_8710 {
        public static final class_8710.class_9154<S2C> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("customtutorialtown", "roulette1"));

        public static final class_9139<class_9129, S2C> CODEC = class_9139.method_56437(
                (buf, packet) -> {
                    buf.method_10804(packet.op);
                    // A null body is sent as an empty JSON object. A body longer than MAX_JSON,
                    // say 70000 chars, is swapped whole for "{}", so the receiver never gets JSON
                    // cut off mid-way.
                    String temp = packet.json == null ? "{}" : packet.json;
                    buf.method_10788(temp.length() > MAX_JSON ? "{}" : temp, MAX_JSON);
                },
                buf -> new S2C(buf.method_10816(), buf.method_10800(MAX_JSON))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record C2S(int op, String text) implements class_8710 {
        public static final class_8710.class_9154<C2S> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("customtutorialtown", "roulette1_in"));

        public static final class_9139<class_9129, C2S> CODEC = class_9139.method_56437(
                (buf, packet) -> {
                    buf.method_10804(packet.op);
                    // Null text travels as an empty string. Text over MAX_IN is cut, so a 100-char
                    // input arrives as its first 64 chars.
                    String temp = packet.text == null ? "" : packet.text;
                    buf.method_10788(temp.length() > MAX_IN ? temp.substring(0, MAX_IN) : temp, MAX_IN);
                },
                buf -> new C2S(buf.method_10816(), buf.method_10800(MAX_IN))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
