/*
 * Inspects the entities that isPokemon accepts near a player using reflection alone, locating the
 * reflected classes by name string so that a failed lookup yields a fallback value instead of an
 * exception. probe is the core: it tries zero-argument methods and then fields under a list of
 * names, and wraps the outcome in a Probe that records whether anything was found. value,
 * pokemonOf, battleOf, partyOf and the other readers build on it. target and nearby choose
 * entities around the player, and blockers turns the probed state into a list of messages. report,
 * line and unstuck format those results, or try to clear them, as §-coded text, and nothing is
 * cached, so each call repeats its reflective lookups.
 */
package com.ralverix.townextend.debug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/**
 * Todo el acceso a Cobblemon se hace por reflexión: si cambia la API gana el fallback, no el crasheo.
 */
public final class PokemonDebug {

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private PokemonDebug() {
    }

    // ---------- resultado de una lectura defensiva ----------

    public record Probe(boolean found, Object value) {

        /**
         * True only when the member was found and returned Boolean true; a missing member, a null
         * or any non-Boolean value gives false, so callers treat an unknown flag as not set.
         */
        public boolean isTrue() {
            return found && value instanceof Boolean b && b;
        }

        /**
         * A missing member, a null, an empty Optional or an empty Collection count as empty;
         * anything else, including Boolean false or the number 0, is non-empty, so blockers flags
         * a found battleId of 0 but not a null one.
         */
        public boolean isEmpty() {
            if (!found || value == null) return true;
            if (value instanceof Optional<?> opt) return opt.isEmpty();
            if (value instanceof Collection<?> col) return col.isEmpty();
            return false;
        }

        /**
         * Each case gets a leading § code: fixed texts for not found, null and empty containers,
         * and a non-empty Collection shows its size before its contents, so two locks print as "2
         * [a, b]" after the codes.
         */
        public String show() {
            if (!found) return "§8no existe en esta version";
            if (value == null) return "§8null";
            if (value instanceof Optional<?> opt) {
                return opt.isEmpty() ? "§8vacio" : "§f" + opt.get();
            }
            if (value instanceof Collection<?> col) {
                return col.isEmpty() ? "§8vacio" : "§f" + col.size() + " §7" + col;
            }
            return "§f" + value;
        }
    }

    /**
     * Shared result for every lookup that finds nothing; its value is null, so value() cannot tell
     * a missing member from one that returned null.
     */
    private static final Probe NOT_FOUND = new Probe(false, null);

    // ---------- reflexión ----------

