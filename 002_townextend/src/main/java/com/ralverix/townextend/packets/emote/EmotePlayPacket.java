/*
 * Server-to-client payload for starting an emote. It holds a player id, an animation string, a
 * data string, an int durationTicks and a boolean firstPerson.
 */
package com.ralverix.townextend.packets.emote;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record EmotePlayPacket(UUID playerId, String animation, String data, int durationTicks, boolean firstPerson) implements class_8710 {

    public static final class_8710.class_9154<EmotePlayPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("townextend", "emote_play"));
    /**
     * The wire order follows the argument order. data uses a codec given the bound 1 << 18, that
     * is 262,144, while animation uses the plain string codec field_48554.
     */
    public static final class_9139<class_9129, EmotePlayPacket> CODEC = class_9139.method_56906(
            class_4844.field_48453, EmotePlayPacket::playerId,
            class_9135.field_48554, EmotePlayPacket::animation,
            class_9135.method_56364(1 << 18), EmotePlayPacket::data,
            class_9135.field_48550, EmotePlayPacket::durationTicks,
            class_9135.field_48547, EmotePlayPacket::firstPerson,
            EmotePlayPacket::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
