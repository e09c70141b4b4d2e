package com.ralverix.townextend.client.spins;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Renderer de TEXTO SpinsEngine sobre un spritesheet de glifos (cuadricula de 16 columnas).
 * Cada glifo se dibuja tintado con el color pedido; los caracteres que la fuente no trae se
 * dibujan con la fuente de MC escalada a la misma altura y alineada a la misma linea de base.
 * Entiende codigos de formato legacy (§ / &), hex {@code &#RRGGBB} y {@code &x&R&R&G&G&B&B}.
 */
@Environment(EnvType.CLIENT)
public final class SpinsFont {

    /** fuente PIXELADA de UI del engine (celda 42x60, baseline 48). */
    public static final SpinsFont UI = new SpinsFont(SpinsTex.UIFONT, 42, 60, 48, 6.0f, SpinsFontData.UI_ADVANCE);

    private final SpinsTex tex;
    private final int cellW;
    private final int cellH;
    private final int baselineCell;

    // espacio extra (en px de UNA celda) entre glifos.
    private final float tracking;
    /** avance por glifo en px de celda ({@link SpinsFontData}); se escala con {@code height/cellH}. */
    private final int[] advance;

    private SpinsFont(SpinsTex tex, int cellW, int cellH, int baselineCell, float tracking, int[] advance) {
        this.tex = tex;
        this.cellW = cellW;
        this.cellH = cellH;
        this.baselineCell = baselineCell;
        this.tracking = tracking;
        this.advance = advance;
    }

    /** indice de glifo para un char desde 0x20; -1 si la fuente no lo trae. */
    private int index(char c) {
        int i = c - 32;
        // Chars below 0x20 or beyond the advance table have no glyph and go to the MC font.
        return i >= 0 && i < advance.length ? i : -1;
    }

    /** reemplazos a mano de caracteres sin glifo: mayusculas pequenas a mayuscula de imprenta y
     * tipografia (comillas curvas, guiones, elipsis, espacios especiales) a su equivalente ASCII. */
    private static final String[][] PARECIDOS = {
        // mayusculas pequenas a mayuscula de imprenta.
        {"\u1d00","A"},{"\u0299","B"},{"\u1d04","C"},{"\u1d05","D"},{"\u1d07","E"},{"\ua730","F"},{"\u0262","G"},{"\u029c","H"},{"\u026a","I"},
        {"\u1d0a","J"},{"\u1d0b","K"},{"\u029f","L"},{"\u1d0d","M"},{"\u0274","N"},{"\u1d0f","O"},{"\u1d18","P"},{"\u0280","R"},{"\ua731","S"},
        {"\u1d1b","T"},{"\u1d1c","U"},{"\u1d20","V"},{"\u1d21","W"},{"\u028f","Y"},{"\u1d22","Z"},
        // tipografia al ASCII.
        {"\u2018","'"},{"\u2019","'"},{"\u201c","\""},{"\u201d","\""},
        {"\u2013","-"},{"\u2014","-"},{"\u2026","..."},
        {"\u00A0"," "},{"\u2009"," "},{"\u200A"," "},{"\u202F"," "}
    };

    /**
     * NORMALIZA texto para la fuente pixelada. Si todo es ASCII imprimible lo devuelve tal cual;
     * si no, corrige el mojibake "Â§", aplica {@link #PARECIDOS} y luego NFKD quitando las marcas
     * combinadas (acentos). null o vacio devuelve "".
     */
    public static String tidy(String s) {
        if (s == null || s.isEmpty()) return "";
        boolean raro = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control chars also take the slow path, not only chars above ASCII.
            if (c < 0x20 || c > 0x7E) { raro = true; break; }
        }
        if (!raro) return s;
        String out = s.replace("Â§", "§"); // -> § (color)
        // plegado a mano primero: los fuera de ASCII conocidos.
        for (String[] par : PARECIDOS) {
            // indexOf avoids a replace pass, and its new string, for pairs that are not present.
            if (out.indexOf(par[0].charAt(0)) >= 0) out = out.replace(par[0], par[1]);
        }
        // luego NFKD + plegado de marcas combinadas por si queda algun acento suelto.
        try {
            out = Normalizer.normalize(out, Normalizer.Form.NFKD)
                    .replaceAll("\\p{M}+", "");
        } catch (Throwable ignored) { }
        return out;
    }

    /** tramo de texto con su color y si va en negrita simulada. */
    @Environment(EnvType.CLIENT)
    public record Run(String text, int color, boolean bold) {}

    /** los 16 colores legacy de MC, indexados por el digito hex del codigo (0..f). */
    private static final int[] LEGACY = {
        0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
        0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
        0xFF555555, 0xFF5555FF, 0xFF55FFFF & 0xFF55FF55 | 0xFF55FF55, 0xFF55FFFF,
        0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    /** altura de capital relativa a la altura pedida. */
    private static final float CAP = 0.6f;
    /** altura de capital nativa de la fuente de MC. */
    private static final float MC_CAP = 6.0f;
    /** linea de base nativa de la fuente de MC. */
    private static final float MC_BASE = 7.0f;


    /**
     * parte el texto en RUNS: los codigos 0-9/a-f fijan color legacy (y quitan la negrita); l activa
     * la negrita; r vuelve al color base; los hex fijan el color RGB. n/o/m/k se ignoran.
     */
    public static List<Run> runs(String raw, int defaultColor) {
        List<Run> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        String s = tidy(raw);
        int color = defaultColor;
        boolean bold = false;
        StringBuilder cur = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            // Needs at least the code char and the char after it; a trailing lone '§' falls
            // through and is dropped below, while a trailing lone '&' is kept as text.
            int len = s.length() >= i + 2 ? codeLength(s, i) : 0;
            if (len == 0) {
                char ch = s.charAt(i);
                if (ch != '§') cur.append(ch);   // se salta un '§' suelto
                continue;
            }
            char code = Character.toLowerCase(s.charAt(i + 1));
            int hex = Character.digit(code, 16);
            if (code == '#' || code == 'x') {
                // rgbOf yields 24-bit RGB, so the color is forced opaque here; drawRuns later
                // swaps this alpha for the alpha of argb.
                flush(out, cur, color, bold); color = 0xFF000000 | rgbOf(s, i, len); // color hex
            } else if (hex >= 0) { flush(out, cur, color, bold); color = LEGACY[hex]; bold = false; }
            else if (code == 'l') { flush(out, cur, color, bold); bold = true; }
            else if (code == 'r') { flush(out, cur, color, bold); color = defaultColor; bold = false; }
            // n/o/m/k se SALTAN, se quedan fuera
            i += len - 1;
        }
        flush(out, cur, color, bold);
        return out;
    }

    /**
     * LONGITUD del codigo de formato que empieza en i, o 0 si no lo es:
     * {@code §#RRGGBB} = 8, {@code §x§R§R§G§G§B§B} = 14, {@code §} + 0-9/a-f/l/r/n/o/m/k = 2
     * (con '&' en lugar de '§' igual).
     */
    static int codeLength(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        if ((c != '§' && c != '&') || i + 1 >= n) return 0;
        char k = Character.toLowerCase(s.charAt(i + 1));
        if (k == '#') {   // hex RGB: § + # + RRGGBB (8)
            // The bounds check runs before isHex, so a short tail such as "&#12" returns 0 instead
            // of reading past the end.
            return (i + 8 <= n && isHex(s, i + 2, 6)) ? 8 : 0;
        } else if (k == 'x') {   // hex RGB: § + x + (§ + digito) x6 (14)
            if (i + 14 > n) return 0;
            for (int j = 0; j < 6; j++) {
                // Separators sit at i+2+2j and digits at i+3+2j; rgbOf reads the digits at those
                // same offsets, so both must move together.
                char p = s.charAt(i + 2 + 2 * j), h = s.charAt(i + 2 + 2 * j + 1);
                if ((p != '§' && p != '&') || Character.digit(h, 16) < 0) return 0;
            }
            return 14;
        }
        // 'l' and 'r' are not hex digits, so they reach the letter list and do not become legacy
        // colors.
        return (Character.digit(k, 16) >= 0 || "lrnomk".indexOf(k) >= 0) ? 2 : 0;
    }

    private static boolean isHex(String s, int from, int count) {
        for (int j = 0; j < count; j++) if (Character.digit(s.charAt(from + j), 16) < 0) return false;
        return true;
    }

    /** RGB24 (sin alfa) del codigo hex (8 o 14) que empieza en i. */
    private static int rgbOf(String s, int i, int len) {
        if (len == 8) return Integer.parseInt(s.substring(i + 2, i + 8), 16);
        StringBuilder hex = new StringBuilder();
        // Example: "&x&f&f&0&0&0&0" collects "ff0000" and gives 0xFF0000.
        for (int j = 0; j < 6; j++) hex.append(s.charAt(i + 3 + j * 2));
        return Integer.parseInt(hex.toString(), 16);
    }

    private static void flush(List<Run> out, StringBuilder cur, int color, boolean bold) {
        if (cur.length() > 0) { out.add(new Run(cur.toString(), color, bold)); cur.setLength(0); }
    }

    /** SIN formato (anchos y centrado usan el texto LIMPIO). */
    public static String strip(String s) {
        StringBuilder sb = new StringBuilder();
        // Colors are thrown away, so the default color 0 is never used.
        for (Run r : runs(s, 0)) sb.append(r.text());
        return sb.toString();
    }

    /** pone al color ARGB el ALFA del tinte dado. */
    private static int withAlphaOf(int color, int tint) {
        int a = (tint >>> 24) & 0xFF;
        return (a << 24) | (color & 0xFFFFFF);
    }

    /** ancho (px) de un texto a {@code height}, sin contar los codigos de formato. */
    public float width(String s, float height) {
        return rawWidth(strip(s), height);
    }

    /** ancho de un texto ya sin codigos de formato. */
    private float rawWidth(String s, float height) {
        if (s == null || s.isEmpty()) return 0f;
        float k = height / cellH;
        float total = 0f;
        int n = s.length();
        for (int m = 0; m < n; ) {
            int i = index(s.charAt(m));
            if (i >= 0) {
                // Advance and tracking are in cell px and scaled by height/cellH. For UI at height
                // 12, k = 0.2, so the tracking adds 1.2 px per glyph.
                total += (advance[i] + tracking) * k;
                m++;
            } else {
                // caracteres sin glifo en esta fuente: se mide la racha entera con la fuente de MC,
                // que es con la que se dibujan.
                int j = m;
                while (j < n && index(s.charAt(j)) < 0) j++;
                total += foreignWidth(s.substring(m, j), height);
                m = j;
            }
        }
        return total;
    }

    /** fuente de MC del cliente, o null si no esta disponible. */
    private static class_327 mcFont() {
        try {
            class_310 mc = class_310.method_1551();
            // Any failure reaching the client gives null, which sends callers to the width
            // estimate.
            return mc == null ? null : mc.field_1772;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** escala de la fuente de MC para que su capital iguale la de la pixelada a {@code height}. */
    private static float foreignScale(float height) { return height * CAP / MC_CAP; }

    /** ancho de un texto en la fuente de MC al tamano pedido (estimado si no hay fuente). */
    private float foreignWidth(String s, float height) {
        class_327 f = mcFont();
        // Without the MC font, this estimates a quarter of height per char. It must match the
        // fallback in foreign so measuring and drawing agree.
        if (f == null) return cellH * 0.25f * (height / cellH) * s.length();
        return f.method_1727(s) * foreignScale(height);
    }

    /** dibuja con la fuente de MC y devuelve el avance. */
    private float foreign(class_332 g, String s, float x, float y, float height, int argb) {
        class_327 f = mcFont();
        if (f == null) return cellH * 0.25f * (height / cellH) * s.length();   // ultimo salvavidas
        float vs = foreignScale(height);
        // alinea la linea de base de la fuente de MC con la de la pixelada.
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Moves the MC baseline (7 scaled units) onto the pixel font baseline. At height 60,
        // baseline = 48 and vs = 6, so the shift is 48 - 42 = 6.
        pose.method_46416(x, y + baseline(height) - (MC_BASE * vs), 0f);
        pose.method_22905(vs, vs, 1f);
        g.method_51433(f, s, 0, 0, argb, false);
        pose.method_22909();
        return f.method_1727(s) * vs;
    }

    /**
     * AUTOFIT: devuelve la altura a la que el texto cabe en {@code maxWidth} px. si ya cabe, la deja
     * intacta.
     */
    public float fit(String s, float height, float maxWidth) {
        float w = width(s, height);
        // A width of zero or less returns height unchanged, avoiding a division by zero.
        if (w <= maxWidth || w <= 0f) return height;
        // Example: width 200 at height 12 with maxWidth 150 gives height 9.
        return height * (maxWidth / w);
    }

    /** OFSET VERTICAL (px) de la LINEA DE BASE dentro de la celda a {@code height}. */
    public float baseline(float height) { return height * baselineCell / cellH; }

    /**
     * TRUNCA el texto al ancho maximo agregando "..", conservando los codigos de formato. si ya
     * cabe lo devuelve normalizado.
     */
    public String clip(String raw, float height, float maxWidth) {
        if (raw == null) return "";
        String s = tidy(raw);
        // The fitting text comes back already normalized by tidy, not as raw.
        if (width(s, height) <= maxWidth) return s;
        StringBuilder out = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            int len = codeLength(s, i);
            if (len > 0) { out.append(s, i, i + len); i += len - 1; continue; }   // codigo de formato: se copia entero
            // Measures the kept text plus this char plus "..", so the ellipsis always fits. When
            // even the first char is too wide, the result is just "..". Codes after the cut are
            // dropped.
            if (width(out + "" + s.charAt(i) + "..", height) > maxWidth) break;
            out.append(s.charAt(i));
        }
        return out + "..";
    }

    /** dibuja el texto (sin interpretar formato) a la altura {@code height}, en blanco. */
    public void raw(class_332 g, String s, float x, float y, float height) {
        raw(g, s, x, y, height, 0xFFFFFFFF);
    }

    /** como {@link #raw(class_332,String,float,float,float)} con color; las rachas sin glifo se
     * dibujan con la fuente de MC dentro del mismo avance (foreign()). */
    public void raw(class_332 g, String s, float x, float y, float height, int argb) {
        if (s == null || s.isEmpty()) return;
        float k = height / cellH;
        float cw = cellW * k;
        float pen = 0f;
        int n = s.length();
        for (int m = 0; m < n; ) {
            int i = index(s.charAt(m));
            if (i >= 0) {
                // 16 glyphs per sheet row. For 'A' (index 33) at the UI size, this gives source x
                // = 42 and y = 120.
                int gx = (i % 16) * cellW;
                int gy = (i / 16) * cellH;
                tex.drawPart(g, x + pen, y, cw, height, gx, gy, cellW, cellH);
                pen += (advance[i] + tracking) * k;
                m++;
            } else {
                int j = m;
                while (j < n && index(s.charAt(j)) < 0) j++;
                pen += foreign(g, s.substring(m, j), x + pen, y, height, argb);
                // se restablece el tinte para los glifos que siguen.
                tex.tintOnly(g, argb);
                m = j;
            }
        }
    }

    /** texto con sombra y formato legacy. */
    public void draw(class_332 g, String s, float x, float y, float height, int argb) {
        drawRuns(g, runs(s, argb), x, y, height, argb, true);
    }

    /**
     * dibuja los runs uno tras otro, con sombra opcional; la negrita se simula redibujando corrido.
     */
    public void drawRuns(class_332 g, List<Run> runs, float x, float y, float height, int argb, boolean shadow) {
        // Minimum offsets keep shadow and bold visible at small sizes. At height 12, off = 0.7 and
        // boldOff = 0.72.
        float off = Math.max(0.7f, height * 0.055f);
        float boldOff = Math.max(0.5f, height * 0.06f);
        if (shadow) {
            // 1) sombra, detras de todos los runs.
            int ink = SpinsTheme.withAlpha(0xFF120A04, alphaOf(argb) * 0.85f);
            tex.tintOnly(g, ink);
            float pen = 0f;
            for (Run r : runs) {
                raw(g, r.text(), x + pen + off, y + off, height, ink);
                if (r.bold()) raw(g, r.text(), x + pen + off + boldOff, y + off, height, ink);
                // Bold is drawn twice with an offset but still advances only by rawWidth, so bold
                // never changes layout width.
                pen += rawWidth(r.text(), height);
            }
        }
        float pen = 0f;               // recorre el avance sin formato para ubicar cada run
        for (Run r : runs) {
            // The run gives the RGB and argb gives the alpha, so one fade value applies to every
            // run whatever its code.
            int color = withAlphaOf(r.color(), argb);   // el ALFA lo pone argb, el COLOR el run
            tex.tintOnly(g, color);
            raw(g, r.text(), x + pen, y, height, color);
            if (r.bold()) raw(g, r.text(), x + pen + boldOff, y, height, color);
            pen += rawWidth(r.text(), height);
        }
        tex.clearTint(g);
    }

    /** ALPHA 0..1 de un ARGB. */
    private static float alphaOf(int argb) { return ((argb >>> 24) & 0xFF) / 255f; }

    /** centrado horizontal sobre {@code cx}. */
    public void center(class_332 g, String s, float cx, float y, float height, int argb) {
        draw(g, s, cx - width(s, height) / 2f, y, height, argb);
    }

    /** alineado a la derecha: el borde DERECHO del texto cae en {@code rightX}. */
    public void right(class_332 g, String s, float rightX, float y, float height, int argb) {
        draw(g, s, rightX - width(s, height), y, height, argb);
    }

    /** centrado sobre {@code cx} AJUSTANDO al ancho maximo {@code maxWidth} y
     * CENTRADO en una caja de alto {@code height} que arranca en {@code y}. devuelve el alto usado. */
    public float centerFit(class_332 g, String s, float cx, float y, float height, float maxWidth, int argb) {
        float h = fit(s, height, maxWidth);            // autofit al ancho maximo
        // Centers the shrunk line in the original box. For height 12 and h 9, the line drops by
        // 1.5.
        center(g, s, cx, y + (height - h) / 2f, h, argb); // centrado vertical en la caja
        return h;
    }

    /** texto con formato legacy, SIN SOMBRA. */
    public void drawFlat(class_332 g, String s, float x, float y, float height, int argb) {
        drawRuns(g, runs(s, argb), x, y, height, argb, false);
    }

    /** TITULO centrado sobre {@code cx}: dos capas de sombra oscura (una bajada y semitransparente,
     * otra de contorno) y encima el texto con su formato. */
    public void title(class_332 g, String s, float cx, float y, float height, int argb) {
        float off = Math.max(1f, height * 0.055f);
        // Uses the width without codes, so the centering matches the stripped shadow layers.
        float x = cx - width(s, height) / 2f;     // x del inicio (sin las marcas)
        String plain = strip(s);
        int sombra = SpinsTheme.withAlpha(0xFF120A04, 0.55f);
        tex.tintOnly(g, sombra);
        // Layer order matters: drop shadow, then outline, then the colored text on top.
        raw(g, plain, x, y + off * 2f, height, sombra);   // sombra bajada
        tex.tintOnly(g, 0xFF120A04);               // contorno
        raw(g, plain, x + off * 0.5f, y + off, height, 0xFF120A04);
        tex.clearTint(g);
        drawRuns(g, runs(s, argb), x, y, height, argb, false); // color real (§), SIN su propia sombra
    }
}
