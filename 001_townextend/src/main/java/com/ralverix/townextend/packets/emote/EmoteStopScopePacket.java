/*
 * A server-to-client payload naming a player by UUID and a boolean that selects the scope whose
 * emotes stop, sent on the townextend emote_stop_scope channel.
 */
package com.ralverix.townextend.packets.emote;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server → client only: stop emotes for one scope on this player.
 */
public record EmoteStopScopePacket(UUID playerId, boolean firstPerson) implements class_8710 {

    public static final class_8710.class_9154<EmoteStopScopePacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("townextend", "emote_stop_scope"));

    /**
     * Field order is the wire order: playerId is encoded first, then firstPerson, and the decoded
     * values reach the record constructor in that same order.
     */
    public static final class_9139<class_9129, EmoteStopScopePacket> CODEC = class_9139.method_56435(
            class_4844.field_48453, EmoteStopScopePacket::playerId,
            class_9135.field_48547, EmoteStopScopePacket::firstPerson,
            EmoteStopScopePacket::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
