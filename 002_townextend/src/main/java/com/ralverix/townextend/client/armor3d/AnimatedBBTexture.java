package com.ralverix.townextend.client.armor3d;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Texturas animadas para armor3d/held: la textura animada llega como una
 * tira vertical de n frames (uvW x uvH*n). Se registra bajo el id de la
 * textura una textura dinamica separada en memoria y en cada tick del
 * cliente se vuelca ahi, pixel a pixel, el frame actual de la tira cuando
 * cambia (solo se toca si hay animadas registradas).
 */
@Environment(EnvType.CLIENT)
public final class AnimatedBBTexture {

    /** Una animada: la tira completa, su textura dinamica destino y los
     *  parametros ({frameW x frameH} por frame, total de frames y
     *  duracion en ticks). */
    @Environment(EnvType.CLIENT)
    private static final class Entry {
        final class_1011 sheet;
        final class_1043 target;
        final int frameW, frameH, frames, frameTime;
        /**
         * -1 matches no frame index, so the first show call always copies.
         */
        int shown = -1;

        Entry(class_1011 sheet, class_1043 target,
              int w, int h, int frames, int frameTime) {
            this.sheet = sheet;
            this.target = target;
            this.frameW = w;
            this.frameH = h;
            this.frames = frames;
            // Clamped to at least 1 so the division in tick never divides by zero.
            this.frameTime = Math.max(1, frameTime);
        }

        /** Vuelca el frame indicado (pixel a pixel) si cambio. */
        void show(int frame) {
            // An unchanged frame is skipped, so pixels are copied only when the frame index moves.
            if (frame == shown) return;
            class_1011 dst = target.method_4525();
            if (dst == null) return;
            // Frames are stacked vertically; with frameH 16, frame 2 reads sheet rows 32 to 47.
            int y0 = frame * frameH;
            for (int y = 0; y < frameH; y++) {
                for (int x = 0; x < frameW; x++) {
                    dst.method_4305(x, y, sheet.method_4315(x, y0 + y));
                }
            }
            target.method_4524();
            // Set only after the copy, so a frame skipped because dst was null is tried again next
            // tick.
            shown = frame;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static int ticks = 0;

    private AnimatedBBTexture() {}

    /** Registra una textura animada ya leida de recursos. Valida que el
     *  ancho sea uvW y la altura un multiplo exacto de uvH mayor que uvH;
     *  si no, devuelve false sin registrar nada. */
    public static boolean register(class_2960 id, class_1011 sheet,
                                   int uvW, int uvH, int frameTime) {
        // The height must be greater than uvH, so a single-frame sheet is rejected; 16x64 with uvH
        // 16 gives 4 frames.
        if (uvW <= 0 || uvH <= 0 || sheet.method_4307() != uvW
                || sheet.method_4323() <= uvH || sheet.method_4323() % uvH != 0) {
            return false;
        }
        int frames = sheet.method_4323() / uvH;
        class_1043 target = new class_1043(uvW, uvH, false);
        class_310.method_1551().method_1531().method_4616(id, target);
        Entry e = new Entry(sheet, target, uvW, uvH, frames, frameTime);
        // Frame 0 is copied now, so the texture has content before the first tick.
        e.show(0);
        ENTRIES.add(e);
        System.out.println("[townextend/armor3d] " + id + ": textura animada, "
                + frames + " fotogramas de " + uvW + "x" + uvH
                + " a frame_time " + e.frameTime);
        return true;
    }

    /** Un tick del cliente: avanza el reloj y refresca solo las que
     *  cambiaron de fotograma. Cero coste si no hay animadas. */
    public static void tick() {
        if (ENTRIES.isEmpty()) return;
        // The clock only advances while at least one animation is registered.
        ticks++;
        for (Entry e : ENTRIES) {
            // With frameTime 2 and 4 frames, ticks 1 to 8 show frames 0,1,1,2,2,3,3,0.
            e.show((ticks / e.frameTime) % e.frames);
        }
    }

    /** Al recargar recursos: soltar lo viejo y reiniciar el reloj. */
    public static void clear() {
        for (Entry e : ENTRIES) {
            // Close errors are swallowed, so one failing entry does not stop the rest from being
            // released.
            try { e.target.close(); } catch (Throwable ignored) {}
            try { e.sheet.close(); } catch (Throwable ignored) {}
        }
        ENTRIES.clear();
        // Reset so animations registered after a reload start again from frame 0.
        ticks = 0;
    }
}
