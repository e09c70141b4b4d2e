package com.ralverix.townextend.client.xmasbattle.arena;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.arena.ArenaPlan.Theme;
import com.ralverix.townextend.client.xmasbattle.battle.AiFighter;
import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.battle.Combat;
import com.ralverix.townextend.client.xmasbattle.battle.Combatant;
import com.ralverix.townextend.client.xmasbattle.battle.Fighter;
import com.ralverix.townextend.client.xmasbattle.battle.Net;
import com.ralverix.townextend.client.xmasbattle.battle.Session;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_5454;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arena duels.
 *
 * When a controlled Pokémon engages another Pokémon, both sides are taken to a themed platform in the arena dimension,
 * fight there with a crowd of Pokémon cheering on the stands, and are sent back where they came from when it ends.
 * Platforms are built in the background, a slice per tick, and reused.
 *
 * Whenever anything goes wrong, the feature switches off until the server restarts.
 */
@Environment(EnvType.CLIENT)
public final class Arenas {
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    /** The arena dimension. */
    public static final class_5321<class_1937> DIM = class_5321.method_29179(class_7924.field_41223,
            class_2960.method_60655("xmasbattle", "arena"));
    /** Entity tag for the arena crowd. */
    public static final String CROWD_TAG = "ccb_crowd";

    /** Lead in ticks before the sides are warped to the arena. */
    public static final int OPENING = 18;
    /** Intro length in ticks. */
    public static final int INTRO = 70;
    /** Outro length in ticks. */
    public static final int OUTRO = 80;

    /** Blocks placed per tick while laying a plan. */
    private static final int BUDGET = 9_000;
    /**
     * Duel phases in order: opening lead, fight in the arena, outro before everyone goes home.
     */
    private static final int OPEN = 0, FIGHT = 1, OUT = 2;

    /**
     * Set by off(). Only clear() resets it.
     */
    private static boolean broken;

    // ------------------------------------------------------------------------------------------------ state

    /** A platform in the arena: reusable by duels of the same theme while it isn't busy. */
    @Environment(EnvType.CLIENT)
    public static final class Slot {
        final Theme theme;
        final int index;
        public final int cx, cz;       // centre
        boolean busy;                  // a duel in progress has this platform
        boolean synced;                // the build has landed and is usable
        @Nullable ArenaPlan plan;      // the building whose job is in progress
        /**
         * Packed plan positions still to be placed, in order. Null once the build has finished.
         */
        long[] keys;
        int cursor;
        /**
         * The y layer being cleared next, or MIN_VALUE when no clearing is pending.
         */
        int clearY = Integer.MIN_VALUE;
        List<int[]> stands = List.of();
        /**
         * Keyed by packed block position: the states to put back when the duel ends.
         */
        final Map<Long, class_2680> wrecked = new HashMap<>();
        final List<class_1308> crowd = new ArrayList<>();
        final List<class_243> crowdHome = new ArrayList<>();
        /**
         * Tick at which the current cheer ends. 0 means no cheer.
         */
        long cheerUntil;

        Slot(Theme theme, int index) {
            this.theme = theme;
            this.index = index;
            // Platforms sit 400 blocks apart on a grid: x comes from the index and z from the
            // theme, so theme ordinal 2, index 3 is centred on (1200, 800). slotAt depends on this
            // layout.
            this.cx = index * ArenaPlan.CELL;
            this.cz = theme.ordinal() * ArenaPlan.CELL;
        }

        boolean ready() {
            return synced;
        }

        class_243 centre() {
            return new class_243(cx + 0.5, 65.0, cz + 0.5);
        }
    }

    /** Where a side goes back to, when the arena closes. */
    @Environment(EnvType.CLIENT)
    private record Back(class_5321<class_1937> dim, class_243 pos, float yaw) {
    }

    /** A duel in progress between two registered combatants. */
    @Environment(EnvType.CLIENT)
    private static final class Duel {
        UUID aId;                       // the player
        @Nullable UUID bId;             // the other player (null in a PvE duel)
        class_1308 aMob, bMob;          // the two fighting mons
        Slot slot;
        int state = OPEN;
        /**
         * All in BattleManager.now() ticks.
         */
        long since, warpAt, fightAt, endAt;
        Back aBack, bBack;
        boolean pvp;
    }

    /**
     * Keyed by "themeId:index".
     */
    private static final Map<String, Slot> SLOTS = new HashMap<>();
    private static final List<Duel> DUELS = new ArrayList<>();
    /** Mons in transit between worlds. */
    private static final Set<UUID> MOVING = new HashSet<>();

    /** Block cache for the state strings ("minecraft:dark_oak_stairs[facing=west,half=bottom]"). */
    private static final Map<String, class_2680> STATES = new HashMap<>();
    private static final Set<String> UNKNOWN = new HashSet<>();

    /** Per-player tick before which no new duel opens for that player. */
    private static final Map<UUID, Long> COOL = new HashMap<>();

    /** Players waiting to be warped to a platform. */
    private static final Map<UUID, Slot> VISITS = new HashMap<>();

    /** Blocks for the marker laid under a finished platform. */
    private static final class_2248[] MARKERS = {
            class_2246.field_10446, class_2246.field_10095, class_2246.field_10215, class_2246.field_10294,
            class_2246.field_10490, class_2246.field_10028, class_2246.field_10459, class_2246.field_10423
    };

    private Arenas() {
    }

    // ------------------------------------------------------------------------------------------------ queries

    public static boolean in(@Nullable class_1937 l) {
        return l != null && l.method_27983() == DIM;
    }

