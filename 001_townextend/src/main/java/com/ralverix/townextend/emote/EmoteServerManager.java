package com.ralverix.townextend.emote;

import com.ralverix.townextend.packets.emote.EmoteModelPacket;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;
import com.ralverix.townextend.packets.emote.EmoteStopPacket;
import com.ralverix.townextend.packets.emote.EmoteStopScopePacket;
import com.ralverix.townextend.util.TownClient;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Sends emotes to the clients that have TownExtend. Every client gets the third-person emote of
 * the target; the target's own client also gets the first-person copy, unless the target is
 * riding, where its first-person scope is stopped instead.
 */
public final class EmoteServerManager {

    /** EmotePlayPacket bounds data to 1 << 18 characters. */
    private static final int MAX_WIRE = 1 << 18;

    private EmoteServerManager() {
    }

    public static void init() {
        // Nothing to hold between emotes: each start sends everything the clients need.
    }

    /**
     * The seconds an emote plays: the given ones, else the animation's, at least 6 s for a loop.
     */
    public static float seconds(EmoteAnimation anim, @Nullable Float seconds) {
        return seconds != null ? seconds : anim.loop() ? Math.max(anim.length(), 6f) : anim.length();
    }

    /** Returns the number of clients that received the emote, played for {@link #seconds}. */
    public static int start(class_3222 target, EmoteAnimation anim, @Nullable Float seconds) {
        String wire = anim.toWire();
        if (wire.length() > MAX_WIRE) {
            EmoteRegistry.LOGGER.warn("[TownExtend] emote '{}' demasiado grande para enviarlo ({} caracteres)", anim.name(), wire.length());
            return 0;
        }
        int ticks = Math.max(1, Math.round(seconds(anim, seconds) * 20));
        PropModelRegistry.Model model = anim.propModel() == null ? null : PropModelRegistry.get(anim.propModel());
        int receivers = 0;
        for (class_3222 viewer : target.field_13995.method_3760().method_14571()) {
            if (!TownClient.can(viewer, EmotePlayPacket.TYPE)) continue;
            if (model != null) TownClient.send(viewer, new EmoteModelPacket(model.id(), model.hash(), model.data()));
            TownClient.send(viewer, new EmotePlayPacket(target.method_5667(), anim.name(), wire, ticks, false));
            if (viewer == target) {
                TownClient.send(viewer, target.method_5765()
                        ? new EmoteStopScopePacket(target.method_5667(), true)
                        : new EmotePlayPacket(target.method_5667(), anim.name(), wire, ticks, true));
            }
            receivers++;
        }
        return receivers;
    }

    public static void stop(class_3222 player) {
        for (class_3222 viewer : player.field_13995.method_3760().method_14571()) {
            TownClient.send(viewer, new EmoteStopPacket(player.method_5667()));
        }
    }
}
