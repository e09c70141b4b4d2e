/*
 * The customminigames server-to-client payload: an op plus a JSON string capped at
 * MinigamesPackets.MAX_JSON, registered by MinigamesPackets.registerTypes.
 */
package com.ralverix.townextend.packets.minigames;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** CustomMinigames S2C: JSON payload; JSON longer than MAX_JSON is replaced by "{}". */
public record MinigamesPacket(int op, String json) implements class_8710 {
    public static final class_8710.class_9154<MinigamesPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("customminigames", "menu1"));
    public static final class_9139<class_9129, MinigamesPacket> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.op);
                // Null json is sent as "{}"; JSON above 262144 chars is dropped and "{}" sent in
                // its place, never a cut-off fragment.
                String j = p.json == null ? "{}" : p.json;
                buf.method_10788(j.length() > MinigamesPackets.MAX_JSON ? "{}" : j, MinigamesPackets.MAX_JSON);
            },
            buf -> new MinigamesPacket(buf.method_10816(), buf.method_10800(MinigamesPackets.MAX_JSON)));
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
