package com.ralverix.townextend.client.xmasbattle.battle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_6025;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cobblemon isn't a compile-time dependency, so anything that touches a Pokémon is routed through
 * here and looked up reflectively against whatever Cobblemon build is actually loaded.
 *
 * <p>Everything degrades the same way: if a piece isn't there — Cobblemon isn't installed, or it
 * changed shape — that piece is skipped and the rest carries on.
 */
@Environment(EnvType.CLIENT)
public final class Cobble {

    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    private static final String POKEMON_ENTITY = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity";
    private static final String PROPS = "com.cobblemon.mod.common.api.pokemon.PokemonProperties";
    private static final String ANIM_PACKET = "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket";
    private static final String NETWORK = "com.cobblemon.mod.common.CobblemonNetwork";
    private static final String BEHAVIOUR_FLAG = "com.cobblemon.mod.common.entity.pokemon.PokemonBehaviourFlag";
    private static final String POSE_TYPE = "com.cobblemon.mod.common.entity.PoseType";
    private static final String MOLANG_PACKET = "com.cobblemon.mod.common.net.messages.client.effect.RunPosableMoLangPacket";

    private static Class<?> pokemonClass;
    private static boolean looked;

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();
    /** Logged once per thing, so a broken piece doesn't write the same line every frame. */
    private static final Set<String> WARNED = new HashSet<>();

    private Cobble() {
    }

    /**
     * WARNED is a plain HashSet, unlike the concurrent caches, so every access is synchronized on
     * it.
     */
    private static void warnOnce(String what, Throwable t) {
        synchronized (WARNED) {
            if (WARNED.add(what)) {
                // A null throwable means the thing was simply not found.
                LOG.warn("[CustomCobbleBattle] Cobblemon: {} failed ({}); that part is skipped",
                        what, t == null ? "not found" : t.toString());
            }
        }
    }

    /** Is Cobblemon loaded at all. */
    public static boolean present() {
        // Relies on isPokemon's side effect: that call performs the one-time class lookup even
        // with a null entity.
        isPokemon(null);
        return pokemonClass != null;
    }

    /** Reflective instanceof: is this entity a Cobblemon Pokémon. */
    public static boolean isPokemon(@Nullable class_1297 e) {
        // The lookup runs once. A failed Class.forName is never retried, so present() stays false
        // until restart.
        if (!looked) {
            looked = true;
            try {
                pokemonClass = Class.forName(POKEMON_ENTITY);
            } catch (Throwable t) {
                pokemonClass = null;
                LOG.warn("[CustomCobbleBattle] Cobblemon isn't loaded: only Pokémon can be controlled, so nothing will work");
            }
        }
        return e != null && pokemonClass != null && pokemonClass.isInstance(e);
    }

