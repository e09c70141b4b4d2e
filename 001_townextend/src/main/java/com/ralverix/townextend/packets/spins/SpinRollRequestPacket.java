/*
 * Asks the server for one spin on the machine with the given id. The codec writes and reads only
 * that string, with a 64-character bound.
 */
package com.ralverix.townextend.packets.spins;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * C2S: una tirada en la máquina machineId. La respuesta es un {@link SpinResultPacket}.
 */
public record SpinRollRequestPacket(String machineId) implements class_8710 {

    public static final class_8710.class_9154<SpinRollRequestPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spin_roll_request"));

    /**
     * The id goes through SpinProgressPacket.cut with the same 64 that the reader passes to
     * method_10800, so both sides agree on the bound.
     */
    public static final class_9139<class_9129, SpinRollRequestPacket> CODEC =
            class_9139.method_56437((buf, packet) -> buf.method_10788(SpinProgressPacket.cut(packet.machineId, 64), 64),
                    buf -> new SpinRollRequestPacket(buf.method_10800(64)));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
