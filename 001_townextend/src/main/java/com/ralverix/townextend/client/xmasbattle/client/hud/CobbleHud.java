package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Quiet;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * HUD de combate con el estilo y las texturas de Cobblemon: tiles propio y
 * del foe, botones de move, barra de guardia y log.
 */
@Environment(EnvType.CLIENT)
public final class CobbleHud {
    private CobbleHud() {}

    // --- texturas -----------------------------------------------------------

    private static net.minecraft.class_2960 cob(String path) {
        return net.minecraft.class_2960.method_60655("cobblemon", path);
    }
    private static final net.minecraft.class_2960 BASE      = cob("textures/gui/battle/battle_info_base.png");
    private static final net.minecraft.class_2960 BASE_FLIP = cob("textures/gui/battle/battle_info_base_flipped.png");
    private static final net.minecraft.class_2960 ROLE      = cob("textures/gui/battle/battle_info_role.png");
    private static final net.minecraft.class_2960 ROLE_FLIP = cob("textures/gui/battle/battle_info_role_flipped.png");
    private static final net.minecraft.class_2960 UNDER     = cob("textures/gui/battle/battle_info_underlay.png");
    private static final net.minecraft.class_2960 MOVE      = cob("textures/gui/battle/battle_move.png");
    private static final net.minecraft.class_2960 MOVE_OVER = cob("textures/gui/battle/battle_move_overlay.png");
    private static final net.minecraft.class_2960 LOG       = cob("textures/gui/battle/battle_log.png");
    private static final net.minecraft.class_2960 TYPES     = cob("textures/gui/types.png");
    /** Cuadrado blanco: box() lo pinta tintado. */
    private static final net.minecraft.class_2960 WHITE     = cob("textures/white.png");
    private static final Map<String, net.minecraft.class_2960> STATUS_TEX = new HashMap<>();

    // --- layout -------------------------------------------------------------

    /** Fuente uniform de vanilla, normal y en negrita. */
    private static final net.minecraft.class_2583 PLAIN = net.minecraft.class_2583.field_24360
        .method_27704(net.minecraft.class_2960.method_60656("uniform"));
    private static final net.minecraft.class_2583 BOLD = PLAIN.method_10982(true);

    // Píxeles nativos del panel de tiles (140x40).
    static final int INSET_X = 12, INSET_Y = 10;          // margen desde la esquina
    static final int TILE_W = 140, TILE_H = 40;           // base del tile
    static final int PORTRAIT = 28, PORTRAIT_X = 5, PORTRAIT_Y = 8;
    static final int INFO_X = 7;                          // textos desde x del tile
    static final int HP_W = 97;                           // barra de HP
    static final int MOVE_W = 92, MOVE_H = 24, MOVE_GAP_X = 13, MOVE_GAP_Y = 5;
    static final int LOG_W = 169, LOG_H = 55, LINE_H = 10, LINE_W = 146;
    /** Píxeles que sube el chat mientras se muestra la HUD. */
    public static final int CHAT_LIFT = 48;