    /**
     * Busca un método sin parámetros o un campo con alguno de los nombres dados. Devuelve NOT_FOUND si no existe.
     */
    public static Probe probe(Object target, String... names) {
        // A null target returns NOT_FOUND, which lets lookups be chained, so value(value(x, ...),
        // ...) yields null instead of throwing when an earlier link is absent.
        if (target == null) return NOT_FOUND;
        // 1) métodos: getX() / isX()
        for (String name : names) {
            // Names are tried in the order given, and for each name the runtime class and then
            // every superclass below Object is searched. The method pass runs for all names before
            // any field is read, so with "getBattleId", "battleId" a field called battleId is read
            // only when no zero-argument method with either name can be invoked.
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    // Only zero-argument methods qualify; an overload that takes parameters is
                    // skipped rather than invoked.
                    if (!m.getName().equals(name) || m.getParameterCount() != 0) continue;
                    try {
                        m.setAccessible(true);
                        // If the invocation throws, the loop keeps looking through further
                        // methods, classes and names, so a failing getter can fall through to a
                        // field of the same name.
                        return new Probe(true, m.invoke(target));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // 2) campos privados directos
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!f.getName().equals(name)) continue;
                    try {
                        f.setAccessible(true);
                        // A failing field read also moves on to the next candidate instead of
                        // ending the search.
                        return new Probe(true, f.get(target));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return NOT_FOUND;
    }

    /**
     * Returns only the value, which is null both when nothing matches and when the member itself
     * returned null.
     */
    public static Object value(Object target, String... names) {
        return probe(target, names).value();
    }

    /**
     * Any failure to load the class, not only its absence, yields null, and every caller treats
     * null as an absent class.
     */
    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * El patron habitual en objetos Kotlin: el campo estático INSTANCE.
     */
    private static Object kotlinObject(String className) {
        Class<?> c = findClass(className);
        if (c == null) return null;

        try {
            // getField finds only a public INSTANCE field, inherited ones included; it is read
            // with a null receiver because it is static, and any failure returns null.
            Field f = c.getField("INSTANCE");
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ---------- localizar Pokemon ----------

    public static final String POKEMON_ENTITY_CLASS = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity";

    public static boolean isPokemon(class_1297 entity) {
        if (entity == null) return false;
        // por nombre, sin depender de la clase cargada
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            // The walk goes up to and including Object, so a subclass of the named class also
            // counts as a match.
            if (c.getName().equals(POKEMON_ENTITY_CLASS)) return true;
        }
        return false;
    }

    /**
     * La entidad Pokemon a la que mira (rayo de vista con margen) o, si no, la más cercana.
     */
    public static class_1297 target(class_3222 player, double radius) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        class_238 box = player.method_5829().method_1014(radius);

        // Candidates are filtered by isPokemon inside the query, so both loops below see only
        // matching entities; an empty list makes target return null.
        List<class_1297> candidates = player.method_37908().method_8333(player, box, PokemonDebug::isPokemon);
        class_1297 best = null;
        double bestScore = -Double.MAX_VALUE;

        for (class_1297 e : candidates) {
            // toEntity points from eye to a point taken from the candidate's box, and its length
            // is the distance used in the score.
            class_243 toEntity = e.method_5829().method_1005().method_1020(eye);
            double dist = toEntity.method_1033();
            // A candidate within 0.0001 of eye is returned at once, since no direction can be
            // derived from a vector that short.
            if (dist < 0.0001) return e;
            double dot = toEntity.method_1029().method_1026(look);
            if (dot < 0.3) continue;                     // ~72° de cono
            // With radius 8 the distance penalty is dist/80, so an entity at dot 0.9 and distance
            // 4 scores 0.85 and beats one at dot 0.95 and distance 12, which scores 0.80; the
            // strict comparison keeps the earlier candidate on ties.
            double score = dot - dist / (radius * 10.0); // preferir el más mirado y más cercano
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        // When every candidate fell below the 0.3 threshold, best is still null and the code falls
        // back to the smallest method_5858 value; the strict comparison keeps the first of equally
        // near entities.
        if (best != null) return best;

        // ninguno delante: el más cercano
        double bestDist = Double.MAX_VALUE;
        for (class_1297 e : candidates) {
            double d = e.method_5858(player);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    public static List<class_1297> nearby(class_3222 player, double radius) {
        class_238 box = player.method_5829().method_1014(radius);
        // The query result is copied into a new ArrayList, so callers receive a list they can
        // modify.
        return new ArrayList<>(player.method_37908().method_8333(player, box, PokemonDebug::isPokemon));
    }

    // ---------- datos del Pokemon ----------

    /**
     * PokemonEntity.getPokemon()
     */
    public static Object pokemonOf(class_1297 pokemonEntity) {
        // A getPokemon() method is tried first and then a field named pokemon; the result is null
        // when neither is found or when the lookup returned null.
        return value(pokemonEntity, "getPokemon", "pokemon");
    }

    public static String speciesOf(class_1297 e) {
        // Each step feeds the previous result into value, which returns null for a null target, so
        // a missing link anywhere in the chain ends in "?".
        Object pokemon = pokemonOf(e);
        Object species = value(pokemon, "getSpecies", "species");
        Object name = value(species, "getName", "name");
        return name == null ? "?" : String.valueOf(name);
    }

    public static String aspectsOf(class_1297 e) {
        // Aspects are read from the entity first and from its inner object only when that gives
        // null; a Collection is joined with commas, and any other non-null value is printed
        // through its string form.
        Object aspects = value(e, "getAspects", "aspects");
        if (aspects == null) aspects = value(pokemonOf(e), "getAspects", "aspects");
        if (aspects instanceof Collection<?> col) {
            return col.isEmpty() ? "§8ninguno" : "§f" + String.join(", ", col.stream()
                    .map(String::valueOf).toList());
        }
        return aspects == null ? "§8ninguno" : "§f" + aspects;
    }

    public static boolean hasAspect(class_1297 e, String aspect) {
        Object aspects = value(e, "getAspects", "aspects");
        if (aspects == null) aspects = value(pokemonOf(e), "getAspects", "aspects");
        // Anything other than a Collection, null included, means no aspect. Matching is a
        // case-insensitive substring test, so "alpha" also matches any aspect whose text merely
        // contains it.
        if (!(aspects instanceof Collection<?> col)) return false;
        for (Object o : col) {
            if (String.valueOf(o).toLowerCase(Locale.ROOT).contains(aspect.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    // ---------- el estado que bloquea la batalla ----------

    private static final String COBBLEMON_CLASS = "com.cobblemon.mod.common.Cobblemon";
    private static final String BATTLE_REGISTRY_CLASS = "com.cobblemon.mod.common.battles.BattleRegistry";

    /**
     * La batalla donde participa el jugador, vía BattleRegistry.
     */
    public static Object battleOf(class_3222 player) {
        // The registry is read from its static INSTANCE field; without that class or field, the
        // player is treated as not being in a battle.
        Object registry = kotlinObject(BATTLE_REGISTRY_CLASS);
        if (registry == null) return null;

        for (Method m : registry.getClass().getMethods()) {
            String n = m.getName().toLowerCase(Locale.ROOT);
            // Any public one-argument method whose lower-cased name starts with this prefix is a
            // candidate, so variants for different argument types are all tried.
            if (!n.startsWith("getbattlebyparticipating") || m.getParameterCount() != 1) continue;

            Class<?> param = m.getParameterTypes()[0];
            Object arg;
            // The player is passed when the parameter type accepts the player's class, and its
            // method_5667 result when the parameter is UUID; any other parameter type is skipped.
            if (param.isAssignableFrom(class_3222.class)) arg = player;
            else if (param == UUID.class) arg = player.method_5667();
            else continue;

            try {
                m.setAccessible(true);
                // The first candidate that returns a non-null battle wins; null results and thrown
                // exceptions just move on to the next method.
                Object battle = m.invoke(registry, arg);
                if (battle != null) return battle;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * La party del jugador: Cobblemon.getStorage().getParty(player)
     */
    public static Object partyOf(class_3222 player) {
        // The chain runs from the static INSTANCE to its storage getter or field, then to a
        // getParty overload that takes the player; a null anywhere returns null, which blockers
        // reports as an unreadable party.
        Object cobblemon = kotlinObject(COBBLEMON_CLASS);
        Object storage = value(cobblemon, "getStorage", "storage");
        if (storage == null) return null;

        for (Method m : storage.getClass().getMethods()) {
            if (!m.getName().equals("getParty") || m.getParameterCount() != 1) continue;
            // Only a getParty whose single parameter accepts the player's class is invoked, and
            // the first call that does not throw returns its result, which may itself be null.
            if (!m.getParameterTypes()[0].isAssignableFrom(class_3222.class)) continue;
            try {
                m.setAccessible(true);
                return m.invoke(storage, player);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Motivos legibles por los que la batalla con este Pokemon no arrancaría.
     */
    public static List<String> blockers(class_3222 player, class_1297 entity) {
        // Checks run in a fixed order (player battle, entity battle state, owner and health, then
        // party), and messages appear in that order. An empty list means no blocker was detected,
        // not that a battle will start.
        List<String> reasons = new ArrayList<>();

        // 0) el jugador ya tiene una batalla registrada
        Object battle = battleOf(player);
        if (battle != null) {
            reasons.add("§cEL JUGADOR YA ESTA EN UNA BATALLA §7(" + value(battle, "getBattleId", "battleId")
                    + ") §f-> Cobblemon rechaza iniciar otra. Usa §e/pokedebug unstuck");
        }

        // 1) el estado del Pokemon
        Probe battleId = probe(entity, "getBattleId", "battleId");
        // A missing member and a null value both count as empty and add nothing; any other found
        // value adds a message.
        if (!battleId.isEmpty()) {
            reasons.add("§cEL POKEMON YA ESTA EN BATALLA §7(battleId=" + battleId.show() + "§7)");
        }
        Probe busy = probe(entity, "getBusyLocks", "busyLocks");
        if (!busy.isEmpty()) {
            reasons.add("§cEL POKEMON ESTA OCUPADO §7(busyLocks=" + busy.show() + "§7)");
        }
        if (probe(entity, "isBattleClone", "getBattleClone", "battleClone").isTrue()) {
            reasons.add("§cES UN CLON DE BATALLA §7(entidad decorativa, no se puede pelear)");
        }

        Object pokemon = pokemonOf(entity);

        // Owner names are tried in order, and any found non-empty value, whatever its type, marks
        // the entity as owned.
        Probe owner = probe(pokemon, "getOwnerUUID", "getOwnerUuid", "getOwnerPlayer", "getOwner");
        if (!owner.isEmpty()) {
            reasons.add("§cTIENE DUENO §7(" + owner.show() + "§7) -> no es salvaje");
        }
        if (probe(pokemon, "isFainted", "getFainted").isTrue()) {
            reasons.add("§cESTA DEBILITADO");
        }
        Probe health = probe(pokemon, "getCurrentHealth", "getHealth");
        // Only a found Number at or below zero counts, compared after intValue truncation, so a
        // health of 0.5 becomes 0 and is flagged.
        if (health.found() && health.value() instanceof Number n && n.intValue() <= 0) {
            reasons.add("§cVIDA EN 0");
        }

        // 2) la party del jugador
        Object party = partyOf(player);
        // A null party adds a warning, while a non-null party that is not Iterable adds nothing at
        // all.
        if (party == null) {
            reasons.add("§eNo se pudo leer tu party §7(puede ser normal si la API cambio)");
        } else if (party instanceof Iterable<?> it) {
            int total = 0;
            int usable = 0;
            // Null slots are skipped, and a member counts as usable unless its fainted probe is
            // true, so an unknown state counts as usable. Slots [fainted A, null, B] give total 2
            // and usable 1, which adds no message.
            for (Object p : it) {
                if (p == null) continue;
                total++;
                if (!probe(p, "isFainted", "getFainted").isTrue()) usable++;
            }
            if (total == 0) {
                reasons.add("§cNO TIENES POKEMON EN LA PARTY");
            } else if (usable == 0) {
                reasons.add("§cTODOS TUS POKEMON ESTAN DEBILITADOS");
            }
        }

        return reasons;
    }

    /**
     * Volcado completo de la entidad, del Pokemon, de los flags de bloqueo y del estado del jugador.
     */
    public static String report(class_3222 player, class_1297 entity) {
        Object pokemon = pokemonOf(entity);
        StringBuilder out = new StringBuilder();

        out.append("§e--- pokedebug: §f").append(speciesOf(entity)).append(" §e---");
        // The distance is the square root of method_5858, the same value target's fallback
        // compares, formatted with Locale.US to one decimal so it always uses a dot.
        out.append("\n§7Entidad: §f").append(class_1299.method_5890(entity.method_5864()))
           .append(" §8#").append(entity.method_5628())
           .append("\n§7UUID: §f").append(entity.method_5667())
           .append("\n§7Distancia: §f").append(String.format(Locale.US, "%.1f",
                   Math.sqrt(entity.method_5858(player)))).append(" §7bloques");

        // With no inner object the report ends here, so flags, player state and verdict are left
        // out.
        if (pokemon == null) {
            out.append("\n§c¡getPokemon() devolvio null! La entidad existe pero no tiene Pokemon dentro.");
            out.append("\n§cEso explica que no responda a nada: se creo a medias.");
            return out.toString();
        }

        Object form = value(pokemon, "getForm", "form");
        out.append("\n§7Forma: §f").append(value(form, "getName", "name"))
           .append("\n§7Aspectos: ").append(aspectsOf(entity))
           .append("\n§7Nivel: ").append(probe(pokemon, "getLevel", "level").show())
           .append("  §7Shiny: ").append(probe(pokemon, "getShiny", "isShiny", "shiny").show())
           .append("\n§7Vida: ").append(probe(pokemon, "getCurrentHealth", "getHealth").show())
           .append(" §7/ ").append(probe(pokemon, "getMaxHealth", "maxHealth").show())
           .append("\n§7Dueno: ").append(probe(pokemon, "getOwnerUUID", "getOwnerUuid", "getOwner").show());

        // These are raw probes of the entity, so each line shows not found, null or the value
        // exactly as show() renders it.
        out.append("\n§e-- flags que bloquean la interaccion --");
        out.append("\n§7battleId: ").append(probe(entity, "getBattleId", "battleId").show());
        out.append("\n§7busyLocks: ").append(probe(entity, "getBusyLocks", "busyLocks").show());
        out.append("\n§7battleClone: ").append(probe(entity, "isBattleClone", "getBattleClone").show());
        out.append("\n§7uncatchable: ").append(probe(entity, "isUncatchable", "getUncatchable").show());
        out.append("\n§7tethering: ").append(probe(entity, "getTethering", "tethering").show());
        out.append("\n§7beamMode: ").append(probe(entity, "getBeamMode", "beamMode").show());
        out.append("\n§7vivo: §f").append(entity.method_5805())
           .append(" §7removed: §f").append(entity.method_31481());

        out.append("\n§e-- tu estado --");
        // battleOf and partyOf are evaluated here and again inside blockers below, so the verdict
        // comes from a second, separate read.
        Object battle = battleOf(player);
        out.append("\n§7Tu batalla activa: ")
           .append(battle == null ? "§aninguna" : "§c" + value(battle, "getBattleId", "battleId"));
        Object party = partyOf(player);
        // This uses the same counting rule as blockers: null slots are skipped and an unknown
        // fainted state counts as usable.
        if (party instanceof Iterable<?> it) {
            int total = 0;
            int usable = 0;
            for (Object p : it) {
                if (p == null) continue;
                total++;
                if (!probe(p, "isFainted", "getFainted").isTrue()) usable++;
            }
            out.append("\n§7Party: §f").append(total).append(" §7pokemon, §f").append(usable).append(" §7aptos");
        } else {
            out.append("\n§7Party: §8no legible");
        }

        List<String> reasons = blockers(player, entity);
        out.append("\n§e-- veredicto --");
        if (reasons.isEmpty()) {
            out.append("\n§aNingun bloqueo visible. Si aun asi no entra en batalla, el fallo esta")
               .append("\n§adentro de Cobblemon: activa §e/pokedebug watch §ay mira la consola al hacer click.");
        } else {
            for (String r : reasons) out.append("\n  ").append(r);
        }
        return out.toString();
    }

    /**
     * Línea breve para la lista de pokedebug.
     */
    public static String line(class_3222 player, class_1297 e) {
        List<String> reasons = blockers(player, e);
        // Three reasons give "[3 bloqueo(s)]", and none gives "[ok]".
        String flag = reasons.isEmpty() ? "§a[ok]" : "§c[" + reasons.size() + " bloqueo(s)]";
        // The alpha tag comes from hasAspect's substring match, so any aspect containing "alpha"
        // in any case sets it.
        return flag + " §f" + speciesOf(e)
                + " §8#" + e.method_5628()
                + " §7a §f" + String.format(Locale.US, "%.1f", Math.sqrt(e.method_5858(player))) + "m"
                + (hasAspect(e, "alpha") ? " §6[ALPHA]" : "");
    }

    // ---------- NBT y firmas de API ----------

    public static String nbt(class_1297 e) {
        try {
            // The method writes into a fresh, empty compound and returns its string form; any
            // Throwable is turned into text instead of propagating.
            class_2487 tag = new class_2487();
            e.method_5647(tag);
            return tag.toString();
        } catch (Throwable t) {
            return "error leyendo NBT: " + t;
        }
    }

    /**
     * Firmas de métodos públicos de una clase cuyo nombre contenga la pista, con parámetros y tipos exactos.
     */
    public static String api(String className, String filter) {
        Class<?> c = findClass(className);
        if (c == null) return "§cNo existe la clase §f" + className;

        // A null filter becomes an empty needle, which every name contains, so all public methods
        // are listed.
        String needle = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (Method m : c.getMethods()) {
            // getMethods also returns inherited public methods; those declared by Object itself
            // are left out, and other inherited ones stay.
            if (m.getDeclaringClass() == Object.class) continue;
            if (!m.getName().toLowerCase(Locale.ROOT).contains(needle)) continue;

            StringBuilder sig = new StringBuilder();
            if (Modifier.isStatic(m.getModifiers())) sig.append("static ");
            sig.append(m.getName()).append("(");
            Class<?>[] params = m.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) sig.append(", ");
                // Simple names drop packages, so two overloads whose parameter types share simple
                // names print identically.
                sig.append(params[i].getSimpleName());
            }
            sig.append(") -> ").append(m.getReturnType().getSimpleName());
            found.add(sig.toString());
        }
        // The sort compares whole signatures, so static methods group together under "static ":
        // "static foo(UUID) -> Object" sorts after "getParty(...)" and before "update(...)".
        found.sort(String::compareTo);

        if (found.isEmpty()) {
            return "§7Sin coincidencias para §f" + filter + " §7en §f" + c.getSimpleName();
        }
        StringBuilder out = new StringBuilder("§e" + c.getSimpleName()
                + " §7(" + found.size() + " metodos)");
        for (String s : found) out.append("\n  §f").append(s);
        return out.toString();
    }

    // ---------- salida de emergencia ----------

    /**
     * Intenta cerrar la batalla en la que está el jugador y limpiar los busyLocks del Pokemon apuntado,
     * por reflexión. Devuelve un log paso a paso.
     */
    public static String unstuck(class_3222 player, class_1297 entity) {
        // The header uses the name from the player's method_7334 result, and the log then grows by
        // one line per step.
        StringBuilder out = new StringBuilder("§e--- unstuck: §f" + player.method_7334().getName() + " §e---");

        Object battle = battleOf(player);
        if (battle == null) {
            out.append("\n§7El jugador no esta en ninguna batalla registrada.");
        } else {
            boolean closed = false;
            // 1) método directo sobre la batalla
            try {
                // Only a public no-argument end() is tried; a missing method and an exception
                // inside end() both leave closed false and fall through to the registry.
                Method end = battle.getClass().getMethod("end");
                end.setAccessible(true);
                end.invoke(battle);
                closed = true;
                out.append("\n§aBatalla cerrada con end().");
            } catch (Throwable ignored) {
            }

            // 2) a través del registro
            if (!closed) {
                Object registry = kotlinObject(BATTLE_REGISTRY_CLASS);
                if (registry != null) {
                    for (Method m : registry.getClass().getMethods()) {
                        // Candidates are registry methods whose lower-cased name contains
                        // "closebattle" and whose single parameter accepts this battle object; the
                        // loop stops after the first call that does not throw.
                        if (!m.getName().toLowerCase(Locale.ROOT).contains("closebattle")) continue;
                        if (m.getParameterCount() != 1) continue;
                        if (!m.getParameterTypes()[0].isInstance(battle)) continue;
                        try {
                            m.setAccessible(true);
                            m.invoke(registry, battle);
                            closed = true;
                            out.append("\n§aBatalla cerrada con BattleRegistry.").append(m.getName()).append("().");
                            break;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // This is reached when neither route succeeded, including when the registry itself
            // could not be loaded.
            if (!closed) {
                out.append("\n§cNo se pudo cerrar la batalla por reflexion. Mira §e/pokedebug api battle");
            }
        }

        // limpiar los busyLocks del Pokemon si tiene alguno
        if (entity != null) {
            // Lock cleanup runs whether or not a battle was found or closed, and only when the
            // probe gives a non-empty Collection.
            Probe busy = probe(entity, "getBusyLocks", "busyLocks");
            if (busy.found() && busy.value() instanceof Collection<?> col && !col.isEmpty()) {
                try {
                    // This clears, in place, the collection the probe returned; an unmodifiable
                    // one throws, and the error is logged instead of aborting.
                    col.clear();
                    out.append("\n§aLimpiados los busyLocks del Pokemon.");
                } catch (Throwable t) {
                    out.append("\n§cNo se pudieron limpiar los busyLocks: ").append(t);
                }
            }
            // The entity is probed again after cleanup so the log shows both values as they read
            // now; battleId is reported but never changed here.
            out.append("\n§7Estado del Pokemon tras limpiar: battleId=")
               .append(probe(entity, "getBattleId", "battleId").show())
               .append("§7, busyLocks=")
               .append(probe(entity, "getBusyLocks", "busyLocks").show());
        }
        return out.toString();
    }
}