    /** Mon being moved between worlds by the arena. */
    public static boolean moving(UUID id) {
        // The isEmpty check skips the set lookup in the common case.
        return !MOVING.isEmpty() && MOVING.contains(id);
    }

    public static boolean dueling(@Nullable class_1297 e) {
        if (e == null || DUELS.isEmpty()) return false;
        for (Duel d : DUELS)
            if (d.aMob == e || d.bMob == e) return true;
        return false;
    }

    /** In a duel past its opening: the other mon. */
    @Nullable
    public static class_1308 rival(@Nullable class_1297 e) {
        if (e == null) return null;
        for (Duel d : DUELS) {
            // Opening duels are skipped, so a mon has no rival before the warp.
            if (d.state == OPEN) continue;
            if (d.aMob == e) return d.bMob;
            if (d.bMob == e) return d.aMob;
        }
        return null;
    }

    /** The arena slot whose platform the position is on, if that's where it is. */
    @Nullable
    public static Slot slotAt(class_243 at) {
        // This reverses the grid in the constructor. At x=1250, z=790 it gives t=round(1.975)=2
        // and i=round(3.125)=3. A slot is found only if it already exists in SLOTS and the point
        // is within 72 blocks of its centre on both axes.
        int t = (int) Math.round(at.field_1350 / ArenaPlan.CELL), i = (int) Math.round(at.field_1352 / ArenaPlan.CELL);
        if (t < 0 || t >= Theme.values().length || i < 0) return null;
        Slot s = SLOTS.get(Theme.values()[t].id + ":" + i);
        if (s == null || Math.abs(at.field_1352 - s.cx) > 72.0 || Math.abs(at.field_1350 - s.cz) > 72.0)
            return null;
        return s;
    }

    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Duel d : DUELS)
            out.add("Duelo en " + d.slot.theme.title + " #" + d.slot.index
                    + (d.state == OPEN ? " (abriendo)" : d.state == OUT ? " (terminando)" : ""));
        return out;
    }

    // ------------------------------------------------------------------------------------------------ starting

    /**
     * Opens an arena duel when a player's Pokémon hits, or is hit by, another Pokémon, unless something rules it out
     * (feature off, already in the arena, passive or owned rival, mounted, fainted, cooldown, no free platform...).
     */
    public static void contact(Fighter atk, class_1309 target) {
        try {
            if (broken || !CustomCobbleBattle.config.arena_dimension || !(target instanceof class_1308 tm) || tm == atk.mob)
                return;
            class_3218 l = atk.level();
            if (l == null || in(l) || !Cobble.isPokemon(tm) || !Cobble.isPokemon(atk.mob)) return;
            Fighter tf = BattleManager.fighter(tm);
            Session a, b = null;
            class_1308 foe;
            if (atk instanceof Session s) {
                a = s;
                foe = tm;
                if (tf instanceof Session sb) b = sb;
            } else if (tf instanceof Session sa) {
                a = sa;
                foe = atk.mob;
            } else
                return; // no player session on either side
            if (b != null && !CustomCobbleBattle.config.arena_pvp) return;
            Fighter ff = BattleManager.fighter(foe);
            if (ff instanceof AiFighter dummy && dummy.passive()) return;
            if (b == null && Cobble.owner(foe) != null) return;
            if (dueling(a.mob) || dueling(foe)) return;
            if (foe.method_5765() || a.mob.method_5765()) return; // mounted Pokémon aren't taken
            long now = BattleManager.now();
            // A missing cooldown entry counts as tick 0, so it never blocks.
            if (COOL.getOrDefault(a.playerId, 0L) > now
                    || (b != null && COOL.getOrDefault(b.playerId, 0L) > now)) return;
            if (Combat.get(foe).fainted || a.combatant().fainted) return;

            MinecraftServer srv = l.method_8503();
            if (srv.method_3847(DIM) == null) {
                off("the arena dimension (xmasbattle:arena) isn't loaded in this world", null);
                return;
            }
            // && binds before ||, so canSendOut is only checked for owned mons.
            if (Cobble.owner(a.mob) != null && !Cobble.canSendOut(Cobble.pokemon(a.mob))
                    || (b != null && Cobble.owner(b.mob) != null && !Cobble.canSendOut(Cobble.pokemon(b.mob)))) {
                off("this Cobblemon has no Pokemon.sendOut(level, position, ...)", null);
                return;
            }

            // An unset or unknown arena_theme falls back to the rival's first type, then the
            // player mon's, then "normal".
            Slot slot = acquire(pick(foe, a.mob));
            if (slot == null) return; // all platforms busy: no duel

            Duel d = new Duel();
            d.aId = a.playerId;
            d.bId = b == null ? null : b.playerId;
            d.pvp = b != null;
            d.aMob = a.mob;
            d.bMob = foe;
            d.slot = slot;
            d.since = now;
            // The warp is also delayed until the platform is ready, and step cancels the duel if
            // the opening passes 240 ticks.
            d.warpAt = now + OPENING;
            d.aBack = new Back(l.method_27983(), a.mob.method_19538(), a.mob.method_36454());
            d.bBack = new Back(l.method_27983(), foe.method_19538(), foe.method_36454());
            DUELS.add(d);

            // The effect is centred halfway between the two mons, one block up.
            class_243 mid = a.mob.method_19538().method_1019(foe.method_19538()).method_1021(0.5).method_1031(0, 1, 0);
            // Bit 256 marks PvP. The theme ordinal sits in the low bits, so a PvP duel with
            // ordinal 3 sends 259.
            Net.fx(l, 0, "~arena", 0, a.mob, foe, mid, null, slot.index, OPENING, slot.theme.ordinal() | (d.pvp ? 256 : 0));
        } catch (Throwable t) {
            off("opening a duel failed", t);
        }
    }

    private static Theme pick(class_1308 rival, class_1308 mine) {
        String forced = CustomCobbleBattle.config.arena_theme;
        Theme t = forced == null ? null : Theme.byId(forced.trim());
        if (t != null) return t;
        List<String> types = Combat.types(rival);
        if (types.isEmpty()) types = Combat.types(mine);
        return Theme.forType(types.isEmpty() ? "normal" : types.get(0));
    }

    @Nullable
    private static Slot acquire(Theme t) {
        // Each theme has at most 48 platforms, indices 0 to 47. When all are taken, no duel opens.
        for (int i = 0; i < 48; i++) {
            int index = i;
            Slot s = SLOTS.computeIfAbsent(t.id + ":" + i, k -> new Slot(t, index));
            // A slot with a pending visit is kept for that visit; otherwise it's up for grabs.
            if (!s.busy && !VISITS.containsValue(s)) {
                s.busy = true;
                return s;
            }
        }
        return null;
    }

    private static void off(String why, @Nullable Throwable t) {
        if (!broken) {
            if (t != null) LOG.error("[CustomCobbleBattle] arenas off until the server restarts: {}", why, t);
            else LOG.warn("[CustomCobbleBattle] arenas off until the server restarts: {}", why);
        }
        broken = true;
    }

    // ------------------------------------------------------------------------------------------------ tick

    /** Server tick: builds the platforms, runs each duel through its phases and handles pending visits. */
    public static void tick(MinecraftServer srv) {
        // With no duels and no visits, no platform is ticketed, built or cheered.
        if (DUELS.isEmpty() && VISITS.isEmpty()) return;
        class_3218 arena = srv.method_3847(DIM);
        long now = BattleManager.now();
        if (arena == null) {
            // Cancel moves nobody, so the sides stay wherever they are.
            for (Duel d : new ArrayList<>(DUELS)) cancel(d); // the world went away: drop everything
            return;
        }

        // 1) The room work: tickets + the current build job + the crowd cheer, for every used platform.
        for (Slot s : SLOTS.values()) {
            // Idle platforms are not built or ticketed. A slot builds only once a duel or visit
            // claims it.
            if (!s.busy && !VISITS.containsValue(s)) continue;
            try {
                if (now % 60 == 0 || !s.synced) ticket(arena, s);
                if (!s.synced) lay(arena, s);
                cheering(s, now);
            } catch (Throwable t) {
                off("building an arena failed", t);
            }
        }

        // 2) The duels.
        for (Duel d : new ArrayList<>(DUELS)) {
            // Each duel runs isolated. A failure turns the feature off but still ends that duel,
            // and the others keep stepping.
            try {
                step(srv, arena, d, now);
            } catch (Throwable t) {
                off("a duel failed", t);
                try {
                    close(srv, arena, d);
                } catch (Throwable ignored) {
                    // Even when close throws, the duel is dropped and its platform released.
                    DUELS.remove(d);
                    d.slot.busy = false;
                }
            }
        }

        // 3) Arena visits in progress.
        if (!VISITS.isEmpty()) visits(srv, arena);
    }

    private static void step(MinecraftServer srv, class_3218 arena, Duel d, long now) {
        class_3222 pa = srv.method_3760().method_14602(d.aId);
        class_3222 pb = d.bId == null ? null : srv.method_3760().method_14602(d.bId);
        Session a = pa == null ? null : BattleManager.session(pa);
        Session b = pb == null ? null : BattleManager.session(pb);
        boolean aHere = a != null && a.mob == d.aMob && !d.aMob.method_31481() && d.aMob.method_5805();
        // In PvE only the rival mon's presence matters. In PvP the other player's session must
        // still control it.
        boolean bHere = d.pvp ? (b != null && b.mob == d.bMob && !d.bMob.method_31481() && d.bMob.method_5805())
                : (!d.bMob.method_31481() && d.bMob.method_5805());
        Combatant ca = Combat.peek(d.aMob), cb = Combat.peek(d.bMob);
        boolean aDown = ca != null && ca.fainted, bDown = cb != null && cb.fainted;

        switch (d.state) {
            case OPEN -> {
                // 240 ticks after the duel opened, an opening that hasn't warped is cancelled.
                if (!aHere || !bHere || aDown || bDown || d.aMob.method_37908() != d.bMob.method_37908()
                        || now - d.since > 240) {
                    cancel(d); // a side went away, fainted, or the opening took too long
                    return;
                }
                // Both sides hold still until the warp.
                Combat.get(d.aMob).introUntil = now + 3;
                Combat.get(d.bMob).introUntil = now + 3;
                // The hold expires 3 ticks later, so it lasts only while this phase keeps renewing
                // it.
                if (now < d.warpAt) return;
                // Warp once the lead is over and the platform is built.
                if (!d.slot.ready()) return; // still laying it down
                enter(srv, arena, d, a, b);
            }
            case FIGHT -> {
                // Duration limit: a draw when both still stand.
                boolean timeUp = now - d.fightAt > Math.max(30, CustomCobbleBattle.config.arena_max_seconds) * 20L;
                // The limit is never under 30 s. With arena_max_seconds at 10 it is still 600
                // ticks.
                boolean aOut = !aHere || aDown, bOut = !bHere || bDown;
                if (!aOut && !bOut && !timeUp) return;
                // result: 1 player wins, 2 rival wins, 3 draw.
                int ra = aOut && bOut || timeUp && !aOut && !bOut ? 3 : bOut ? 1 : 2;
                int rb = ra == 3 ? 3 : (ra == 1 ? 2 : 1);
                class_1308 winner = ra == 1 ? d.aMob : ra == 2 ? d.bMob : null;
                d.state = OUT;
                // A side that is gone without having fainted counts as leaving. The outro then
                // shrinks to 10 ticks, with no cheer and no draw hold.
                boolean left = !aHere && !aDown || (d.pvp && !bHere && !bDown);
                d.endAt = now + (left ? 10 : OUTRO);
                // The winner stays immune 20 ticks past the end of the outro, so it can't be hurt
                // before being sent back.
                if (winner != null && !winner.method_31481()) Combat.get(winner).iframesUntil = d.endAt + 20;
                // On a draw both hold still until the end.
                if (winner == null && !left) {
                    if (aHere) Combat.get(d.aMob).introUntil = d.endAt;
                    if (bHere) Combat.get(d.bMob).introUntil = d.endAt;
                }
                class_243 at = winner != null ? winner.method_19538() : d.slot.centre();
                if (pa != null && in(pa.method_37908()))
                    Net.send(pa, new Packets.FxS2C(0, "~arena", 3, winner == null ? -1 : winner.method_5628(),
                            d.aMob.method_5628(), (float) at.field_1352, (float) at.field_1351, (float) at.field_1350,
                            0, 0, 0, 0, (int) (d.endAt - now), ra));
                if (pb != null && in(pb.method_37908()))
                    Net.send(pb, new Packets.FxS2C(0, "~arena", 3, winner == null ? -1 : winner.method_5628(),
                            d.bMob.method_5628(), (float) at.field_1352, (float) at.field_1351, (float) at.field_1350,
                            0, 0, 0, 0, (int) (d.endAt - now), rb));
                if (!left) cheer(arena, at, 3);
                // cooldown before these players can open another duel.
                COOL.put(d.aId, d.endAt + 60);
                // Cooldown example: with now=1000 and a normal outro, endAt is 1080 and neither
                // player can open a duel before tick 1140.
                if (d.bId != null) COOL.put(d.bId, d.endAt + 60);
            }
            default -> { // OUT
                // close runs once, at or after endAt, and removes the duel.
                if (now >= d.endAt) close(srv, arena, d);
            }
        }
    }

    /** Drop a duel without moving anyone back. */
    private static void cancel(Duel d) {
        DUELS.remove(d);
        d.slot.busy = false;
        Combatant ca = Combat.peek(d.aMob), cb = Combat.peek(d.bMob);
        // Cancelling releases any hold that was set during the opening.
        if (ca != null) ca.introUntil = 0;
        if (cb != null) cb.introUntil = 0;
        if (d.aMob.method_37908() instanceof class_3218 l && !d.aMob.method_31481())
            Net.fx(l, 0, "~arena", 6, d.aMob, d.bMob, d.aMob.method_19538(), null, 0, 0, 0);
    }

    // ------------------------------------------------------------------------------------------------ enter / close

    private static void enter(MinecraftServer srv, class_3218 arena, Duel d, Session a, @Nullable Session b) {
        long now = BattleManager.now();
        Slot s = d.slot;
        // Leftover entities are cleared before anyone arrives. Players, fighters and the crowd are
        // kept.
        purge(arena, s);

        // The sides take their corners facing each other across the platform.
        class_243 pa = new class_243(s.cx + 0.5, 65.0, s.cz + 8.5);
        // The two corners are 16 blocks apart on z. Yaw 180 faces north and yaw 0 faces south, so
        // each side looks at the other.
        class_243 pb = new class_243(s.cx + 0.5, 65.0, s.cz - 7.5);

        // Release the opening hold before the move.
        Combat.get(d.aMob).introUntil = 0;
        Combat.get(d.bMob).introUntil = 0;

        // rival first, player last
        class_1308 nb = d.pvp && b != null ? moveSession(b, arena, pb, 0f, d.bBack)
                : (d.pvp ? null : moveWild(d.bMob, arena, pb, 0f, true));
        // The rival goes first so that a failed rival move leaves nobody in the arena. close then
        // finds the player's mon still outside, and home does nothing.
        if (nb == null) {
            giveUp(srv, arena, d, "the rival couldn't be taken to the arena");
            return;
        }
        // Moving a mob between worlds yields a new entity, so the duel must follow the returned
        // mob from here on. The same goes for lockId, which takes the new entity ids.
        d.bMob = nb;
        class_1308 na = moveSession(a, arena, pa, 180f, d.aBack);
        if (na == null) {
            giveUp(srv, arena, d, "the player's Pokémon couldn't be taken to the arena");
            return;
        }
        d.aMob = na;

        // Lock each side onto the other.
        class_3222 playerA = srv.method_3760().method_14602(d.aId);
        class_3222 playerB = d.bId == null ? null : srv.method_3760().method_14602(d.bId);
        Session sessionA = playerA == null ? null : BattleManager.session(playerA);
        Session sessionB = playerB == null ? null : BattleManager.session(playerB);
        if (sessionA != null) sessionA.lockId = nb.method_5628();
        if (sessionB != null) sessionB.lockId = na.method_5628();
        if (BattleManager.fighter(nb) instanceof AiFighter ai) { ai.setTarget(na); ai.duel = true; }
        Combat.get(na).introUntil = now + INTRO;
        Combat.get(nb).introUntil = now + INTRO;

        crowd(arena, s);

        class_243 c = s.centre();
        int flags = s.theme.ordinal() | (d.pvp ? 256 : 0);
        // each player gets its own direction
        if (playerA != null) Net.send(playerA, new Packets.FxS2C(0, "~arena", 1, na.method_5628(), nb.method_5628(),
                (float) c.field_1352, (float) c.field_1351, (float) c.field_1350, 0, 0, 0, s.index, INTRO, flags));
        if (playerB != null) Net.send(playerB, new Packets.FxS2C(0, "~arena", 1, nb.method_5628(), na.method_5628(),
                (float) c.field_1352, (float) c.field_1351, (float) c.field_1350, 0, 0, 0, s.index, INTRO, flags));
        if (sessionA != null) sessionA.sendState(true);
        if (sessionB != null) sessionB.sendState(true);
        d.state = FIGHT;
        // The time limit counts from the end of the intro, not from the warp.
        d.fightAt = now + INTRO;
        LOG.info("[CustomCobbleBattle] duel: {} vs {} in {} #{}", Cobble.species(na), Cobble.species(nb), s.theme.id,
                s.index);
    }

    /** Move a player's controlled mon and the player to another world and start a new session there. Null = it didn't work. */
    @Nullable
    private static class_1308 moveSession(Session s, class_3218 to, class_243 pos, float yaw, @Nullable Back back) {
        class_3222 p = s.player();
        if (p == null) return null;
        class_1308 old = s.mob;
        Session.Carry carry = s.carry();
        boolean temp = s.temporary();
        boolean owned = Cobble.owner(old) != null;
        Object pokemon = owned ? Cobble.pokemon(old) : null;
        UUID id = old.method_5667();
        // The old mon's UUID stays in MOVING until the move returns, even if it fails, so moving()
        // reports it while it crosses worlds.
        MOVING.add(id);
        try {
            BattleManager.detach(s, p);
            class_1297 e;
            if (owned) {
                Cobble.recall(old);
                if (!old.method_31481()) old.method_31472();
                e = Cobble.sendOut(pokemon, to, pos);
            } else e = old.method_5731(new class_5454(to, pos, class_243.field_1353, yaw, 0f, class_5454.field_52245));
            if (!(e instanceof class_1308 neu) || neu.method_31481()) {
                // When going home (back null), pos is itself the home position and the dimension
                // is left null.
                BattleManager.restore(p, carry, back == null ? null : back.dim(), back == null ? pos : back.pos());
                BattleManager.msg(p, "§7No se pudo abrir la arena: tu Pokémon volvió a su Poké Ball.");
                return null;
            }
            neu.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f);
            neu.method_5847(yaw);
            neu.method_5636(yaw);
            neu.method_18799(class_243.field_1353);
            neu.method_38785();
            // The player follows only after the mon has landed. If the mon fails, the player is
            // never moved.
            p.method_14251(to, pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f);
            String err = BattleManager.start(p, neu, temp, carry);
            if (err != null) {
                if (owned) Cobble.recall(neu);
                else if (temp) neu.method_31472();
                BattleManager.restore(p, carry, back == null ? null : back.dim(), back == null ? pos : back.pos());
                BattleManager.msg(p, "§7" + err);
                return null;
            }
            Session n = BattleManager.session(p);
            // Only a move into the arena records where to return. The move back passes null and
            // changes nothing.
            if (n != null && back != null) {
                n.backDim = back.dim();
                n.backPos = back.pos();
                n.backYaw = back.yaw();
            }
            // For a duel this 20-tick hold is replaced by the INTRO hold in enter.
            Combat.get(neu).introUntil = BattleManager.now() + 20; // short hold after the move
            return neu;
        } finally {
            MOVING.remove(id);
        }
    }

    /** Move a wild mon to another world; when it fights, it's enlisted there as a duel AI. */
    @Nullable
    private static class_1308 moveWild(class_1308 old, class_3218 to, class_243 pos, float yaw, boolean fights) {
        boolean temp = false, passive = false;
        Fighter f = BattleManager.fighter(old);
        if (f instanceof AiFighter ai) {
            temp = ai.temporary();
            passive = ai.passive();
            BattleManager.detachAi(ai);
        } else if (f != null) return null; // controlled by another fighter: not moved
        // A mon controlled by a non-AI fighter is never moved.
        UUID id = old.method_5667();
        MOVING.add(id);
        try {
            // Mounted mobs are dismounted before the world change.
            if (old.method_5765()) old.method_5848();
            class_1297 e = old.method_5731(new class_5454(to, pos, class_243.field_1353, yaw, 0f, class_5454.field_52245));
            if (!(e instanceof class_1308 neu) || neu.method_31481()) return null;
            neu.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f);
            neu.method_5847(yaw);
            neu.method_5636(yaw);
            neu.method_18799(class_243.field_1353);
            neu.method_38785();
            // Only a move into a fight re-enlists the mon, keeping its temporary and passive
            // flags. A move home leaves it without an AI.
            if (fights) BattleManager.enlist(neu, null, temp, passive).duel = true;
            return neu;
        } finally {
            MOVING.remove(id);
        }
    }

    private static void giveUp(MinecraftServer srv, class_3218 arena, Duel d, String why) {
        off(why, null);
        // Any failed warp switches the whole feature off, not just this duel.
        d.state = OUT;
        close(srv, arena, d);
    }

    /** End a duel: send everyone back where they came from, then free the platform. */
    private static void close(MinecraftServer srv, class_3218 arena, Duel d) {
        // Removing the duel first keeps tick from stepping it again, even if sending the sides
        // home throws.
        DUELS.remove(d);
        try {
            class_3222 pa = srv.method_3760().method_14602(d.aId);
            class_3222 pb = d.bId == null ? null : srv.method_3760().method_14602(d.bId);
            home(srv, pa, d.aBack);
            if (d.pvp) home(srv, pb, d.bBack);
            else if (!d.bMob.method_31481() && d.bMob.method_5805() && in(d.bMob.method_37908())) {
                // The wild rival goes back; a temporary one is dismissed.
                Fighter f = BattleManager.fighter(d.bMob);
                Combatant c = Combat.peek(d.bMob);
                if (f instanceof AiFighter ai && ai.temporary()) BattleManager.dismiss(ai);
                else if (c == null || !c.fainted) {
                    class_3218 to = srv.method_3847(d.bBack.dim());
                    if (to == null || moveWild(d.bMob, to, d.bBack.pos(), d.bBack.yaw(), false) == null)
                        d.bMob.method_31472();
                }
            }
        } finally {
            // The platform is freed in every case, so a failure while sending sides home can't
            // leave it busy forever.
            free(arena, d.slot);
        }
    }

    private static void home(MinecraftServer srv, @Nullable class_3222 p, Back back) {
        if (p == null) return;
        Session s = BattleManager.session(p);
        if (s == null || !in(s.mob.method_37908())) return; // not in the arena: nothing to do
        if (s.combatant().fainted) return;            // fainted: left alone
        class_3218 to = srv.method_3847(back.dim());
        if (to == null) {
            BattleManager.end(s, p, null);
            return;
        }
        moveSession(s, to, back.pos(), back.yaw(), null);
    }

    // ------------------------------------------------------------------------------------------------ platform lifecycle

    /** Restore the platform and remove the crowd, then release it. */
    private static void free(class_3218 arena, Slot s) {
        // Put back the blocks broken during the duel; if that fails, the platform is rebuilt next time.
        try {
            // Keys are packed block positions, decoded back to a position for the restore.
            for (Map.Entry<Long, class_2680> e : s.wrecked.entrySet())
                arena.method_8652(class_2338.method_10092(e.getKey()), e.getValue(), 18);
        } catch (Throwable t) {
            // Clearing synced makes the next use lay the whole plan again, which covers any blocks
            // that failed to restore.
            s.synced = false;
        }
        s.wrecked.clear();
        for (class_1308 m : s.crowd)
            if (!m.method_31481()) m.method_31472();
        s.crowd.clear();
        s.crowdHome.clear();
        s.cheerUntil = 0;
        try { purge(arena, s); } catch (Throwable ignored) {}
        // busy is cleared last, so the slot can't be handed out while its crowd and blocks are
        // still being reset.
        s.busy = false;
    }

    /** Removes every entity on the platform that isn't a player, a fighter or part of the crowd. */
    private static void purge(class_3218 arena, Slot s) {
        // This box matches the ±70 build area, with one extra block on the upper bound, and runs
        // from y 24 to 160.
        class_238 box = new class_238(s.cx - ArenaPlan.EXTENT, 24, s.cz - ArenaPlan.EXTENT, s.cx + ArenaPlan.EXTENT + 1, 160, s.cz + ArenaPlan.EXTENT + 1);
        for (class_1297 e : arena.method_8333((class_1297) null, box, x -> !(x instanceof class_1657)))
            if (BattleManager.fighter(e) == null && !s.crowd.contains(e)) e.method_31472();
    }

    // ------------------------------------------------------------------------------------------------ shutdown

    /** Server stop: close or cancel every duel. */
    public static void stop(MinecraftServer srv) {
        class_3218 arena = srv.method_3847(DIM);
        for (Duel d : new ArrayList<>(DUELS)) {
            try {
                // An opening duel has moved nobody yet, so it is only cancelled. Later phases are
                // closed so the sides go home.
                if (d.state == OPEN || arena == null) cancel(d);
                else close(srv, arena, d);
            } catch (Throwable t) {
                LOG.warn("[CustomCobbleBattle] a duel couldn't be closed cleanly", t);
            }
        }
    }

    public static void clear() {
        DUELS.clear();
        SLOTS.clear();
        MOVING.clear();
        STATES.clear();
        COOL.clear();
        VISITS.clear();
        // This is the only place that switches the feature back on after off().
        broken = false;
    }

    // ------------------------------------------------------------------------------------------------ the build

    /** Keep the platform's chunks loaded with a ticket. */
    private static void ticket(class_3218 arena, Slot s) {
        class_2338 c = new class_2338(s.cx, 64, s.cz);
        // The ticket is renewed every 60 ticks and on every building tick, as long as the slot is
        // busy or has a pending visit.
        arena.method_14178().method_17297(class_3230.field_19280, new class_1923(c), 7, c);
    }

    /** One bounded slice of the build: clearing the volume, then the plan's blocks, and the marker at the very end. */
    private static void lay(class_3218 arena, Slot s) {
        class_2338 marker = new class_2338(s.cx, 44, s.cz);
        // The index is always 1, so every platform uses the same marker block.
        class_2248 mine = MARKERS[1 % MARKERS.length];
        if (s.plan == null) {
            s.plan = ArenaPlan.build(s.theme);
            s.keys = s.plan.keys();
            s.cursor = 0;
            s.stands = s.plan.crowd;
            // Something other than air or our marker under the floor: clear the volume before building.
            class_2680 there = arena.method_8320(marker);
            // Clearing is skipped only when the marker spot holds air or the marker block.
            // Anything else there means the volume may hold something else, so layers 40 to 130
            // are cleared first.
            s.clearY = there.method_26215() || there.method_27852(mine) ? Integer.MIN_VALUE : 40;
        }
        int n = BUDGET;
        // Clearing runs one whole y layer (141×141 columns) per pass and charges it as 3000 of the
        // budget. So a tick clears three layers and places nothing, and the 91 layers from 40 to
        // 130 take about 31 ticks.
        while (s.clearY != Integer.MIN_VALUE && n > 0) {
            for (int x = -ArenaPlan.EXTENT; x <= ArenaPlan.EXTENT; x++)
                for (int z = -ArenaPlan.EXTENT; z <= ArenaPlan.EXTENT; z++) {
                    class_2338 p = new class_2338(s.cx + x, s.clearY, s.cz + z);
                    // Only positions the plan leaves empty are cleared. Positions the plan fills
                    // are overwritten by the placement loop below.
                    if (s.plan.get(x, s.clearY, z) == null && !arena.method_8320(p).method_26215())
                        arena.method_8652(p, class_2246.field_10124.method_9564(), 18);
                }
            n -= 3000;
            if (++s.clearY > 130) s.clearY = Integer.MIN_VALUE;
        }
        // Placement resumes at cursor, so a plan of 20,000 keys takes three ticks at 9000 per
        // tick. A tick that spent its whole budget clearing places nothing.
        while (s.cursor < s.keys.length && n-- > 0) {
            long k = s.keys[s.cursor++];
            class_2680 want = state(s.plan.at(k));
            class_2338 p = new class_2338(s.cx + ArenaPlan.kx(k), ArenaPlan.ky(k), s.cz + ArenaPlan.kz(k));
            // Block states are shared instances, so the identity test is enough to skip blocks
            // that are already right.
            if (arena.method_8320(p) != want) arena.method_8652(p, want, 18);
        }
        // The slot becomes usable only after clearing and placement have both finished. The marker
        // goes down last, so a build cut short never leaves a marker behind.
        if (s.cursor >= s.keys.length && s.clearY == Integer.MIN_VALUE) {
            arena.method_8652(marker, mine.method_9564(), 18);
            s.synced = true;
            s.plan = null;
            s.keys = null; // re-lay needs a new plan
        }
    }

    /**
     * Parses "name[key=value,...]" into a cached state. For example,
     * "minecraft:dark_oak_stairs[facing=west,half=bottom]" sets facing and half on the stairs'
     * default state.
     */
    static class_2680 state(String s) {
        class_2680 st = STATES.get(s);
        if (st != null) return st;
        int i = s.indexOf('[');
        // A '[' at position 0 is not a split point, so the whole string is taken as the name.
        String name = i > 0 ? s.substring(0, i) : s;
        class_2960 id = class_2960.method_12829(name);
        class_2248 b = id == null ? class_2246.field_10124 : class_7923.field_41175.method_10223(id);
        // An unresolved name comes back as air and is replaced with stone. The warning is logged
        // once per name, because UNKNOWN is never cleared.
        if (b == class_2246.field_10124 && !name.equals("minecraft:air")) {
            if (UNKNOWN.add(name)) LOG.warn("[CustomCobbleBattle] arena: unknown block {} (stone instead)", name);
            b = class_2246.field_10340;
        }
        st = b.method_9564();
        if (i > 0 && s.endsWith("]")) {
            for (String kv : s.substring(i + 1, s.length() - 1).split(",")) {
                int e = kv.indexOf('=');
                // Unknown property keys, entries without '=' and values the property can't parse
                // are skipped, and the state keeps its default for them.
                class_2769<?> p = e <= 0 ? null : b.method_9595().method_11663(kv.substring(0, e).trim());
                if (p != null) st = with(st, p, kv.substring(e + 1).trim());
            }
        }
        STATES.put(s, st);
        return st;
    }

    /**
     * Generic helper, so the parsed value and the property share one type T.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 s, class_2769<T> p, String value) {
        Optional<T> v = p.method_11900(value);
        return v.isPresent() ? s.method_11657(p, v.get()) : s;
    }

    // ------------------------------------------------------------------------------------------------ the crowd

    /** The per-theme crowd species (spawned uncatchable). */
    private static String[] species(Theme t) {
        return switch (t) {
            case STORM -> new String[]{"pikachu", "magnemite", "voltorb", "mareep", "electrike", "elekid", "shinx", "pichu",
                    "plusle", "minun"};
            case VOLCANO -> new String[]{"charmander", "vulpix", "growlithe", "ponyta", "magmar", "slugma", "houndour",
                    "numel", "cyndaquil", "torchic"};
            case REEF -> new String[]{"squirtle", "psyduck", "poliwag", "marill", "wooper", "krabby", "totodile", "mudkip",
                    "wingull", "slowpoke"};
            case FOREST -> new String[]{"bulbasaur", "oddish", "caterpie", "chikorita", "treecko", "pikachu", "butterfree",
                    "hoppip", "turtwig", "eevee"};
            case GLACIER -> new String[]{"swinub", "sneasel", "snorunt", "spheal", "smoochum", "seel", "snover", "glalie",
                    "piplup", "delibird"};
            case CRYSTAL -> new String[]{"abra", "ralts", "natu", "clefairy", "gastly", "misdreavus", "zubat", "murkrow",
                    "espeon", "sableye"};
            case SKY -> new String[]{"pidgey", "swablu", "togetic", "hoppip", "taillow", "spearow", "starly", "natu",
                    "wingull", "clefairy"};
            case COLISEUM -> new String[]{"machop", "geodude", "mankey", "tyrogue", "riolu", "meowth", "sandshrew", "makuhita",
                    "cubone", "eevee"};
        };
    }

    /** Spawn the crowd on its seats. */
    private static void crowd(class_3218 arena, Slot s) {
        if (!CustomCobbleBattle.config.arena_crowd) return;
        String[] sp = species(s.theme);
        Random r = new Random();
        // Each stand is {x offset, y, z offset, yaw}. The offsets are relative to the platform
        // centre.
        for (int[] c : s.stands) {
            try {
                // Crowd levels run from 8 to 37.
                class_1297 e = Cobble.spawn(arena, sp[r.nextInt(sp.length)] + " level=" + (8 + r.nextInt(30)) + " uncatchable",
                        s.cx + c[0] + 0.5, c[1], s.cz + c[2] + 0.5, c[3]);
                if (e instanceof class_1308 m) {
                    m.method_5977(true);
                    m.method_5684(true);
                    m.method_5971();                   // never despawned by distance
                    m.method_5780(CROWD_TAG);
                    m.method_5847(c[3]);
                    m.method_5636(c[3]);
                    s.crowd.add(m);
                    // crowdHome stays index-aligned with crowd. cheering pairs them by position.
                    s.crowdHome.add(m.method_19538());
                } else if (e != null) e.method_31472();
            } catch (Throwable t) {
                return; // the arena works with no crowd
            }
        }
    }

    /** Make a part of the crowd cry out. Callable from anywhere: it finds the platform. */
    public static void cheer(@Nullable class_1937 l, class_243 at, int how) {
        if (!(l instanceof class_3218 arena) || !in(arena)) return;
        Slot s = slotAt(at);
        if (s == null || s.crowd.isEmpty()) return;
        long now = BattleManager.now();
        if (how < 3 && now < s.cheerUntil - 6) return; // a cheer is still going
        // Length grows with how: how=3 lasts 3×14+8 = 50 ticks. A cheer of 3 always restarts.
        // Smaller ones are dropped while more than 6 ticks of the current cheer remain.
        s.cheerUntil = now + how * 14L + 8;
        // Criers are drawn at random, so one member may cry twice and another not at all.
        for (int i = 0; i < Math.min(how, s.crowd.size()); i++)
            Cobble.cry(s.crowd.get(arena.method_8409().method_43048(s.crowd.size())));
        Net.fx(arena, 0, "~cheer", 2, null, null, at, null, 0, (int) (s.cheerUntil - now), how);
    }

    /** Keep the crowd cheering: each member hops in turn while the cheer lasts. */
    private static void cheering(Slot s, long now) {
        if (s.crowd.isEmpty() || s.cheerUntil == 0) return;
        boolean over = now >= s.cheerUntil;
        for (int i = 0; i < s.crowd.size() && i < s.crowdHome.size(); i++) {
            class_1308 m = s.crowd.get(i);
            if (m.method_31481()) continue;
            class_243 h = s.crowdHome.get(i);
            // Members are offset by 3 ticks in a 10-tick cycle. Each one hops during phases 0 to 5
            // and stays on its seat for 6 to 9.
            long ph = (now + i * 3L) % 10;
            // At phase 3 the hop peaks at sin(π/2)×0.75 = 0.75 blocks. Once the cheer is over,
            // everyone goes back to their seat height.
            double up = over || ph >= 6 ? 0 : Math.sin(ph / 6.0 * Math.PI) * 0.75;
            m.method_5814(h.field_1352, h.field_1351 + up, h.field_1350);
        }
        // Resetting to 0 stops the per-tick repositioning until the next cheer.
        if (over) s.cheerUntil = 0;
    }

    // ------------------------------------------------------------------------------------------------ visits

    /** Queues a player to be sent to the theme's first platform to look around. Returns the message for the player. */
    public static String visit(class_3222 p, Theme t) {
        MinecraftServer srv = p.method_5682();
        if (srv == null || srv.method_3847(DIM) == null)
            return "§cLa dimensión de arenas (xmasbattle:arena) no está cargada en este mundo.";
        if (BattleManager.isControlling(p)) return "§cSuelta primero a tu Pokémon (J).";
        // Visits always use platform 0 of the theme. A slot with a pending visit is built by tick
        // and skipped by acquire.
        Slot s = SLOTS.computeIfAbsent(t.id + ":0", k -> new Slot(t, 0));
        if (s.busy) return "§7Hay un duelo en esa arena ahora mismo; espera a que termine.";
        // A new visit replaces any earlier pending visit of the same player.
        VISITS.put(p.method_5667(), s);
        return s.synced ? "§aVas a " + t.title + "…" : "§aConstruyendo " + t.title + "… (unos segundos la primera vez)";
    }

    private static void visits(MinecraftServer srv, class_3218 arena) {
        for (UUID id : new ArrayList<>(VISITS.keySet())) {
            Slot s = VISITS.get(id);
            class_3222 p = srv.method_3760().method_14602(id);
            if (p == null || s.busy) { // left, or a duel took the platform: the visit is dropped
                VISITS.remove(id);
                continue;
            }
            if (!s.ready()) continue; // still building
            VISITS.remove(id);
            // The visitor arrives 12 blocks south of the centre, facing north across the platform.
            p.method_14251(arena, s.cx + 0.5, 65.0, s.cz + 12.5, 180f, 0f);
            p.method_7353(class_2561.method_43470("§e" + s.theme.title + " §7· /ccb arena salir para volver"), true);
        }
    }

    /** Leave the arena: back to the overworld spawn. */
    public static void leave(class_3222 p) {
        MinecraftServer srv = p.method_5682();
        if (srv == null || !in(p.method_37908())) return;
        class_3218 ow = srv.method_30002();
        class_2338 sp = ow.method_43126();
        // The player lands one block above the overworld spawn point, keeping yaw and levelling
        // the pitch.
        p.method_14251(ow, sp.method_10263() + 0.5, sp.method_10264() + 1, sp.method_10260() + 0.5, p.method_36454(), 0f);
    }
}