    /** Idx de arte -> nombre de tipo Cobblemon (orden de types.png). */
    private static final String[] TYPE_NAMES = {"normal", "fire", "water", "grass", "electric", "ice", "fighting",
        "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};
    /** Tinte por tipo del fondo de cada move. */
    private static final int[] TYPE_HUE = {0xE8E8DA, 0xFF6E21, 0x3FA5FF, 0x62D14F, 0xFFD314,
        0x54F2F2, 0xEF565D, 0xD651FF, 0xF4A453, 0xB8B2FF, 0xFF5E9E, 0xD3D319,
        0xB7A16E, 0x9C80F7, 0x7580FF, 0x587DA0, 0xABD1F4, 0xFF7FE5};

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFC8C8C8;
    private static final int GOLD = 0xFFFFD86A;

    // --- estado -------------------------------------------------------------

    private static boolean portraitsOk = true;
    private static float shownHp = -1, shownFoe = -1;
    private static int foeId = -1;
    /** nanoTime del último render; 0 = apagado. */
    private static long drawnAt;

    /** ¿Está activo el estilo Cobblemon? */
    public static boolean on() {
        // Any style other than "custom", in any case, counts as on. A null style counts as on too.
        return !"custom".equalsIgnoreCase(com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.config.hud_style);
    }

    /**
     * drawnAt = 0 makes showing() false right away. portraitsOk is not reset here.
     */
    public static void clear() { shownFoe = shownHp = -1; foeId = -1; drawnAt = 0; }

    /** ¿Se pintó la HUD en los últimos 250 ms? */
    public static boolean showing() { return drawnAt != 0 && System.nanoTime() - drawnAt < 250_000_000L; }

    /** ¿Esconder los iconos de equipo de Cobblemon? */
    public static boolean hidesParty() {
        // && binds tighter than ||, so Quiet.on() alone hides the party. The config flag needs
        // both the Cobblemon style and an active Ctrl.
        return Quiet.on() || com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.config.hud_hide_party
            && on() && Ctrl.active();
    }

    /** ¿Hay que subir el chat para que no lo tape el panel inferior? */
    public static boolean liftsChat() {
        return com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.config.hud_lift_chat
            && on() && Ctrl.active() && showing();
    }

    // --- render -------------------------------------------------------------

    public static void render(class_332 g, Packets.StateS2C s, Ctrl.Slot[] slots, int[] cdLeft, int[] cdTotal,
                              boolean live, float pt) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int w = g.method_51421();
        int h = g.method_51443();
        drawnAt = System.nanoTime();
        // HP pintado: se acerca al real un 25% por frame
        if (shownHp < 0) shownHp = s.hp();
        // Shown HP moves 25% of the remaining gap each frame, so the speed depends on frame rate.
        // Going from 100 to 60 it reads 90, then 82.5, then 76.9. A negative value means nothing
        // has been shown yet, so the first frame snaps to the real HP.
        shownHp += (s.hp() - shownHp) * 0.25f;
        boolean foe = s.lock() >= 0 && s.lockMax() > 0;
        if (foe) {
            // Snap to the target's real HP when the target changes, so the bar doesn't slide over
            // from the previous foe's value.
            if (foeId != s.lock() || shownFoe < 0) shownFoe = s.lockHp();
            foeId = s.lock();
            shownFoe += (s.lockHp() - shownFoe) * 0.25f;
        } else {
            // Forgetting the id makes the next target snap instead of easing.
            foeId = -1;
        }
        WorldHud.Bar bar = foe ? WorldHud.bar(s.lock()) : null;
        int foeStatus = bar != null ? bar.status : 0;
        int foeLevel = bar != null ? bar.level : 0;
        String myType = firstType(s.types());
        String foeType = firstType(s.lockTypes());
        int mx = INSET_X;
        int fx = w - INSET_X - TILE_W;
        int ty = INSET_Y;
        // typeIcon is drawn at x - 9, so buttons start 9 px in to keep the icon on screen.
        int gx = INSET_X + 9; // sitio para el icono de tipo a la izquierda del botón
        // Two button rows plus the gap between them, 2 px above the bottom inset. With h = 480
        // that gives 480 - 10 - 2 - 53 = 415.
        int gy = h - INSET_Y - 2 - (MOVE_H * 2 + MOVE_GAP_Y);
        int lx = w - INSET_X - LOG_W;
        int ly = h - INSET_Y - 2 - LOG_H;
        boolean guard = CustomCobbleBattle.config.guard_enabled;
        float shield = Proto.shield(s.status());
        boolean broken = (s.status() & 0x2000000) != 0;
        boolean up = (s.status() & 0x1000000) != 0;
        // barra de guardia justo encima de los botones
        int sx = INSET_X;
        int sy = gy - 9;
        int sw = MOVE_W;
        Ui.begin(g);
        try {
            tileArt(g, mx, ty, false, shownHp, s.hp(), s.maxHp(), s.status(), myType, 0xFF4FB3FF,
                mc.field_1687 != null ? mc.field_1687.method_8469(s.entity()) : null, pt);
            if (foe) {
                tileArt(g, fx, ty, true, shownFoe, s.lockHp(), s.lockMax(), foeStatus, foeType, 0xFFFF5A4A,
                    mc.field_1687 != null ? mc.field_1687.method_8469(s.lock()) : null, pt);
            }
            for (int i = 0; i < 4; i++) {
                // i % 2 picks the column and i / 2 the row, for a 2x2 grid. cdLeft and cdTotal
                // need at least 4 entries. slots may be shorter.
                int x = gx + i % 2 * (MOVE_W + MOVE_GAP_X);
                int y = gy + i / 2 * (MOVE_H + MOVE_GAP_Y);
                moveArt(x, y, i < slots.length ? slots[i] : null, cdLeft[i], cdTotal[i], s.casting() == i, live);
            }
            if (guard) {
                box(sx - 1, sy - 1, sw + 2, 5, 0xFF2F2F2F);
                box(sx, sy, sw, 3, 0xFF676767);
                // rota: parpadea; levantada: celeste; si no, azul
                int col = broken ? System.currentTimeMillis() / 180L % 2L == 0L ? 0xFFFF5A4A : 0xFF8A2A22
                    : up ? 0xFFBFF4FF : 0xFF5FB8E8;
                // The fill keeps at least 1 px while the shield is above 1%.
                if (shield > 0.01f) box(sx, sy, Math.max(1, sw * shield), 3, col);
            }
            tex(LOG, lx, ly, LOG_W, LOG_H, 0, 0, LOG_W, LOG_H, LOG_W, LOG_H, -1);
        } finally {
            Ui.end();
        }
        tileText(g, font, mx, ty, false, s.name(), s.level(), s.hp(), s.maxHp(), s.status());
        if (foe) tileText(g, font, fx, ty, true, s.lockName(), foeLevel, s.lockHp(), s.lockMax(), foeStatus);
        for (int i = 0; i < 4; i++) {
            int x = gx + i % 2 * (MOVE_W + MOVE_GAP_X);
            int y = gy + i / 2 * (MOVE_H + MOVE_GAP_Y);
            moveText(g, font, x, y, i, i < slots.length ? slots[i] : null, cdLeft[i], s.casting() == i, live);
        }
        if (guard) {
            String key;
            // Any failure while reading the key falls back to the label "Q".
            try { key = Ctrl.keyName(Ctrl.guardKeyBinding, "X"); } catch (Throwable t) { key = "Q"; }
            text(g, font, bold(broken ? "BROKEN" : key), sx + sw + 4, sy - 2, .5f, broken ? 0xFFFF5A4A : DIM, false);
        }
        // log: las últimas 4 líneas pegadas abajo; la más reciente en blanco
        List<String[]> lines = Log.recent(4);
        // Fewer than 4 lines are pushed down so they stay at the bottom. With 2 lines, top = ly +
        // 26.
        int top = ly + 6 + (4 - lines.size()) * LINE_H;
        for (int i = 0; i < lines.size(); i++) {
            class_2561 c = bold(lines.get(i)[0]);
            int cw = font.method_27525(c);
            // Long lines shrink, but not below 0.55. Past that they are cut with an ellipsis to
            // LINE_W / sc unscaled px. At cw = 300 the scale is clamped to 0.55 and the text is
            // cut to 265 px.
            float sc = cw > LINE_W ? Math.max(0.55f, (float) LINE_W / cw) : 1f;
            if (cw * sc > LINE_W) c = bold(fit(font, lines.get(i)[0], (int) (LINE_W / sc)));
            // (1 - sc) * 4 moves shrunk text down to roughly keep it centred on its line.
            text(g, font, c, lx + 9, top + i * LINE_H + (1f - sc) * 4, sc, i == lines.size() - 1 ? TEXT : DIM,
                false);
        }
    }

