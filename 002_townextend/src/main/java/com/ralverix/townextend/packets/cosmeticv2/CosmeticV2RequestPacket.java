/*
 * A client-to-server request for cosmetic data that has no fields. The single INSTANCE backs its
 * codec.
 */
package com.ralverix.townextend.packets.cosmeticv2;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CosmeticV2RequestPacket() implements class_8710 {
    /**
     * With no components every instance is equal, so sharing one instance loses nothing; CODEC is
     * built from it.
     */
    public static final CosmeticV2RequestPacket INSTANCE = new CosmeticV2RequestPacket();
    public static final class_8710.class_9154<CosmeticV2RequestPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("townextend", "cosmeticv2_request"));
    public static final class_9139<class_9129, CosmeticV2RequestPacket> CODEC = class_9139.method_56431(INSTANCE);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
