/*
 * Defines the payloads and op codes for the customtutorialtown intro channel, with one record for
 * server-to-client JSON and one for client-to-server text. Both encode an op followed by a capped
 * string, and registerTypes adds them once to the play payload registry.
 */
package com.ralverix.townextend.packets.intro;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * CustomTutorialTown wire protocol.
 *
 * S2C ops:
 *   1 = start
 *   2 = stop
 *   3 = starter
 *   4 = emote
 *
 * C2S ops:
 *   1 = hello
 *   2 = ready
 *   3 = answer
 *   4 = starter
 *   5 = done
 *   6 = fail
 *   7 = follow
 *
 * Ops are written as VarInts; oversized S2C JSON is replaced by "{}",
 * oversized C2S text is truncated.
 */
public final class IntroPackets {

    // S2C
    public static final int OP_START = 1;
    /**
     * Server ops travel on intro1 and client ops on intro1_in, so a value such as 2 means stop
     * outbound and ready inbound without clashing.
     */
    public static final int OP_STOP = 2;
    public static final int OP_STARTER = 3;
    public static final int OP_EMOTE = 4;

    // C2S
    public static final int IN_HELLO = 1;
    public static final int IN_READY = 2;
    public static final int IN_ANSWER = 3;
    public static final int IN_STARTER = 4;
    public static final int IN_DONE = 5;
    public static final int IN_FAIL = 6;
    public static final int IN_FOLLOW = 7;

    /**
     * Larger than the christmas caps: up to 262144 chars of JSON out and 256 chars of text in,
     * applied on both encode and decode.
     */
    public static final int MAX_JSON = 262144;
    public static final int MAX_IN = 256;

    private IntroPackets() {
    }

    public record S2C(int op, String json) implements class_8710 {
        public static final class_8710.class_9154<S2C> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customtutorialtown", "intro1"));
        public static final class_9139<class_9129, S2C> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_10804(p.op);
                    String j = p.json == null ? "{}" : p.json;
                    // Null becomes "{}", and JSON over MAX_JSON is replaced entirely by "{}"
                    // rather than truncated, so the client still receives a parseable empty
                    // object.
                    buf.method_10788(j.length() > MAX_JSON ? "{}" : j, MAX_JSON);
                },
                buf -> new S2C(buf.method_10816(), buf.method_10800(MAX_JSON)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            // Returns the TYPE constant that registerTypes binds to CODEC.
            return TYPE;
        }
    }

    public record C2S(int op, String text) implements class_8710 {
        public static final class_8710.class_9154<C2S> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customtutorialtown", "intro1_in"));
        public static final class_9139<class_9129, C2S> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_10804(p.op);
                    String t = p.text == null ? "" : p.text;
                    // A 300-char answer is cut to its first 256 characters; null is sent as "".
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
     * Marks itself registered before trying, so it never retries; each direction is registered in
     * its own try, so an S2C failure still lets C2S register.
     */
    public static void registerTypes() {
        if (registered) return;
        registered = true;
        try {
            PayloadTypeRegistry.playS2C().register(S2C.TYPE, S2C.CODEC);
        } catch (Throwable ignored) {
        }
        try {
            PayloadTypeRegistry.playC2S().register(C2S.TYPE, C2S.CODEC);
        } catch (Throwable ignored) {
        }
    }
}