    // --- type art -----------------------------------------------------------

    private static String firstType(String types) {
        // Null or empty becomes "normal". Otherwise the first comma-separated entry is used,
        // untrimmed; typeIndex trims it.
        return types == null || types.isEmpty() ? "normal" : types.split(",")[0];
    }

    private static int typeIndex(String type) {
        if (type != null) {
            for (int i = 0; i < TYPE_NAMES.length; i++)
                if (TYPE_NAMES[i].equalsIgnoreCase(type.trim())) return i;
        }
        // Unknown types use index 0, "normal".
        return 0;
    }

    // --- tile propio / foe --------------------------------------------------

    /**
     * Tile de un pokémon (x,y = esquina de la base). flipped = tile del foe,
     * con el retrato a la derecha. shown = HP pintado (lerpeado). Si no hay
     * retrato de la entidad se pinta el icono del tipo.
     */
    private static void tileArt(class_332 g, int x, int y, boolean flipped, float shown, int hp, int max,
                                int status, String type, int roleColor, class_1297 who, float pt) {
        // The foe's portrait sits at 140 - 28 - 5 = 107 px from the tile's left edge.
        int px = x + (flipped ? TILE_W - PORTRAIT - PORTRAIT_X : PORTRAIT_X);
        int py = y + PORTRAIT_Y;
        tex(UNDER, px, py, PORTRAIT, PORTRAIT, 0, 0, 28, 28, 28, 28, -1);
        // el retrato se dibuja fuera del lote de Ui
        Ui.flush();
        boolean drawn = portrait(g, px, py, who, flipped, pt);
        Ui.begin(g);
        // PORTRAIT / 5 = 5 px centres the 18 px icon in the 28 px box.
        if (!drawn) typeIcon(px + PORTRAIT / 5, py + PORTRAIT / 5, type, 1f);

        tex(flipped ? BASE_FLIP : BASE, x, y, TILE_W, TILE_H, 0, 0, TILE_W, TILE_H, TILE_W, TILE_H, -1);
        // roleColor: azul para el tuyo, rojo para el foe
        tex(flipped ? ROLE_FLIP : ROLE, x + (flipped ? 102 : 11),
            y + 1, 27, 3, 0, 0, 27, 3, 27, 12, roleColor);

        int info = x + (flipped ? INFO_X : PORTRAIT_X + PORTRAIT + INFO_X);
        // barra de HP
        float f = class_3532.method_15363(shown / Math.max(1, max), 0, 1);
        // Minimum 1 px while HP is above 0. Empty at 0 HP even while the shown value is still
        // easing down.
        float bw = hp > 0 ? Math.max(1, HP_W * f) : 0;
        // The foe's bar is right-aligned and shrinks toward the right.
        if (bw > 0) box(flipped ? info - 2 + (HP_W - bw) : info - 2, y + 22, bw, 4, hpColor(f));

        // status: el strip lleva las dos variantes, izquierda y derecha
        String st = statusKey(status);
        if (st != null) {
            // One identifier is cached per status key.
            net.minecraft.class_2960 strip = STATUS_TEX.computeIfAbsent(st,
                k -> cob("textures/gui/battle/battle_status_" + k + ".png"));
            // The strip texture is 74x7. The left half is used for the player's tile, the right
            // half for the foe's.
            tex(strip, x + (flipped ? 65 : 38),
                y + 28, 37, 7, flipped ? 37 : 0, 0, 37, 7, 74, 7, -1);
        }
    }

