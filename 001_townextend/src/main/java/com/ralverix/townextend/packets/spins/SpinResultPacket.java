package com.ralverix.townextend.packets.spins;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C: resultado de una tirada.
 *
 * payload:
 *  boolean ok        // false = tirada rechazada, message dice por qué
 *  String  message
 *  int     spins     // saldo nuevo, también si se rechaza
 *  boolean tension   // el tercer rodillo se alarga
 *  int[]   grid      // 3 celdas por rodillo; las centrales (1, 4, 7) indexan SpinDataPacket.rewards()
 */
public record SpinResultPacket(boolean ok, String message, int spins, boolean tension, int[] grid)
        implements class_8710 {

    public static final class_8710.class_9154<SpinResultPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spin_result"));

    public static final int MAX_CELLS = 64;

    public static final class_9139<class_9129, SpinResultPacket> CODEC =
            class_9139.method_56437(SpinResultPacket::write, SpinResultPacket::read);

    private static void write(class_9129 buf, SpinResultPacket packet) {
        buf.method_52964(packet.ok);
        buf.method_10788(SpinProgressPacket.cut(packet.message, 256), 256);
        buf.method_10804(Math.max(0, packet.spins));
        buf.method_52964(packet.tension);
        int[] grid = packet.grid == null ? new int[0] : packet.grid;
        int count = Math.min(MAX_CELLS, grid.length);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            // Cells are signed: -1 stays an unknown prize.
            buf.method_53002(grid[i]);
        }
    }

    private static SpinResultPacket read(class_9129 buf) {
        boolean ok = buf.readBoolean();
        String message = buf.method_10800(256);
        int spins = buf.method_10816();
        boolean tension = buf.readBoolean();
        int count = Math.max(0, Math.min(MAX_CELLS, buf.method_10816()));
        int[] grid = new int[count];
        for (int i = 0; i < count; i++) {
            grid[i] = buf.readInt();
        }
        return new SpinResultPacket(ok, message, spins, tension, grid);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
