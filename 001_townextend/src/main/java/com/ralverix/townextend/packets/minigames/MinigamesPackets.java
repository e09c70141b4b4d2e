/*
 * Holds the op numbers and string caps shared by MinigamesPacket and MinigamesInputPacket, and
 * registers both payload types once through small helpers that discard any registration error.
 */
package com.ralverix.townextend.packets.minigames;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** CustomMinigames packet ids and payload registration. */
public final class MinigamesPackets {
    public static final int OP_MODES = 1, OP_ROOM = 2, OP_CHAT = 3, OP_SEARCH = 4, OP_TOAST = 5, OP_CLOSE = 6;
    public static final int IN_OPEN = 1, IN_CLOSED = 2, IN_PLAY = 3, IN_READY = 4, IN_LEAVE = 5, IN_OTHER = 6, IN_CHAT = 7, IN_CANCEL = 8;
    /**
     * The shop-related ops start at 20, apart from the 1 to 8 range; OP_ and IN_ values equal in
     * number are distinct because they travel on separate channels.
     */
    public static final int OP_SHOP = 20, OP_BOARD = 21, OP_COINS = 22;
    public static final int IN_SHOP = 20, IN_BUY = 21, IN_BOARD = 22;
    public static final int MAX_JSON = 262144, MAX_IN = 256;

    private MinigamesPackets() {
    }

    private static boolean registered;

    /**
     * The flag is set first, so a second call returns immediately even if a registration failed.
     */
    public static void registerTypes() {
        if (registered) return;
        registered = true;
        s2c(MinigamesPacket.TYPE, MinigamesPacket.CODEC);
        c2s(MinigamesInputPacket.TYPE, MinigamesInputPacket.CODEC);
    }

    /**
     * The shared type parameter T ties the payload type and its codec to the same record; the
     * catch drops any error so the other direction can still register.
     */
    private static <T extends class_8710> void c2s(class_8710.class_9154<T> type, class_9139<class_9129, T> codec) {
        try { PayloadTypeRegistry.playC2S().register(type, codec); } catch (Throwable ignored) {}
    }

    private static <T extends class_8710> void s2c(class_8710.class_9154<T> type, class_9139<class_9129, T> codec) {
        try { PayloadTypeRegistry.playS2C().register(type, codec); } catch (Throwable ignored) {}
    }
}