    private static void tileText(class_332 g, class_327 font, int x, int y, boolean flipped, String name, int level,
                                 int hp, int max, int status) {
        int info = x + (flipped ? INFO_X : PORTRAIT_X + PORTRAIT + INFO_X);
        // nombre con auto-escala si no cabe; el resto de textos se queda a
        // la misma altura (y+7 / y+22 / y+27) aunque el nombre se reduzca.
        class_2561 n = bold(name == null ? "" : name);
        // 64 px leaves room for "Lv" at +69 when a level is shown. Otherwise the room is 92 px.
        int room = level > 0 ? 64 : HP_W - 5;
        int nw = font.method_27525(n);
        float sc = nw > room ? Math.max(0.6f, room / (float) nw) : 1f;
        if (nw * sc > room) n = bold(fit(font, name, (int) (room / sc)));
        text(g, font, n, info, y + 7 + (1f - sc) * 4, sc, TEXT, false);
        if (level > 0) {
            text(g, font, class_2561.method_43471("cobblemon.ui.lv").method_27696(BOLD), info + 69, y + 7, 1f, TEXT, false);
            text(g, font, bold(Integer.toString(level)), info + 82, y + 7, 1f, TEXT, false);
        }
        // Negative HP shows as 0.
        text(g, font, plain(Math.max(0, hp) + "/" + max), info + (flipped ? 44.5f : 39.5f), y + 22, .5f, TEXT, true);
        // status sobre su strip; si no hay, la confusión en su propio color en el mismo sitio
        String st = statusKey(status);
        if (st != null) text(g, font, class_2561.method_43471("cobblemon.ui.status." + st).method_27696(BOLD),
            x + (flipped ? TILE_W - 8 - 46 : PORTRAIT_X + PORTRAIT + INFO_X + 1), y + 27, 1f, TEXT, false);
        else if ((status & 0x100000) != 0)
            text(g, font, bold("CNF"), x + (flipped ? TILE_W - 8 - 46 : PORTRAIT_X + PORTRAIT + INFO_X + 1), y + 27, 1f, 0xFFFF9AD5, false);
    }

