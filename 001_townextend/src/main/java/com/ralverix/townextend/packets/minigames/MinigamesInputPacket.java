/*
 * The customminigames client-to-server payload, an op plus a text string whose cap comes from
 * MinigamesPackets.MAX_IN, registered by MinigamesPackets.registerTypes.
 */
package com.ralverix.townextend.packets.minigames;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** CustomMinigames C2S: menu input; text longer than MAX_IN is truncated. */
public record MinigamesInputPacket(int op, String text) implements class_8710 {
    public static final class_8710.class_9154<MinigamesInputPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customminigames", "menu1_in"));
    public static final class_9139<class_9129, MinigamesInputPacket> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.op);
                // Null text is written as ""; text over 256 chars keeps only the first 256.
                String t = p.text == null ? "" : p.text;
                buf.method_10788(t.length() > MinigamesPackets.MAX_IN ? t.substring(0, MinigamesPackets.MAX_IN) : t, MinigamesPackets.MAX_IN);
            },
            buf -> new MinigamesInputPacket(buf.method_10816(), buf.method_10800(MinigamesPackets.MAX_IN)));
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
