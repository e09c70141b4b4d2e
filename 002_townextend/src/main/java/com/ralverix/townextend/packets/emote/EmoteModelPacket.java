/*
 * Server-to-client payload carrying a model id string, a hash string and a raw byte array.
 */
package com.ralverix.townextend.packets.emote;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record EmoteModelPacket(String modelId, String hash, byte[] data) implements class_8710 {

    public static final class_8710.class_9154<EmoteModelPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("townextend", "emote_model"));
    /**
     * Fields are encoded and decoded in the listed order (modelId, hash, data), so both sides must
     * share this order; reordering breaks the wire format.
     */
    public static final class_9139<class_9129, EmoteModelPacket> CODEC = class_9139.method_56436(
            class_9135.field_48554, EmoteModelPacket::modelId,
            class_9135.field_48554, EmoteModelPacket::hash,
            class_9135.field_48987, EmoteModelPacket::data,
            EmoteModelPacket::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