    /** Bit de estado -> clave del strip de status de Cobblemon. */
    private static String statusKey(int st) {
        // Only one status is shown. The order sets priority: fainted wins over everything else.
        if ((st & 0x200) != 0) return "fnt";
        if ((st & 0x20000) != 0) return "slp";
        if ((st & 0x40000) != 0) return "frz";
        if ((st & 1) != 0) return "par";
        if ((st & 0x8000) != 0) return "brn";
        if ((st & 0x80000) != 0) return "tox";
        if ((st & 0x10000) != 0) return "psn";
        return null;
    }

    private static int hpColor(float f) {
        // Above half HP, green stays full and red grows as HP falls. Below 0.2 the bar is pure
        // red. Channels are scaled by 0.8 and blue is fixed at 0x44. At f = 1 the colour is
        // 0xFF00CC44. At f = 0.35 it is 0xFFCC8E44.
        float r = f > 0.2f ? Math.min(1f, 2 - 2 * f) : 1;
        float gr = f > 0.5f ? 1f : f > 0.2f ? f / 0.5f : 0f;
        return 0xFF000000 | ((int) (r * .8f * 255) << 16) | ((int) (gr * .8f * 255) << 8) | 0x44;
    }

    /** Retrato 3D de la entidad en el cuadro; false si no se pudo pintar. */
    private static boolean portrait(class_332 g, int x, int y, class_1297 who, boolean flipped, float pt) {
        // One failed portrait disables portraits for the rest of the session. Only living,
        // still-alive entities are drawn.
        if (!portraitsOk || !com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.config.hud_portraits
                || !(who instanceof class_1309 le) || !le.method_5805()) return false;
        // La entidad se escala para que su lado mayor quepa en el cuadro,
        // recortada al cuadro con scissor.
        boolean drawn = false;
        net.minecraft.class_4587 ps = g.method_51448();
        g.method_44379(x, y, x + PORTRAIT, y + PORTRAIT);
        ps.method_22903();
        try {
            // Sizes are floored at 0.4 so tiny entities don't get huge. An entity 2 tall and 0.6
            // wide gets scale 25 / 2 = 12.5.
            float tall = Math.max(0.4f, le.method_17682());
            float wide = Math.max(0.4f, le.method_17681());
            float sc = 25f / Math.max(tall, wide * 1.15f);
            // z = 60 places the model in front of the tile art. Its feet sit 2 px above the box
            // bottom.
            ps.method_46416(x + PORTRAIT / 2f, y + PORTRAIT - 2f, 60f);
            ps.method_22905(sc, sc, -sc);
            ps.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(180f));
            float body = class_3532.method_17821(pt, le.field_6220, le.field_6283);
            // Turns the model 28 degrees off its body yaw, with the opposite angle for the foe
            // tile.
            ps.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(body - 180f + (flipped ? -28 : 28)));
            net.minecraft.class_308.method_34742();
            var r = net.minecraft.class_310.method_1551().method_1561().method_3953(le);
            // 0xF000F0 is full packed light, so the model ignores world lighting.
            r.method_3936(le, body, pt, ps, g.method_51450(), 0xF000F0);
            // Draws now, while the scissor is still active, so the clip applies.
            g.method_51452();
            drawn = true;
        } catch (Throwable t) {
            // si falla una vez, no se vuelve a intentar
            portraitsOk = false;
        } finally {
            ps.method_22909();
            g.method_44380();
            try { net.minecraft.class_308.method_24211(); } catch (Throwable ig) {}
        }
        return drawn;
    }

    // --- botones de move ----------------------------------------------------

    private static void moveArt(int x, int y, Ctrl.Slot sl, int left, int total, boolean casting, boolean live) {
        boolean has = sl != null;
        boolean ready = has && left <= 0 && live;
        // Alpha is 0.35 for an empty slot, 1 when ready or casting, and 0.55 otherwise.
        float a = !has ? .35f : ready || casting ? 1f : .55f;
        // tinte por tipo; sin move -> gris
        int tint = alpha(a, has ? TYPE_HUE[typeIndex(sl.type())] : 0x8A8A8A);
        // base: idle arriba, casting en y 24 del mismo atlas
        tex(MOVE, x, y, MOVE_W, MOVE_H, 0, casting ? MOVE_H : 0, MOVE_W, MOVE_H, MOVE_W, MOVE_H * 2, tint);
        // overlay blanco con la misma transparencia
        tex(MOVE_OVER, x, y, MOVE_W, MOVE_H, 0, 0, MOVE_W, MOVE_H, MOVE_W, MOVE_H, alpha(a, 0xFFFFFF));
        if (!has) return;
        typeIcon(x - 9, y + 2, sl.type(), a);
        // barra finita abajo con el CD restante
        if (left > 0 && total > 0)
            box(x + MOVE_W - 42, y + MOVE_H - 2, 40 * class_3532.method_15363((float) left / total, 0, 1), 1, 0xFFFFD27A);
    }

    private static void moveText(class_332 g, class_327 font, int x, int y, int i, Ctrl.Slot sl, int left, boolean casting, boolean live) {
        if (sl == null) return;
        boolean ready = left <= 0 && live;
        int col = sl.ult() ? GOLD : TEXT;
        if (!ready && !casting) col = 0xFFB4B4B4;
        // nombre reducido si no cabe en el botón
        class_2561 n = bold(sl.name());
        int room = MOVE_W - 19; // margen hasta los números de la derecha
        int nw = font.method_27525(n);
        float sc = nw > room ? Math.max(0.6f, room / (float) nw) : 1f;
        if (nw * sc > room) n = bold(fit(font, sl.name(), (int) (room / sc)));
        text(g, font, n, x + 17, y + 2 + (1f - sc) * 4, sc, col, false);
        // nombre de la tecla del slot, en gris
        String key;
        try { key = Ctrl.slotKeyName(i); } catch (Throwable t) { key = Integer.toString(i + 1); }
        class_2561 k = bold(key);
        text(g, font, k, x + 17, y + 15, .5f, DIM, false);
        if (sl.hold() > 0) {
            // move que se mantiene pulsado
            text(g, font, bold("MANTENER"), x + 17 + font.method_27525(k) * .5f + 3, y + 15,
                .5f, 0xFFFFD27A, false);
        }
        // números grandes a la derecha: CD en segundos o poder
        String num = left > 0
            ? String.format(Locale.ROOT, left >= 200 ? "%.0f" : "%.1f", left / 20f)
            : sl.power() > 0 ? Integer.toString(sl.power()) : "";
        if (!num.isEmpty()) text(g, font, bold(num), x + MOVE_W - 17, y + 13, 1f,
            left > 0 ? 0xFFFFD27A : TEXT, true);
    }

    // --- primitivas ---------------------------------------------------------

    /** Quad con la región (u,v,uw,vh) de una textura de tw x th píxeles. */
    private static void tex(class_2960 t, float x, float y, float w, float h, float u, float v, float uw, float vh,
                            float tw, float th, int argb) {
        // Pixel regions become 0..1 UVs. Type index 2 starts at u = 72 / 648.
        Ui.quad(t, x, y, x + w, y + h, u / tw, v / th, (u + uw) / tw, (v + vh) / th, argb, argb);
    }

    private static void box(float x, float y, float w, float h, int argb) {
        Ui.quad(WHITE, x, y, x + w, y + h, 0, 0, 1, 1, argb, argb);
    }

    private static void typeIcon(float x, float y, String type, float a) {
        // types.png is 18 icons of 36 px each, drawn at half size.
        tex(TYPES, x, y, 18, 18, typeIndex(type) * 36, 0, 36, 36, 648, 36, alpha(a, 0xFFFFFF));
    }

    private static int alpha(float a, int rgb) {
        // The alpha is clamped to 0..1 and replaces the colour's top byte.
        return Math.round(class_3532.method_15363(a, 0, 1) * 255f) << 24 | rgb & 0xFFFFFF;
    }

    private static class_2561 bold(String s) {
        return class_2561.method_43470(s == null ? "" : s).method_27696(BOLD);
    }

    private static class_2561 plain(String s) {
        return class_2561.method_43470(s == null ? "" : s).method_27696(PLAIN);
    }

    private static void text(class_332 g, class_327 font, class_2561 c, float x, float y, float scale, int color,
                             boolean centred) {
        class_4587 ps = g.method_51448();
        ps.method_22903();
        try {
            ps.method_46416(x, y, 0f);
            ps.method_22905(scale, scale, 1f);
            g.method_51439(font, c, centred ? -font.method_27525(c) / 2 : 0, 0, color, true);
        } finally {
            ps.method_22909();
        }
    }

    /** Recorta s con "…" hasta que quepa en width (en negrita). */
    private static String fit(class_327 font, String s, int width) {
        if (s == null) return "";
        if (font.method_27525(bold(s)) <= width) return s;
        String t = s;
        while (t.length() > 1 && font.method_27525(bold(t + "\u2026")) > width) t = t.substring(0, t.length() - 1);
        return t + "\u2026";
    }
}
