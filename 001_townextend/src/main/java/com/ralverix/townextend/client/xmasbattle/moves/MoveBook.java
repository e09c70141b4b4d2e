/*
 * Holds the client's move catalogue and turns battle moves into Move objects for the effect code.
 * Static setup runs top to bottom. First the hand-built moves go into MOVES. Then species
 * learnsets, clip tags, look styles and default kits are attached. Then moves.json fills DATA and
 * rigs.json fills RIGS. Last, every registered and imported move gets its hold-to-charge pass and
 * its one-time area widening. At run time of() and get() check MOVES, then DATA, then the GENERIC
 * cache, so a hand-built move wins over an imported one with the same id. basic() and chain()
 * build fresh, unregistered moves for the jab and the follow-up combos.
 */
package com.ralverix.townextend.client.xmasbattle.moves;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.fx.Official;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The book of every move we recognise: the covered attacks of Pikachu's line and the
 * moves imported from {@code moves.json} (which also registers each move's cues with
 * {@link Official}). For any other move {@link #of} synthesizes a generic one from its
 * power, category and type, so every move always produces an effect.
 */
@Environment(EnvType.CLIENT)
public final class MoveBook {

    /**
     * Only static members are used; no instance is ever made.
     */
    private MoveBook() {}

    /**
     * Hand-built moves by id, in declaration order, which is the order all() returns. Only add()
     * writes to it, during static setup.
     */
    private static final Map<String, Move> MOVES = new LinkedHashMap<>();
    /**
     * Lower-case species key to its level-up move ids; several keys can share one list instance.
     */
    private static final Map<String, List<String>> LEARNSETS = new LinkedHashMap<>();
    /**
     * Lower-case species key to a fixed kit of move ids.
     */
    private static final Map<String, List<String>> DEFAULTS = new LinkedHashMap<>();
    /** Synthesized moves for ids we don't recognise — cached, reused. */
    private static final Map<String, Move> GENERIC = new ConcurrentHashMap<>();
    /** Imported moves (see {@link #loadData}). */
    private static final Map<String, Move> DATA = new LinkedHashMap<>();
    /** Species → rig name, read from {@code rigs.json}. */
    private static final Map<String, String> RIGS = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    /**
     * Spanish opening phrase per look name, used by describe(). A look not listed here falls back
     * to a neutral opening. The map is immutable.
     */
    private static final Map<String, String> STYLE_ES = Map.ofEntries(
            Map.entry("punch", "Un puñetazo"), Map.entry("kick", "Una patada"),
            Map.entry("slash", "Un zarpazo"), Map.entry("bite", "Un mordisco"),
            Map.entry("head", "Una embestida de cabeza"), Map.entry("tackle", "Una embestida"),
            Map.entry("spin", "Una acometida veloz"), Map.entry("tail", "Un coletazo"),
            Map.entry("wing", "Un ataque en picado"), Map.entry("slam", "Salta y aplasta"),
            Map.entry("combo", "Una ráfaga de golpes"), Map.entry("quake", "Un temblor alrededor"),
            Map.entry("rain", "Una lluvia de golpes sobre la zona"),
            Map.entry("spikes", "Algo brota del suelo bajo el rival"),
            Map.entry("throw", "Un proyectil"), Map.entry("bullet", "Una ráfaga de proyectiles"),
            Map.entry("beam", "Un rayo sostenido"), Map.entry("ball", "Una esfera de energía"),
            Map.entry("breath", "Un chorro continuo"), Map.entry("bolt", "Una descarga instantánea"),
            Map.entry("storm", "Una tormenta sobre la zona"), Map.entry("wind", "Una ráfaga que avanza"),
            Map.entry("sound", "Ondas de sonido"), Map.entry("nova", "Una explosión a su alrededor"),
            Map.entry("mind", "Un ataque sobre el rival"), Map.entry("drain", "Absorbe la energía del rival"),
            Map.entry("dive", "Desaparece y ataca por sorpresa"),
            Map.entry("switch", "Ataca y se retira de un salto"), Map.entry("explode", "Una explosión enorme"),
            Map.entry("statusfoe", "Altera el estado del rival"), Map.entry("debuff", "Debilita al rival"),
            Map.entry("buff", "Se potencia"), Map.entry("dance", "Una danza que lo potencia"),
            Map.entry("protect", "Se protege"), Map.entry("heal", "Recupera PS"),
            Map.entry("field", "Cambia el campo de batalla"), Map.entry("screen", "Levanta una barrera"),
            Map.entry("hazard", "Siembra el terreno del rival"), Map.entry("substitute", "Crea un sustituto"),
            Map.entry("misc", "Un movimiento de apoyo"));

    /**
     * Status code to the Spanish verb that describe() places after its chance wording. A code not
     * listed adds no status sentence at all.
     */
    private static final Map<String, String> STATUS_ES = Map.of(
            "brn", "quemar", "par", "paralizar", "psn", "envenenar", "tox", "envenenar gravemente",
            "slp", "dormir", "frz", "congelar", "cnf", "confundir", "seed", "drenar con drenadoras");

    /** Moves already tuned, by identity, so tuning never compounds. */
    private static final Set<Move> TUNED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * Public damage multipliers; MUL_AIR_HIT is also the starting value that airBlow() decays
     * from.
     */
    public static final double MUL_LAUNCH = 0.3;
    public static final double MUL_AIR_HIT = 0.14;
    public static final double MUL_SMASH = 0.5;

    /** Resolves the move behind a battle move: our own, an imported one, or a cached generic one. */
    public static Move of(Cobble.MoveInfo info) {
        // Hand-built moves are checked first, so an id present in both MOVES and DATA resolves to
        // the hand-built one.
        Move own = MOVES.get(info.id());
        if (own != null) return own;
        Move data = DATA.get(info.id());
        if (data != null) return data;
        // An unknown id is built and widened once, then cached by id. Later calls return that same
        // instance even if their name, power or type differ, and get() can find it from then on.
        return GENERIC.computeIfAbsent(info.id(), id -> tune(generic(info)));
    }

    private static Move generic(Cobble.MoveInfo i) {
        // Status moves get cooldown 10. Others get 3 + power/18 in integer division, clamped to
        // 3..14. Example: power 90 gives 3 + 5 = 8, power 40 gives 5, and power 250 gives 3 + 13 =
        // 16, clamped to 14.
        int cd = i.category() == 2 ? 10 : Math.max(3, Math.min(14, 3 + i.power() / 18));
        Move g;
        // Category 0 becomes a short melee punch and 1 a projectile ball. Both have power raised
        // to at least 20, so a listed power of 0 still deals damage. Any other category value
        // becomes a self buff with no power.
        if (i.category() == 0) {
            g = new Move(i.id(), i.name(), i.name(), i.type(), 0, Math.max(20, i.power()), cd, Move.Shape.MELEE)
                    .w(5).r(3.6).style("punch");
            g.desc = "Movimiento físico de tipo " + Types.es(i.type()) + ".";
        } else if (i.category() == 1) {
            // The radius 1.4 set here is widened by tune() in of(), ending at 1.96.
            g = new Move(i.id(), i.name(), i.name(), i.type(), 1, Math.max(20, i.power()), cd, Move.Shape.PROJ)
                    .w(8).r(16).sp(1).rad(1.4).style("ball");
            g.desc = "Movimiento especial de tipo " + Types.es(i.type()) + ".";
        } else {
            g = new Move(i.id(), i.name(), i.name(), i.type(), 2, 0, cd, Move.Shape.SELF).w(8).style("buff");
            g.desc = "Movimiento de estado.";
        }
        // Flag shared by every synthesized move, including the ones basic() and chain() build.
        g.generic = true;
        return g;
    }

    /** The species' level-up moves. */
    public static List<String> learnset(String species) {
        // Null maps to the empty key, which no entry uses, so it yields an empty list. Other names
        // are lower-cased with the root locale, so a mixed-case name still matches. The stored
        // list is returned as is.
        List<String> l = LEARNSETS.get(species == null ? "" : species.toLowerCase(Locale.ROOT));
        return l == null ? List.of() : l;
    }

    /** The species' default kit (empty if it has none). */
    public static List<String> defaults(String species) {
        // Same lookup rules as learnset(): a null or unlisted species gives an empty list.
        List<String> l = DEFAULTS.get(species == null ? "" : species.toLowerCase(Locale.ROOT));
        return l == null ? List.of() : l;
    }

    /** All the moves we have covered (for lookups). */
    public static List<Move> all() { return new ArrayList<>(MOVES.values()); }

    /** Resolves a move by id. {@code null} only if it's empty/unknown. */
    public static @Nullable Move get(String id) {
        // Unlike of(), this never synthesizes. An id that is neither hand-built, imported nor
        // already resolved by of() returns null.
        if (id == null || id.isEmpty()) return null;
        Move m = MOVES.get(id);
        if (m != null) return m;
        m = DATA.get(id);              // imported from moves.json
        // Same priority as of(): hand-built, then imported, then previously synthesized.
        return m != null ? m : GENERIC.get(id);
    }

    /** True if it's one of our own moves (has its own look and animation). */
    public static boolean hasOwn(String id) { return id != null && MOVES.containsKey(id); }

    /**
     * Keyed by id, so a later add with the same id replaces the earlier move.
     */
    private static Move add(Move m) { MOVES.put(m.id, m); return m; }

    /** Shorthand for a move: m("x","X es","X en","electric",1,40,6,SHAPE). */
    private static Move m(String id, String es, String en, String type, int c, int pow, int cd, Move.Shape sh) {
        // Returns the registered Move so the static block below can chain its setup calls onto it.
        return add(new Move(id, es, en, type, c, pow, cd, sh));
    }

    // ── Originals: Pikachu's moveset.
    //    m(id, Spanish name, English name, type, category, power, cooldown, shape) + tuning calls
    static {
        // ELECTRIC — Pikachu's color
        m("thundershock", "Impactrueno", "Thunder Shock", "electric", 1, 40, 6, Move.Shape.BOLT).w(6).r(12).para(.10)
                .desc("Descarga rápida desde las mejillas. 10% de paralizar.");
        // The chained calls act on the Move that m() returned. The static blocks further down then
        // override each move's style (editStyles) and clip tags (animAll). The final block applies
        // the hold and widening passes.
        m("thunderwave", "Onda Trueno", "Thunder Wave", "electric", 2, 0, 10, Move.Shape.PROJ).w(6).r(14).sp(.8).rad(1).para(1).sure()
                .desc("Anillos eléctricos que paralizan al objetivo.");
        m("nuzzle", "Moflete Estático", "Nuzzle", "electric", 0, 20, 6, Move.Shape.DASH).w(3).r(6).sp(.9).para(1).knock(.2)
                .desc("Frota sus mejillas cargadas contra el rival. Siempre paraliza.");
        m("spark", "Chispa", "Spark", "electric", 0, 65, 6, Move.Shape.DASH).w(4).r(7).sp(1).para(.30)
                .desc("Embestida envuelta en electricidad. 30% de paralizar.");
        m("thunderbolt", "Rayo", "Thunderbolt", "electric", 1, 90, 8, Move.Shape.BOLT).w(12).r(18).para(.10).knock(.6)
                .desc("Un rayo potentísimo directo al objetivo. 10% de paralizar.");
        m("charge", "Carga", "Charge", "electric", 2, 0, 10, Move.Shape.SELF).w(16).special("charge").self(3, 1, 100)
                .desc("Acumula electricidad: tu próximo ataque Eléctrico hace el doble. Sube Def. Esp.");
        m("thunder", "Trueno", "Thunder", "electric", 1, 110, 10, Move.Shape.STRIKE).w(10).r(22).rad(3.2).dur(18).para(.30).knock(.8)
                .desc("Invoca una nube y un rayo cae del cielo en el área marcada. 30% de paralizar.");
        m("volttackle", "Placaje Eléctrico", "Volt Tackle", "electric", 0, 120, 9, Move.Shape.DASH).w(12).r(13).sp(1.25)
                .recoil(.33).para(.10).knock(1.0)
                .desc("Se envuelve en electricidad y embiste con todo. Recibe daño de retroceso.");
        m("discharge", "Chispazo", "Discharge", "electric", 1, 80, 8, Move.Shape.NOVA).w(10).rad(5.5).para(.30).knock(.7)
                .desc("Libera una descarga que golpea a todos a su alrededor. 30% de paralizar.");
        m("voltswitch", "Voltiocambio", "Volt Switch", "electric", 1, 70, 12, Move.Shape.SWITCH).w(6).r(16).sp(1.1).rad(1.1)
                .desc("Lanza una esfera eléctrica y se retira de un salto relámpago.");
        m("wildcharge", "Voltio Cruel", "Wild Charge", "electric", 0, 90, 8, Move.Shape.DASH).w(6).r(10).sp(1.15)
                .recoil(.25).knock(.8)
                .desc("Carga salvaje cubierta de electricidad. Recibe daño de retroceso.");
        m("electroweb", "Electrotela", "Electroweb", "electric", 1, 55, 7, Move.Shape.PROJ).w(6).r(15).sp(.85).rad(2.2).foe(4, -1, 100)
                .desc("Una red eléctrica que atrapa y baja la Velocidad.");
        m("chargebeam", "Rayo Carga", "Charge Beam", "electric", 1, 50, 6, Move.Shape.BEAM).w(6).r(16).dur(16).hits(4).self(2, 1, 70)
                .desc("Un haz sostenido de electricidad. 70% de subir tu At. Esp.");
        m("thunderpunch", "Puño Trueno", "Thunder Punch", "electric", 0, 75, 7, Move.Shape.MELEE).w(5).r(3.6).para(.10).knock(.7)
                .desc("Un puñetazo cargado de electricidad. 10% de paralizar.");

        // ADORABLE / QUICK → normal
        m("growl", "Gruñido", "Growl", "normal", 2, 0, 6, Move.Shape.CONE).w(6).r(9).ang(75).foe(0, -1, 100).sure()
                .desc("Gruñido adorable que baja el Ataque de los rivales de enfrente.");
        m("quickattack", "Ataque Rápido", "Quick Attack", "normal", 0, 30, 3, Move.Shape.DASH).w(1).r(9).sp(1.7).knock(.35)
                .desc("Se lanza a una velocidad de vértigo. Casi sin preparación.");
        m("tailwhip", "Látigo", "Tail Whip", "normal", 2, 0, 7, Move.Shape.NOVA).w(6).rad(6.5).foe(1, -1, 100).sure()
                .desc("Mueve la cola con gracia y baja la Defensa de los rivales cercanos.");
        m("swift", "Rapidez", "Swift", "normal", 1, 60, 5, Move.Shape.MULTI).w(6).r(16).sp(.9).hits(5).homing().sure()
                .desc("Lanza estrellas que persiguen al objetivo. Nunca falla.");
        m("bodyslam", "Golpe Cuerpo", "Body Slam", "normal", 0, 85, 8, Move.Shape.LEAP).w(6).r(8).rad(2.6).para(.30).knock(.8)
                .desc("Salta y aplasta con todo su cuerpo. 30% de paralizar.");
        m("doubleteam", "Doble Equipo", "Double Team", "normal", 2, 0, 15, Move.Shape.SELF).w(4).self(6, 1, 100)
                .desc("Crea copias ilusorias de sí mismo: sube la Evasión.");
        m("endure", "Aguante", "Endure", "normal", 2, 0, 12, Move.Shape.SELF).w(2).dur(80).special("endure")
                .desc("Durante 4 s aguanta cualquier golpe con al menos 1 PS.");
        m("facade", "Imagen", "Facade", "normal", 0, 70, 7, Move.Shape.DASH).w(5).r(5).sp(1).special("facade").knock(.6)
                .desc("Ataque cargado de rabia: el doble de fuerte si sufre un problema de estado.");
        m("fakeout", "Sorpresa", "Fake Out", "normal", 0, 40, 3, Move.Shape.MELEE).w(2).r(3.2).flinch().knock(.3)
                .desc("Una palmada sorpresa que hace retroceder e interrumpe al rival.");
        m("skullbash", "Cabezazo", "Skull Bash", "normal", 0, 150, 12, Move.Shape.DASH).w(22).r(11).sp(1.35)
                .self(1, 1, 100).knock(1.3)
                .desc("Agacha la cabeza (sube Defensa) y embiste con una fuerza tremenda.");
        m("protect", "Protección", "Protect", "normal", 2, 0, 15, Move.Shape.SELF).w(1).dur(30).special("protect")
                .desc("Un escudo que bloquea todos los ataques durante 1,5 s.");
        m("substitute", "Sustituto", "Substitute", "normal", 2, 0, 10, Move.Shape.SELF).w(6).special("substitute")
                .desc("Gasta 1/4 de sus PS en un muñeco que recibe los golpes por él.");

        // SUPPORT → psychic
        m("lightscreen", "Pantalla de Luz", "Light Screen", "psychic", 2, 0, 12, Move.Shape.SELF).w(4).dur(160).special("lightscreen")
                .desc("Un muro de luz que reduce a la mitad el daño especial durante 8 s.");
        m("reflect", "Reflejo", "Reflect", "psychic", 2, 0, 12, Move.Shape.SELF).w(4).dur(160).special("reflect")
                .desc("Un muro de cristal que reduce a la mitad el daño físico durante 8 s.");
        m("agility", "Agilidad", "Agility", "psychic", 2, 0, 12, Move.Shape.SELF).w(3).self(4, 2, 100)
                .desc("Relaja el cuerpo y sube mucho la Velocidad.");

        // FAIRY
        m("charm", "Encanto", "Charm", "fairy", 2, 0, 10, Move.Shape.PROJ).w(6).r(12).sp(.6).rad(1.2).homing()
                .foe(0, -2, 100).sure()
                .desc("Lanza corazones que bajan mucho el Ataque del rival.");
        m("playrough", "Carantoña", "Play Rough", "fairy", 0, 90, 8, Move.Shape.MELEE).w(5).r(4.5).hits(3)
                .foe(0, -1, 10).knock(.5)
                .desc("Una pelea juguetona en una nube de polvo. 10% de bajar el Ataque.");

        // FIGHTING / GROUND
        m("brickbreak", "Demolición", "Brick Break", "fighting", 0, 75, 7, Move.Shape.MELEE).w(6).r(3.4).special("breakscreens").knock(.6)
                .desc("Un golpe de karate que rompe Pantalla de Luz y Reflejo.");
        m("dig", "Excavar", "Dig", "ground", 0, 80, 12, Move.Shape.DIG).w(8).r(14).sp(.42).rad(2.2).dur(32).knock(.9)
                .desc("Se mete bajo tierra (intocable) y sale disparado bajo el rival.");

        // WATER / STEEL / GRASS / DARK
        m("surf", "Surf", "Surf", "water", 1, 90, 8, Move.Shape.WAVE).w(8).r(15).sp(.5).rad(3.5).pierce().knock(1.0)
                .desc("Invoca una ola gigante que arrasa todo a su paso.");
        m("irontail", "Cola Férrea", "Iron Tail", "steel", 0, 100, 10, Move.Shape.LEAP).w(4).r(4.5).rad(2.3).foe(1, -1, 30).knock(.9)
                .desc("Salta, da una voltereta y golpea con su cola de acero. 30% de bajar Defensa.");
        m("trailblaze", "Abrecaminos", "Trailblaze", "grass", 0, 40, 6, Move.Shape.DASH).w(3).r(8).sp(1.1).pierce().self(4, 1, 100)
                .desc("Corre abriendo camino entre hierba y hojas. Sube la Velocidad.");
        m("nastyplot", "Maquinación", "Nasty Plot", "dark", 2, 0, 15, Move.Shape.SELF).w(10).self(2, 2, 100)
                .desc("Trama algo malvado: sube mucho el At. Esp.");
    }

    /** Moves Pikachu learns by level-up. */
    static { LEARNSETS.put("pikachu", List.of(
            "thundershock", "quickattack", "growl", "tailwhip", "thunderwave", "nuzzle", "spark",
            "charm", "thunderbolt", "charge", "lightscreen", "thunder", "volttackle",
            "brickbreak", "protect", "playrough", "thunderpunch", "swift", "dig",
            "reflect", "doubleteam", "bodyslam", "endure", "discharge", "agility",
            "voltswitch", "surf", "nastyplot", "substitute", "wildcharge",
            "irontail", "electroweb", "facade", "trailblaze", "chargebeam",
            "fakeout", "skullbash")); }
    static { LEARNSETS.put("pichu",  LEARNSETS.get("pikachu")); }
    static { LEARNSETS.put("raichu", LEARNSETS.get("pikachu")); }

    // ── Animation clips per move: the move id, then its clip tags.
    static { animAll(); }

    /**
     * Each row is a move id followed by its clip tags. The tags replace the move's anims. Rows
     * whose id is not in MOVES are silently skipped.
     */
    private static void animAll() {
        String[][] a = {
            {"thundershock","thundershock","electric","special"},
            {"thunderbolt","thunderbolt","electric","special"},
            {"thunder","thunder","electric","special"},
            {"thunderwave","thunderwave","electric","status","special"},
            {"discharge","discharge","electric","special"},
            {"chargebeam","chargebeam","beam","electric","special"},
            {"electroweb","electroweb","electric","special"},
            {"voltswitch","voltswitch","electric","special"},
            {"charge","charge","electric","status","special"},
            {"volttackle","volttackle","tackle","physical"},
            {"wildcharge","wildcharge","tackle","physical"},
            {"spark","spark","tackle","physical"},
            {"nuzzle","nuzzle","tackle","physical"},
            {"thunderpunch","thunderpunch","punch","physical"},
            {"brickbreak","brickbreak","punch","chop","physical"},
            {"quickattack","quickattack","tackle","physical"},
            {"facade","facade","tackle","physical"},
            {"skullbash","skullbash","headbutt","tackle","physical"},
            {"bodyslam","bodyslam","blunt","physical"},
            {"irontail","irontail","tail","blunt","physical"},
            {"trailblaze","trailblaze","tackle","physical"},
            {"fakeout","fakeout","punch","physical"},
            {"playrough","playrough","punch","physical"},
            {"dig","dig","physical"},
            {"surf","surf","spray","special"},
            {"swift","swift","special"},
            {"growl","growl","cry","status"},
            {"tailwhip","tailwhip","status","cry"},
            {"charm","charm","status","cry"},
            {"protect","protect","status"},
            {"endure","endure","status"},
            {"substitute","substitute","status"},
            {"doubleteam","doubleteam","status"},
            {"agility","agility","status"},
            {"lightscreen","lightscreen","status"},
            {"reflect","reflect","status"},
            {"nastyplot","nastyplot","status","cry"},
        };
        for (String[] row : a) {
            Move m = MOVES.get(row[0]);
            // Example: {"surf","surf","spray","special"} sets anims to {"surf","spray","special"}.
            if (m != null) m.anims = Arrays.copyOfRange(row, 1, row.length);
        }
    }

    /** Which in-battle animation style each covered move shows — independent of its name and shape. */
    private static void editStyles() {
        // Rows are id, then look style, and each one overwrites the style the move had. This runs
        // in a static block before the final pass, so the hold and widening passes see these
        // styles already set.
        String[][] s = {
            {"thundershock", "bolt"}, {"thunderwave", "statusfoe"}, {"nuzzle", "tackle"},
            {"spark", "tackle"}, {"thunderbolt", "bolt"}, {"charge", "buff"}, {"thunder", "storm"},
            {"volttackle", "tackle"}, {"discharge", "nova"}, {"voltswitch", "switch"},
            {"wildcharge", "tackle"}, {"electroweb", "ball"}, {"chargebeam", "beam"},
            {"thunderpunch", "punch"}, {"growl", "debuff"}, {"quickattack", "spin"},
            {"tailwhip", "debuff"}, {"swift", "bullet"}, {"bodyslam", "slam"},
            {"doubleteam", "buff"}, {"endure", "protect"}, {"facade", "tackle"},
            {"fakeout", "punch"}, {"skullbash", "head"}, {"protect", "protect"},
            {"substitute", "substitute"}, {"lightscreen", "screen"}, {"reflect", "screen"},
            {"agility", "buff"}, {"charm", "debuff"}, {"playrough", "combo"},
            {"brickbreak", "punch"}, {"dig", "dive"}, {"surf", "nova"}, {"irontail", "tail"},
            {"trailblaze", "spin"}, {"nastyplot", "buff"},
        };
        for (String[] row : s) {
            Move m = MOVES.get(row[0]);
            if (m != null) m.style = row[1];
        }
        // playrough keeps its combo style and also gets punch as its sub style.
        Move pr = MOVES.get("playrough");
        if (pr != null) pr.sub = "punch";
    }

     static { editStyles(); }

    static {
        // Default kits; every id listed here is one of the hand-built moves.
        DEFAULTS.put("pikachu",   List.of("thunderbolt", "quickattack", "irontail", "thunder"));
        DEFAULTS.put("pichu",     List.of("thundershock", "quickattack", "nuzzle", "charm"));
        DEFAULTS.put("raichu",    List.of("thunderbolt", "volttackle", "irontail", "thunder"));
    }

    // ── Imported data, then the hold-to-charge and area tuning passes over every move.
    static {
        // loadData skips ids already in MOVES, so the hand-built moves must be registered by the
        // earlier blocks before it runs. The passes below then cover both the hand-built and the
        // imported moves.
        loadData();
        loadRigs();
        for (Move m : MOVES.values()) holdOf(m);
        for (Move m : DATA.values()) holdOf(m);
        // TUNED makes widening happen once per instance, so a move reached again later is not
        // widened twice.
        for (Move m : MOVES.values()) tune(m);
        for (Move m : DATA.values()) tune(m);
    }

    /** Reads {@code moves.json}: registers each move's cues and imports the moves we don't cover ourselves. */
    private static void loadData() {
        // A missing resource only logs a warning: DATA stays empty and unknown ids fall back to
        // generic moves in of().
        try (InputStream in = MoveBook.class.getResourceAsStream("/xmasbattle/moves.json")) {
            if (in == null) {
                LOG.warn("[CustomCobbleBattle] moves.json is missing: only Pikachu's moves have their own look");
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // If the root has no "moves" object this is null, and the resulting
            // NullPointerException is caught by the outer handler and logged as an error.
            JsonObject moves = root.getAsJsonObject("moves");
            int n = 0;
            for (Map.Entry<String, JsonElement> e : moves.entrySet()) {
                String id = e.getKey();
                JsonObject o = e.getValue().getAsJsonObject();
                // Each entry has its own try, so one malformed move is logged and skipped without
                // stopping the rest.
                try {
                    List<String> cues = new ArrayList<>();
                    JsonArray cl = o.has("cue") ? o.getAsJsonArray("cue") : new JsonArray();
                    for (JsonElement c : cl) cues.add(c.getAsString());
                    // Cues are registered before the MOVES check, so a hand-built move still gets
                    // its cues from the file. An id Official already has keeps its first
                    // registration, and an entry with no cues registers nothing.
                    if (!Official.has(id) && !cues.isEmpty()) Official.register(id, cues);
                    // Hand-built moves win, and their file entry contributes only cues.
                    if (MOVES.containsKey(id)) continue;
                    DATA.put(id, fromJson(id, o));
                    n++;
                } catch (Throwable t) {
                    LOG.warn("[CustomCobbleBattle] move {} skipped ({})", id, t.toString());
                }
            }
            // The count is imported entries plus hand-built ones; skipped and failed entries are
            // not counted.
            LOG.info("[CustomCobbleBattle] {} moves ready", n + MOVES.size());
        } catch (Throwable t) {
            LOG.error("[CustomCobbleBattle] couldn't read moves.json", t);
        }
    }

    /**
     * Keys are short: n is the name (used for both names), t type, c category, p power, cd
     * cooldown, w windup, r range, rad radius, sp speed, ang angle, h hits, k knock, st style, pr
     * prio, con contact, off official, fl flinchChance, rc recoil and sp_ special. Each missing
     * key falls back to the default given beside it.
     */
    private static Move fromJson(String id, JsonObject o) {
        String name = str(o, "n", id);
        String type = str(o, "t", "normal");
        int cat = num(o, "c", 1);
        int power = num(o, "p", 0);
        Move.Shape shape;
        try {
            // A missing sh defaults to PROJ. A name not matching a Shape constant exactly (valueOf
            // is case-sensitive) throws. The catch then picks SELF for category 2 and PROJ
            // otherwise.
            shape = Move.Shape.valueOf(str(o, "sh", "PROJ"));
        } catch (IllegalArgumentException e) {
            shape = cat == 2 ? Move.Shape.SELF : Move.Shape.PROJ;
        }
        Move m = new Move(id, name, name, type, cat, power, num(o, "cd", 8), shape);
        m.windup = num(o, "w", 6);
        m.range = dbl(o, "r", 10.0);
        m.radius = dbl(o, "rad", 0.0);
        m.speed = dbl(o, "sp", 1.0);
        m.angle = dbl(o, "ang", 60.0);
        m.dur = num(o, "dur", 0);
        // Hits are at least 1, so 0 or a negative count becomes a single hit.
        m.hits = Math.max(1, num(o, "h", 1));
        m.knock = dbl(o, "k", 0.45);
        m.style = str(o, "st", "");
        m.sub = str(o, "sub", "");
        // Flags are stored as numbers and rounded first. 1 or 0.6 mean true, while 0.4 rounds to 0
        // and means false.
        m.ult = num(o, "ult", 0) != 0;
        m.prio = num(o, "pr", 0);
        m.contact = num(o, "con", 0) != 0;
        m.official = num(o, "off", 0) != 0;
        m.neverMiss = num(o, "sure", 0) != 0;
        m.flinchChance = num(o, "fl", 0);
        m.recoil = dbl(o, "rc", 0.0);
        m.drain = dbl(o, "drain", 0.0);
        m.heal = dbl(o, "heal", 0.0);
        // sp_ is a separate key from sp, which was read above as speed.
        m.special = str(o, "sp_", "");
        // sts is [code, chance%], and the chance defaults to 100. For par the chance is also
        // stored as a fraction, so 30 becomes 0.30 in paraChance. An empty array throws, and
        // loadData then skips the whole entry.
        if (o.has("sts")) {
            JsonArray a = o.getAsJsonArray("sts");
            m.status = a.get(0).getAsString();
            m.statusChance = a.size() > 1 ? a.get(1).getAsInt() : 100;
            if ("par".equals(m.status)) m.paraChance = m.statusChance / 100.0;
        }
        // Stat changes: [stat, stages, chance%] per entry, chance defaulting to 100.
        for (String key : new String[]{"self", "foe"}) {
            if (!o.has(key)) continue;
            for (JsonElement e : o.getAsJsonArray(key)) {
                JsonArray a = e.getAsJsonArray();
                // Each entry is [stat, stages, chance%], with chance defaulting to 100. Example:
                // [4, -1] becomes {4, -1, 100}.
                int[] v = {a.get(0).getAsInt(), a.get(1).getAsInt(), a.size() > 2 ? a.get(2).getAsInt() : 100};
                if (key.equals("self")) m.selfStats.add(v);
                else m.foeStats.add(v);
            }
        }
        // The first entry of each list is also kept as the single selfStat or foeStat.
        if (!m.selfStats.isEmpty()) m.selfStat = m.selfStats.get(0);
        if (!m.foeStats.isEmpty()) m.foeStat = m.foeStats.get(0);
        // The style alone sets these flags: bullet and throw make the move home, and wind and nova
        // make it pierce.
        if (m.style.equals("bullet") || m.style.equals("throw")) m.homing = true;
        if (m.style.equals("wind") || m.style.equals("nova")) m.pierce = true;
        // When present, anim replaces the clip tags; otherwise anims is left untouched here.
        if (o.has("anim")) {
            JsonArray a = o.getAsJsonArray("anim");
            String[] an = new String[a.size()];
            for (int i = 0; i < an.length; i++) an[i] = a.get(i).getAsString();
            m.anims = an;
        }
        // Built last, after style, status, drain, heal, recoil and prio are set, because
        // describe() reads them.
        m.desc = describe(m);
        return m;
    }

    /** Widens areas and cones once per move. */
    private static Move tune(Move m) {
        // Null passes straight through. TUNED.add returns false for an instance already seen, so a
        // second call widens nothing. The set compares by identity, so two distinct Move objects
        // are each tuned once.
        if (m == null || !TUNED.add(m)) return m;
        // Example: radius 2.2 becomes 3.08.
        if (m.radius > 0.0) m.radius *= 1.4;
        // Cones reach 25% further and open 30% wider, capped at 150. Range 9 becomes 11.25 and
        // angle 75 becomes 97.5, while an angle of 120 would reach 156 and stops at 150.
        if (m.shape == Move.Shape.CONE) {
            m.range *= 1.25;
            m.angle = Math.min(150.0, m.angle * 1.3);
        }
        return m;
    }

    /** Strong special beams and energy balls can be held to charge. */
    private static void holdOf(Move m) {
        // Only special (category 1) moves with positive power and no hold yet qualify. The hold
        // check keeps a second call from changing anything.
        if (m.hold > 0 || m.cat != 1 || m.power <= 0) return;
        String look = m.look();
        // Example: a BEAM of power 50 whose look is beam qualifies, and so does a PROJ ball of
        // power 70. A PROJ ball of power 65 does not.
        boolean beam = m.shape == Move.Shape.BEAM && (look.equals("beam") || look.equals("breath")) && m.power >= 50;
        boolean ball = m.shape == Move.Shape.PROJ && look.equals("ball") && m.power >= 70;
        if (!beam && !ball) return;
        // Moves flagged ult get a hold of 30 instead of 40.
        m.hold = m.ult ? 30 : 40;
        // The contains check keeps the hint from being appended twice. A null desc still gets the
        // hold value but no hint.
        if (m.desc != null && !m.desc.contains("Mantén")) {
            m.desc = m.desc + " Mantén la tecla para cargarlo.";
        }
    }

    /** The basic jab; from the third step on it's a heavy blow. */
    public static Move basic(int step, String type) {
        // Step 3 and beyond is heavy: power 30, windup 3, knock 0.6. Any lower step, including 0
        // or negative, is light: power 18, windup 1, knock 0.
        boolean heavy = step >= 3;
        // A new Move on each call that is not added to any of the maps. A null type falls back to
        // normal, and the cooldown is 0.
        Move m = new Move("ccb_jab", heavy ? "Golpe fuerte" : "Golpe", heavy ? "Heavy blow" : "Blow",
                type == null ? "normal" : type, 0, heavy ? 30 : 18, 0, Move.Shape.JAB);
        m.windup = heavy ? 3 : 1;
        m.range = 5.0;
        m.speed = 0.7;
        m.knock = heavy ? 0.6 : 0.0;
        m.neverMiss = true;
        m.contact = true;
        m.basic = true;
        m.neutral = true;
        m.generic = true;
        m.style = "punch";
        return m;
    }

    /** Damage multiplier of the n-th air hit, falling off per hit down to a floor. */
    public static double airBlow(int n) {
        // Falls by 0.12 of the base per hit, down to 40% of it. n=1 gives 0.14, n=3 gives 0.14 ×
        // 0.76 = 0.1064, and from n=6 on it stays at 0.056. An n below 1 gives more than 0.14, for
        // example 0.1568 for n=0.
        return MUL_AIR_HIT * Math.max(0.4, 1.0 - 0.12 * (n - 1));
    }

    /** Launcher or air pursuit follow-up, with power taken from the move it follows. */
    public static Move chain(boolean air, Move from) {
        // Power is clamped to 40..150: following a 20-power move gives 40, a 90-power move gives
        // 90, and a 180-power move gives 150. from must be non-null, and its type is copied over.
        int power = Math.max(40, Math.min(150, from.power));
        Move m = new Move(air ? "ccb_air" : "ccb_launch", air ? "Persecución" : "Lanzamiento",
                air ? "Pursuit" : "Launcher", from.type, 0, power, 0, air ? Move.Shape.PURSUE : Move.Shape.LAUNCH);
        // The air pursuit starts at once and reaches 30, while the ground launcher winds up 2 and
        // reaches 8.
        m.windup = air ? 0 : 2;
        m.range = air ? 30.0 : 8.0;
        m.speed = 0.7;
        m.knock = 0.0;
        m.neverMiss = true;
        m.contact = true;
        m.chain = true;
        m.generic = true;
        m.style = "punch";
        return m;
    }

    /** Builds a Spanish description from the move's look, type and effects. */
    static String describe(Move m) {
        StringBuilder sb = new StringBuilder();
        String base = STYLE_ES.getOrDefault(m.look(), "Un movimiento");
        // The ult marker goes before everything else in the text.
        if (m.ult) sb.append("DEFINITIVO. ");
        sb.append(base);
        // Status moves (category 2) get no type phrase.
        if (m.cat != 2) sb.append(" de tipo ").append(Types.es(m.type));
        sb.append(".");
        // Only known status codes are described. A chance of 100 or more reads as "Puede" plus the
        // verb, and a lower one as for example "30% de paralizar".
        if (!m.status.isEmpty() && STATUS_ES.containsKey(m.status)) {
            sb.append(m.statusChance >= 100 ? " Puede " : " " + m.statusChance + "% de ")
                    .append(STATUS_ES.get(m.status)).append(".");
        }
        if (m.drain > 0.0) sb.append(" Recupera PS con el daño.");
        // heal is a fraction, so 0.5 prints as 50%.
        if (m.heal > 0.0) sb.append(" Recupera ").append((int) Math.round(m.heal * 100.0)).append("% de PS.");
        if (m.recoil > 0.0) sb.append(" Recibe daño de retroceso.");
        // Only positive priority is mentioned; zero or negative priority adds nothing.
        if (m.prio > 0) sb.append(" Muy rápido.");
        return sb.toString();
    }

    private static String str(JsonObject o, String k, String d) {
        // A JSON null value counts as absent and yields the default.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d;
    }

    private static int num(JsonObject o, String k, int d) {
        try {
            // Reads a double and rounds it, so 7.5 gives 8. A value that isn't a number, including
            // JSON null, returns the default instead of failing.
            return o.has(k) ? (int) Math.round(o.get(k).getAsDouble()) : d;
        } catch (Exception e) {
            return d;
        }
    }

    private static double dbl(JsonObject o, String k, double d) {
        try {
            // Same as num() without rounding; a bad or null value returns the default.
            return o.has(k) ? o.get(k).getAsDouble() : d;
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * A missing rigs.json leaves RIGS empty with no warning. A read or parse failure is logged,
     * and any entries stored before it stay.
     */
    private static void loadRigs() {
        try (InputStream in = MoveBook.class.getResourceAsStream("/xmasbattle/rigs.json")) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Keys are stored exactly as written, unlike the lower-cased species keys of the
                // learnsets and kits.
                RIGS.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Throwable t) {
            LOG.warn("[CustomCobbleBattle] couldn't read rigs.json ({})", t.toString());
        }
    }

    /** The species' rig name, or empty if it has none. */
    public static String rig(String species) {
        // An exact-case lookup, so a name that differs from a key only in case finds nothing. A
        // null or unknown species gives the empty string.
        String r = species == null ? null : RIGS.get(species);
        return r == null ? "" : r;
    }

}