    /** Find a public method by name and arity and cache it. */
    @Nullable
    private static Method find(Class<?> c, String name, int params) {
        // Key is runtime class, name and arity, e.g. "…PokemonEntity#getPokemon/0". Overloads with
        // equal arity collide, and whichever getMethods lists first is kept.
        String key = c.getName() + "#" + name + "/" + params;
        Method m = METHODS.get(key);
        if (m != null) return m;
        // Misses are cached too, so an absent method isn't searched for again through getMethods
        // on every frame.
        if (MISSING.contains(key)) return null;
        for (Method candidate : c.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == params) {
                // Lets invoke succeed when the public method is declared on a class that itself
                // isn't public.
                candidate.setAccessible(true);
                METHODS.put(key, candidate);
                return candidate;
            }
        }
        MISSING.add(key);
        return null;
    }

    /** Invoke a method reflectively on {@code target}, returning null if it isn't resolvable. */
    @Nullable
    public static Object call(@Nullable Object target, String name, Object... args) {
        // Returning null on a null target lets chains like call(call(x, "a"), "b") stop quietly at
        // the first missing link.
        if (target == null) return null;
        try {
            // Matching is by arity only, so argument types are never checked. A mismatched
            // argument makes invoke throw, which ends up as null here.
            Method m = find(target.getClass(), name, args.length);
            if (m == null) return null;
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    private static int intOf(@Nullable Object o, int def) {
        return o instanceof Number n ? n.intValue() : def;
    }

    private static double dblOf(@Nullable Object o, double def) {
        return o instanceof Number n ? n.doubleValue() : def;
    }

    /** The underlying Cobblemon Pokemon pojo (entity.getPokemon()), or null. */
    @Nullable
    public static Object pokemon(@Nullable class_1297 e) {
        return isPokemon(e) ? call(e, "getPokemon") : null;
    }

    public static int level(class_1297 e) {
        // Defaults to 50 when unreadable. A read of 0 or below is raised to 1.
        return Math.max(1, intOf(call(pokemon(e), "getLevel"), 50));
    }

    public static String species(class_1297 e) {
        Object sp = call(pokemon(e), "getSpecies");
        Object name = call(sp, "getName");
        // An unreadable species gives "". Otherwise, e.g. "Ho-Oh" becomes "hooh".
        String s = name == null ? "" : name.toString();
        // lower-case, keeping only letters and digits
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static String displayName(class_1297 e) {
        try {
            return e.method_5476().getString();
        } catch (Throwable t) {
            return "Pokémon";
        }
    }

    /** The player this Pokémon belongs to, or null if wild/unknown. */
    @Nullable
    public static UUID owner(class_1297 e) {
        if (!isPokemon(e)) return null;
        // The mount's owner is preferred. The Pokémon object's owner UUID is used only when that
        // is null.
        if (e instanceof class_6025 mount && mount.method_6139() != null) {
            return mount.method_6139();
        }
        return call(pokemon(e), "getOwnerUUID") instanceof UUID uuid ? uuid : null;
    }

    /** Currently in a Cobblemon battle. */
    public static boolean battling(class_1297 e) {
        return call(e, "isBattling") instanceof Boolean b && b;
    }

    /**
     * Live computed stats {hp, atk, def, spa, spd, spe}, with level-based guesses for any
     * accessor that can't be read.
     */
    public static int[] stats(class_1297 e) {
        Object p = pokemon(e);
        int lvl = level(e);
        // Example at level 50: each non-HP stat guesses 105, and HP guesses 10 + 100 + 60 = 170.
        int guess = 5 + lvl * 2;
        return new int[]{
                intOf(call(p, "getHp"), 10 + lvl * 2 + 60),
                intOf(call(p, "getAttack"), guess),
                intOf(call(p, "getDefence"), guess),
                intOf(call(p, "getSpecialAttack"), guess),
                intOf(call(p, "getSpecialDefence"), guess),
                intOf(call(p, "getSpeed"), guess)
        };
    }

    /** Current HP, read live, or -1 when nothing can be read. */
    public static int hp(class_1297 e) {
        Object v = call(pokemon(e), "getCurrentHealth");
        return v instanceof Number n ? n.intValue() : -1;
    }

    /** Maximum HP, or -1 when Cobblemon can't be read off. */
    public static int maxHp(class_1297 e) {
        Object p = pokemon(e);

        Object v = call(p, "getMaxHealth");
        // A zero or negative maximum counts as unusable and falls through to getHp.
        if (v instanceof Number n && n.intValue() > 0) return n.intValue();

        // Fall back to getHp when getMaxHealth gives nothing usable.
        v = call(p, "getHp");
        return v instanceof Number hp && hp.intValue() > 0 ? hp.intValue() : -1;
    }

    /** Write HP to the real Pokémon, clamped at 0. False when it can't be written. */
    public static boolean setHp(class_1297 e, int hp) {
        Object p = pokemon(e);
        if (p == null) return false;
        try {
            Method m = find(p.getClass(), "setCurrentHealth", 1);
            if (m == null) {
                warnOnce("setCurrentHealth", null);
                return false;
            }
            // Example: -5 is written as 0.
            m.invoke(p, Math.max(0, hp));
            return true;
        } catch (Throwable t) {
            warnOnce("setCurrentHealth", t);
            return false;
        }
    }

    /** Lower-case element/type names, first is primary. */
    public static List<String> types(class_1297 e) {
        List<String> out = new ArrayList<>(2);
        Object p = pokemon(e);
        for (String getter : new String[]{"getPrimaryType", "getSecondaryType"}) {
            Object t = call(p, getter);
            Object n = call(t, "getName");
            // A missing secondary type is just skipped, so the list may hold one name or none.
            if (n != null) out.add(n.toString().toLowerCase(Locale.ROOT));
        }
        // getTypes is tried only when neither single getter gave a name, which avoids listing a
        // type twice.
        if (out.isEmpty()) {
            Object it = call(p, "getTypes");
            if (it instanceof Iterable<?> list) {
                for (Object t : list) {
                    Object n = call(t, "getName");
                    if (n != null) out.add(n.toString().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /** Move as shown in the battle UI. {@code name} is the localised display name. */
    @Environment(EnvType.CLIENT)
    public record MoveInfo(String id, String name, String type, int category, int power) {
    }

    /** Up to four moves the Pokémon knows; empty list if reflection finds nothing. */
    public static List<MoveInfo> moves(class_1297 e) {
        List<MoveInfo> out = new ArrayList<>();
        Object set = call(pokemon(e), "getMoveSet");
        Object list = call(set, "getMoves");
        if (!(list instanceof Iterable<?> it)) return out;
        for (Object mv : it) {
            if (mv == null) continue;
            Object id = call(mv, "getName");
            Object tpl = call(mv, "getTemplate");
            Object disp = call(mv, "getDisplayName");
            if (disp == null) disp = call(tpl, "getDisplayName");
            String name = disp instanceof class_2561 c ? c.getString() : String.valueOf(id);
            Object type = call(call(tpl, "getElementalType"), "getName");
            Object cat = call(call(tpl, "getDamageCategory"), "getName");
            // Encoding: "physical" is 0, "status" is 2, and any other name, or an unreadable one,
            // is 1.
            int category = cat == null ? 1 : switch (cat.toString().toLowerCase(Locale.ROOT)) {
                case "physical" -> 0;
                case "status" -> 2;
                default -> 1;
            };
            // Defaults to 50. Math.round rounds half up, e.g. 40.5 becomes 41.
            int power = (int) Math.round(dblOf(call(tpl, "getPower"), 50));
            // Moves without an id are skipped and don't count toward the limit of four.
            if (id != null) {
                out.add(new MoveInfo(id.toString().toLowerCase(Locale.ROOT), name,
                        type == null ? "normal" : type.toString().toLowerCase(Locale.ROOT),
                        category, power));
            }
            // The check runs after adding, so the list never exceeds four.
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** Read one MoveTemplate into a MoveInfo, or null when it has no name. */
    @Nullable
    private static MoveInfo infoOf(@Nullable Object tpl) {
        Object id = call(tpl, "getName");
        if (id == null) return null;
        Object disp = call(tpl, "getDisplayName");
        String name = disp instanceof class_2561 c ? c.getString() : String.valueOf(id);
        Object type = call(call(tpl, "getElementalType"), "getName");
        Object cat = call(call(tpl, "getDamageCategory"), "getName");
        int category = cat == null ? 1 : switch (cat.toString().toLowerCase(Locale.ROOT)) {
            case "physical" -> 0;
            case "status" -> 2;
            default -> 1;
        };
        int power = (int) Math.round(dblOf(call(tpl, "getPower"), 50));
        return new MoveInfo(id.toString().toLowerCase(Locale.ROOT), name,
                type == null ? "normal" : type.toString().toLowerCase(Locale.ROOT), category, power);
    }

    /**
     * Every move this Pokémon could use: the equipped ones, plus its benched moves, plus its
     * level-up learnset up to its level. Deduped by id; equipped order first.
     */
    public static List<MoveInfo> knownMoves(class_1297 e) {
        // The equipped ids seed `seen`, so benched and learnset entries with the same id are
        // dropped. seen.add returns false for a repeat.
        List<MoveInfo> out = new ArrayList<>(moves(e)); // equipped first
        Set<String> seen = new HashSet<>();
        for (MoveInfo m : out) seen.add(m.id());
        Object p = pokemon(e);
        if (p == null) return out;

        // Moves known but not currently slotted
        try {
            Object benched = call(p, "getBenchedMoves");
            if (benched instanceof Iterable<?> it) {
                for (Object b : it) {
                    MoveInfo mi = infoOf(call(b, "getMoveTemplate"));
                    if (mi != null && seen.add(mi.id())) out.add(mi);
                }
            }
        } catch (Throwable ignored) {
        }
        // Level-up learnset up to the current level (getForm().getMoves().getLevelUpMovesUpTo)
        try {
            // This has its own try, separate from the bench, so a failure while iterating one
            // source still lets the other add its moves.
            Object learnset = call(call(p, "getForm"), "getMoves");
            // The level is passed boxed. Since lookup is by arity alone, a mismatched parameter
            // type just yields null.
            Object upTo = call(learnset, "getLevelUpMovesUpTo", level(e));
            if (upTo instanceof Iterable<?> it) {
                for (Object tpl : it) {
                    MoveInfo mi = infoOf(tpl);
                    if (mi != null && seen.add(mi.id())) out.add(mi);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Whether the Pokémon's behaviour says it can fly at all. */
    public static boolean canFly(class_1297 e) {
        // Any missing link in the chain yields null, which reads as false.
        return call(call(call(call(e, "getBehaviour"), "getMoving"), "getFly"), "getCanFly")
                instanceof Boolean b && b;
    }

    public static boolean breathesUnderwater(class_1297 e) {
        return call(call(call(call(e, "getBehaviour"), "getMoving"), "getSwim"), "getCanBreatheUnderwater")
                instanceof Boolean b && b;
    }

    /** Set or clear the Pokémon's FLYING behaviour flag. */
    public static void setFlying(class_1297 e, boolean on) {
        if (!isPokemon(e)) return;
        try {
            Class<?> flag = Class.forName(BEHAVIOUR_FLAG);
            // The raw Enum cast is unchecked. If FLYING doesn't exist, valueOf throws, and that is
            // ignored without a warning.
            Object fly = Enum.valueOf((Class<Enum>) flag, "FLYING");
            Method m = e.getClass().getMethod("setBehaviourFlag", flag, boolean.class);
            m.invoke(e, fly, on);
        } catch (Throwable ignored) {
        }
    }

    /** Have the Pokémon cry. */
    public static void cry(class_1297 e) {
        if (isPokemon(e)) call(e, "cry");
    }

    /** Return a Pokémon to its ball. True when a recall method was found. */
    public static boolean recall(class_1297 e) {
        Object p = pokemon(e);
        if (p == null) return false;
        Object r = call(p, "recall");
        // A void recall also returns null from invoke, so a null result alone can't tell success
        // from absence; finding the method counts as success.
        return r != null || find(p.getClass(), "recall", 0) != null;
    }

    /** Whether the Pokémon has a (world, position) overload of sendOut. */
    public static boolean canSendOut(@Nullable Object pokemon) {
        return pokemon != null && sendOutMethod(pokemon) != null;
    }

    /** The sendOut with a world and a position leading, or null. */
    @Nullable
    private static Method sendOutMethod(Object pokemon) {
        for (var m : pokemon.getClass().getMethods()) {
            if (!m.getName().equals("sendOut")) continue;
            Class<?>[] pt = m.getParameterTypes();
            if (pt.length < 2) continue;
            // The direction matters: the parameter type must accept the world and the position, so
            // a declared supertype also matches.
            if (pt[0].isAssignableFrom(net.minecraft.class_3218.class)
                    && pt[1].isAssignableFrom(net.minecraft.class_243.class)) return m;
        }
        return null;
    }

    /**
     * Send a Pokémon out at a position and return the entity. Arguments past the position are
     * null, except Kotlin Function1 ones, which get a no-op function.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static class_1297 sendOut(@Nullable Object pokemon, net.minecraft.class_3218 level, net.minecraft.class_243 pos) {
        if (pokemon == null) return null;
        try {
            Method m = sendOutMethod(pokemon);
            if (m == null) {
                warnOnce("Pokemon.sendOut", null);
                return null;
            }
            Class<?>[] pt = m.getParameterTypes();
            Object[] args = new Object[pt.length];
            args[0] = level;
            args[1] = pos;
            // Every parameter after the position gets null unless it is a Function1. A primitive
            // parameter there would make invoke throw, which ends in the warning below.
            for (int i = 2; i < pt.length; i++) {
                args[i] = pt[i].getName().equals("kotlin.jvm.functions.Function1") ? nothing(pt[i]) : null;
            }
            m.setAccessible(true);
            Object r = m.invoke(pokemon, args);
            return r instanceof class_1297 e ? e : null;
        } catch (Throwable t) {
            warnOnce("sending a Pokémon out", t);
            return null;
        }
    }

    /** A kotlin function that returns Unit and does nothing. */
    private static Object nothing(Class<?> function1) throws Exception {
        // Unit is loaded through the function's own class loader, so the instance comes from the
        // same Kotlin runtime as the interface.
        Object unit = Class.forName("kotlin.Unit", true, function1.getClassLoader()).getField("INSTANCE").get(null);
        return java.lang.reflect.Proxy.newProxyInstance(function1.getClassLoader(), new Class<?>[]{function1},
                (proxy, method, args) -> switch (method.getName()) {
                    case "invoke" -> unit;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> args != null && args.length == 1 && proxy == args[0];
                    case "toString" -> "ccb:nothing";
                    default -> null;
                });
    }

    /**
     * Play poser animation set(s) on a Pokémon entity and send them to the given players.
     * Silent no-op if Cobblemon's packet can't be found.
     */
    public static void anim(class_1297 e, Collection<net.minecraft.class_3222> viewers, String... names) {
        if (!isPokemon(e) || names.length == 0 || viewers.isEmpty()) return;
        try {
            Class<?> pc = Class.forName(ANIM_PACKET);
            java.lang.reflect.Constructor<?> ctor = null;
            for (var c : pc.getConstructors()) {
                Class<?>[] ps = c.getParameterTypes();
                // The constructor is matched by shape (int, Set, List) rather than by parameter
                // names.
                if (ps.length == 3 && ps[0] == int.class
                        && java.util.Set.class.isAssignableFrom(ps[1])
                        && List.class.isAssignableFrom(ps[2])) { ctor = c; break; }
            }
            if (ctor == null) {
                warnOnce("PlayPosableAnimationPacket constructor", null);
                return;
            }
            // The set keeps the names' order and drops repeats. A null name makes List.of throw,
            // which is caught and warned below.
            Object pkt = ctor.newInstance(
                    e.method_5628(),
                    new java.util.LinkedHashSet<>(java.util.List.of(names)),
                    List.of());
            // Prefer the packet's own sendToPlayers; fall back to CobblemonNetwork per player.
            Method toAll = find(pc, "sendToPlayers", 1);
            if (toAll != null) {
                toAll.invoke(pkt, viewers);
                return;
            }

            Class<?> networkClass = Class.forName(NETWORK);
            Object inst = networkClass.getField("INSTANCE").get(null);
            Method send = find(networkClass, "sendPacket", 2);
            if (send == null) {
                warnOnce("CobblemonNetwork.sendPacket", null);
                return;
            }
            for (net.minecraft.class_3222 p : viewers) {
                send.invoke(inst, p, pkt);
            }
        } catch (Throwable t) {
            warnOnce("poser animation", t);
        }
    }

    /**
     * -2 means not looked up yet and -1 means not found, so a failed lookup is cached like a found
     * one.
     */
    private static int poseId = -2;
    private static Object poseAccessor;
    private static boolean poseLooked;

    /**
     * The synced-data accessor behind Cobblemon's PoseType, looked up on first use and kept
     * (null if it can't be found).
     */
    @Nullable
    static Object poseAccessor() {
        // Only one attempt is ever made. A null result is kept and never retried.
        if (poseLooked) return poseAccessor;
        poseLooked = true;
        try {
            Object companion = Class.forName(POKEMON_ENTITY).getField("Companion").get(null);
            poseAccessor = call(companion, "getPOSE_TYPE");
            if (poseAccessor == null) warnOnce("PokemonEntity.POSE_TYPE", null);
        } catch (Throwable t) {
            warnOnce("PokemonEntity.POSE_TYPE", t);
        }
        return poseAccessor;
    }

    /** The PoseType synced-data tracker id, or -1 when it can't be found. */
    public static int poseDataId() {
        if (poseId != -2) return poseId;
        poseId = poseAccessor() instanceof net.minecraft.class_2940<?> t ? t.comp_2327() : -1;
        return poseId;
    }

    /**
     * Set the Pokémon's Cobblemon PoseType by name (SLEEP, FLY, HOVER, SIT, ...) and turn off
     * Cobblemon's pose recalculation. Silent no-op when it can't be resolved.
     */
    public static void setPose(class_1297 e, String pose) {
        if (!isPokemon(e)) return;
        final Object acc = poseAccessor();
        if (acc == null) return;
        try {
            // An unknown pose name makes valueOf throw. Since the warning key is fixed, only the
            // first failure of any kind is logged.
            Object value = Enum.valueOf((Class<Enum>) Class.forName(POSE_TYPE), pose);
            // Off first, so Cobblemon doesn't recalculate the pose over ours.
            call(e, "setEnablePoseTypeRecalculation", false);
            net.minecraft.class_2945 data = e.method_5841();
            @SuppressWarnings({"unchecked", "rawtypes"})
            net.minecraft.class_2940 tracker = (net.minecraft.class_2940) acc;
            // Writes only when the value differs, so an equal pose is never rewritten.
            if (!java.util.Objects.equals(data.method_12789(tracker), value)) {
                data.method_12778(tracker, value);
            }
        } catch (Throwable t) {
            warnOnce("setting the pose", t);
        }
    }

    /** Hand the pose back to Cobblemon. */
    public static void releasePose(class_1297 e) {
        if (isPokemon(e)) call(e, "setEnablePoseTypeRecalculation", true);
    }

    /** Advance the Pokémon's model age through its delegate so the poser animates. */
    public static void ageModel(class_1297 e) {
        if (!isPokemon(e)) return;
        Object d = call(e, "getDelegate");
        if (d != null) call(d, "incrementAge", e);
    }

    private static java.lang.reflect.Constructor<?> molangCtor;
    private static boolean molangLooked;

    /** Run MoLang expressions on this Pokémon's model for the listed players. */
    public static void molang(class_1297 e, Collection<net.minecraft.class_3222> viewers, String... expressions) {
        if (!isPokemon(e) || viewers.isEmpty() || expressions.length == 0) return;
        try {
            // The constructor search runs once. The loop has no break, so if several constructors
            // match, the last one listed is used.
            if (!molangLooked) {
                molangLooked = true;
                Class<?> pc = Class.forName(MOLANG_PACKET);
                for (var c : pc.getConstructors()) {
                    Class<?>[] ps = c.getParameterTypes();
                    if (ps.length == 2 && ps[0] == int.class && java.util.Set.class.isAssignableFrom(ps[1])) {
                        molangCtor = c;
                    }
                }
                if (molangCtor == null) warnOnce("RunPosableMoLangPacket constructor", null);
            }
            if (molangCtor == null) return;

            // A HashSet keeps neither the order of the expressions nor any duplicates.
            Object pkt = molangCtor.newInstance(e.method_5628(), new java.util.HashSet<>(java.util.List.of(expressions)));

            Method toAll = find(pkt.getClass(), "sendToPlayers", 1);
            // Unlike anim, there is no per-player network fallback here: without sendToPlayers
            // nothing is sent, and no warning is logged.
            if (toAll != null) toAll.invoke(pkt, viewers);
        } catch (Throwable t) {
            warnOnce("MoLang on the model", t);
        }
    }

    /** Whether {@link #clip} sends anything; off by default. */
    public static boolean CLIPS = false;

    /** Play an animation clip on a Pokémon entity for the players near it. */
    public static void clip(class_1297 e, String clip) {
        // The clip name is placed between single quotes in the MoLang text, so it must not contain
        // one. It only runs on a server world.
        if (!CLIPS || !isPokemon(e) || !(e.method_37908() instanceof net.minecraft.class_3218 world) || clip == null || clip.isEmpty()) return;
        molang(e, Net.near(world, e.method_19538()),
                "q.play_animation(q.bedrock_stateful('ccb', '" + clip + "'))");
    }

    /** Debug read of the Pokémon's PoseType enum name ("" if unreadable). */
    public static String poseName(class_1297 e) {
        final Object acc = poseAccessor();
        if (acc == null || !isPokemon(e)) return "";
        try {
            Object v = e.method_5841().method_12789((net.minecraft.class_2940) acc);
            return v instanceof Enum<?> en ? en.name() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Spawn a Cobblemon Pokémon from a {@code PokemonProperties.parse}-style string at a position. */
    @Nullable
    public static class_1297 spawn(net.minecraft.class_3218 level, String props, double x, double y, double z, float yaw) {
        try {
            Class<?> pc = Class.forName(PROPS);
            Object companion = pc.getField("Companion").get(null);
            Method parse = null;
            for (Method m : companion.getClass().getMethods()) {
                if (m.getName().equals("parse") && m.getParameterCount() == 3) { parse = m; break; }
            }
            if (parse == null) {
                warnOnce("PokemonProperties.parse", null);
                return null;
            }
            // The properties string is split into tokens on spaces, with key and value joined by
            // "=".
            Object p = parse.invoke(companion, props, " ", "=");
            Method create = null;
            for (Method m : pc.getMethods()) {
                // Picks the createEntity with the fewest parameters whose first parameter accepts
                // this world. All remaining arguments are passed null.
                if (m.getName().equals("createEntity") && m.getParameterCount() >= 1
                        && m.getParameterTypes()[0].isAssignableFrom(level.getClass())) {
                    if (create == null || m.getParameterCount() < create.getParameterCount()) create = m;
                }
            }
            if (create == null) {
                warnOnce("PokemonProperties.createEntity", null);
                return null;
            }
            Object[] args = new Object[create.getParameterCount()];
            args[0] = level;
            Object ent = create.invoke(p, args);
            if (ent instanceof class_1297 e) {
                // The position and yaw are set before the entity is added to the world. Pitch is
                // always 0.
                e.method_5808(x, y, z, yaw, 0);
                level.method_8649(e);
                return e;
            }
            return null;
        } catch (Throwable t) {
            warnOnce("spawning a Pokémon", t);
            return null;
        }
    }

    static boolean serverLevel(net.minecraft.class_1937 l) { return l instanceof net.minecraft.class_3218; }
}
