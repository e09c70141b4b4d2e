/*
 * Carries a request with no payload. The codec writes no bytes and decodes to a new empty record,
 * so the packet's type id alone tells the receiver which request arrived.
 */
package com.ralverix.townextend.packets.spins;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * C2S: pide el catálogo de máquinas. La respuesta es un {@link SpinsListPacket}.
 */
public record SpinsListRequestPacket() implements class_8710 {

    public static final class_8710.class_9154<SpinsListRequestPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spins_list_request"));

    /**
     * Every decoded instance equals every other, since the record has no components.
     */
    public static final class_9139<class_9129, SpinsListRequestPacket> CODEC =
            class_9139.method_56437((buf, packet) -> {
            }, buf -> new SpinsListRequestPacket());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
