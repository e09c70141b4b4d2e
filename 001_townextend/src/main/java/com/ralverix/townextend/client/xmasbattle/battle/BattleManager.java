package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.arena.Arenas;
import com.ralverix.townextend.client.xmasbattle.moves.Cast;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side glue for player-controlled Pokémon fights: owns the session and fighter registries,
 * routes client packets, and drives {@link #serverTick}. The controlling player is a {@link Session},
 * every AI opponent an {@link AiFighter}, both behind the shared {@link Fighter} handle.
 */
@Environment(EnvType.CLIENT)
public final class BattleManager {

    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    /** The current server tick, advanced once per tick in {@link #serverTick}. */
    private static long tick;

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Identity-keyed: a lookup only finds the exact entity object that was registered, never a
     * different object with the same UUID.
     */
    private static final Map<class_1308, Fighter> BY_MOB = new IdentityHashMap<>();
    /** AI fighters, ticked separately from sessions. */
    private static final java.util.List<AiFighter> AIS = new java.util.ArrayList<>();
    /** Fainted entities waiting out their faint animation (40 ticks) before they go away. */
    private static final java.util.List<Faint> FAINTS = new java.util.ArrayList<>();
    /** Set once the first fighter-move error has been logged; later ones are not logged. */
    private static boolean errorLogged;

    /** Tasks scheduled with {@link #later}, drained once per tick in {@link #serverTick}. */
    private static final java.util.List<Later> LATER = new java.util.ArrayList<>();
    /** Set once the first client-move error has been logged; later ones are not logged. */
    private static boolean moveErrorLogged;

    /** Schedules {@code r} to run {@code ticks} ticks from now (at least one). */
    public static void later(int ticks, Runnable r) {
        // At least one tick ahead: at tick 100, later(0, r) runs at 101. A task never runs in the
        // same drain that scheduled it.
        LATER.add(new Later(tick + Math.max(1, ticks), r));
    }

    /** Runs the due {@link #later} entries (called once per tick). */
    private static void runLater() {
        if (LATER.isEmpty()) return;
        List<Later> due = new ArrayList<>();
        // Due tasks are collected first and run after removeIf returns, so a task that calls
        // later() appends to LATER without touching the list being filtered.
        LATER.removeIf(l -> {
            if (l.at <= tick) { due.add(l); return true; }
            return false;
        });
        for (Later l : due) {
            try {
                l.r.run();
            } catch (Throwable t) {
                LOG.warn("[CustomCobbleBattle] a delayed effect failed", t);
            }
        }
    }

    private BattleManager() {}

    /** Current server tick (see {@link #tick}). */
    public static long now() { return tick; }

    public static void init() {
        // The handler body is queued with execute() onto the server's executor, so it touches the
        // registries in order with serverTick.
        ServerPlayNetworking.registerGlobalReceiver(Packets.InputC2S.TYPE, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> onInput(p, pkt));
        });
        ServerPlayNetworking.registerGlobalReceiver(Packets.ActionC2S.TYPE, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> onAction(p, pkt));
        });

        ServerTickEvents.END_SERVER_TICK.register(BattleManager::serverTick);

        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // This iterates a copy because end() removes from SESSIONS. The lookup may return
            // null, and end() then falls back to s.player().
            for (Session sess : new ArrayList<>(SESSIONS.values())) end(sess, s.method_3760().method_14602(sess.playerId), null);
            Arenas.stop(s);
            // AI fighters aren't handled by Arenas, so disengage them here too.
            for (AiFighter ai : new ArrayList<>(AIS)) disengage(ai);
        });
        // Wipe the static registries so a stopped server leaves no state and a restart starts clean.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            SESSIONS.clear(); BY_MOB.clear(); AIS.clear(); FAINTS.clear(); LATER.clear();
            Combat.clear(); Arenas.clear();
        });

        // Player reconnect: undo a session that was interrupted before gameplay resumes.
        ServerPlayConnectionEvents.JOIN.register((h, sender, srv) -> {
            var p = h.field_14140;
            srv.execute(() -> {
                restorePending(p); // back to where they were if they left mid-session
                // A non-op player back inside an arena without a live session is stale there: send them out.
                if (Arenas.in(p.method_37908()) && SESSIONS.get(p.method_5667()) == null && !p.method_5687(2)) {
                    Arenas.leave(p);
                }
            });
        });

        // A session must not outlive its player's connection: end it on disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((h, srv) -> {
            var p = h.field_14140;
            Session s = SESSIONS.get(p.method_5667());
            if (s != null) end(s, p, null);
        });

        // A temporary summon left behind by an interrupted session is removed when it loads again.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A loaded mob is removed only when no fighter drives it, Arenas isn't moving it, and
            // Pending recorded its UUID as a temporary summon.
            if (entity instanceof class_1308 m && !BY_MOB.containsKey(m) && !Arenas.moving(m.method_5667())
                    && Pending.isTempMob(m.method_5667())) entity.method_31472();
        });
    }

    /** True only if this player is currently controlling a Pokémon. */
    public static boolean isControlling(@Nullable class_1657 p) {
        return p != null && !SESSIONS.isEmpty() && SESSIONS.containsKey(p.method_5667());
    }

    /** The player's session, or null. */
    public static @Nullable Session session(class_1657 p) {
        return SESSIONS.get(p.method_5667());
    }

    /** The fighter wrapping {@code e} (a controlled Pokémon or an AI), or null if none drives it. */
    public static @Nullable Fighter fighter(class_1297 e) {
        return (e instanceof class_1308 m && !BY_MOB.isEmpty()) ? BY_MOB.get(m) : null;
    }

    /** True if a fighter currently drives this mob. */
    public static boolean inBattle(class_1308 m) { return !BY_MOB.isEmpty() && BY_MOB.containsKey(m); }

    /** Lets the mob's {@link Fighter} move it; false if no fighter owns it. */
    public static boolean drive(class_1308 mob) {
        // The isEmpty test returns early before any map lookup when nothing is fighting.
        if (BY_MOB.isEmpty()) return false;
        Fighter f = BY_MOB.get(mob);
        if (f == null) return false;
        try {
            // Errors are swallowed and the method still returns true, so the caller treats the mob
            // as driven. The once-only flag is never reset, not even on SERVER_STOPPED.
            f.drive();
        } catch (Throwable t) {
            if (!errorLogged) {
                errorLogged = true;
                LOG.error("[CustomCobbleBattle] error moving a fighter (logged once)", t);
            }
        }
        return true;
    }

    /** Every active fighter. */
    public static @Nullable Collection<Fighter> fighters() { return BY_MOB.values(); }

    /** The cast targeting {@code mob}, or null. */
    public static Cast castAt(class_1308 mob) {
        // A linear scan: the first fighter whose cast targets the mob wins.
        for (Fighter f : BY_MOB.values()) if (f.cast != null && f.cast.target() == mob) return f.cast;
        return null;
    }

    // ─── packets ───
    private static void onInput(class_3222 p, Packets.InputC2S in) {
        Session s = SESSIONS.get(p.method_5667());
        if (s == null || s.ended) return;
        // Untrusted client input: clamp to the valid ranges and reject non-finite floats.
        s.forward  = clamp(in.forward());
        s.strafe   = clamp(in.strafe());
        s.yaw      = Float.isFinite(in.yaw())   ? class_3532.method_15393(in.yaw()) : s.yaw;
        s.pitch    = Float.isFinite(in.pitch()) ? Math.max(-90f, Math.min(90f, in.pitch())) : s.pitch;
        // Only the low three bits survive, e.g. 0x0F becomes 0x07.
        s.keys     = in.keys() & 0x07; // drop unknown bits
        // This is stamped before the authority and sequence checks, so ignored or stale packets
        // still keep the session clear of the 300-tick no-signal release in tickSession.
        s.lastInput = tick;
        // Only the current client-driven run moves the mob; server-driven mode or a stale epoch is ignored.
        if (!s.clientAuth || in.epoch() != s.epoch) return;
        // An older or repeated sequence number is dropped.
        if (s.lastSeq >= 0 && in.seq() - s.lastSeq <= 0) return;
        // A failure here must not spam the log every packet: catch, log once.
        if (s.mob.method_31481() || !s.mob.method_5805()) return;
        try { s.applyClientMove(in); } catch (Throwable t) {
            if (!moveErrorLogged) { moveErrorLogged = true;
                LOG.error("[CustomCobbleBattle] error applying a client move (logged once)", t); }
        }
    }

    /** Clamps to [-1,1], mapping non-finite (NaN/±Inf) to 0. */
    private static float clamp(float v) { return Float.isFinite(v) ? Math.max(-1f, Math.min(1f, v)) : 0f; }

    private static void onAction(class_3222 p, Packets.ActionC2S a) {
        Session s = SESSIONS.get(p.method_5667());
        switch (a.op()) {
            case Proto.A_CAST -> { // cast
                if (s == null) return;
                // b is an entity id in the mob's world; a negative id or a non-living entity gives
                // no hint.
                class_1297 hint = a.b() >= 0 ? s.mob.method_37908().method_8469(a.b()) : null;
                // A non-finite or all-zero aim vector means no aim and becomes null.
                class_243 aim = (Float.isFinite(a.x()) && Float.isFinite(a.y()) && Float.isFinite(a.z())
                        && (a.x() != 0f || a.y() != 0f || a.z() != 0f)) ? new class_243(a.x(), a.y(), a.z()) : null;
                s.tryCast(a.a(), hint instanceof class_1309 le ? le : null, aim);
                s.sendState(true);
            }
            case Proto.A_LOCK -> { // lock on
                if (s == null) return;
                class_1297 e = a.a() >= 0 ? s.mob.method_37908().method_8469(a.a()) : null;
                // A target must pass Combat.targetable and be under 48 blocks away; anything else
                // stores -1 (no lock).
                s.lockId = (e != null && Combat.targetable(s, e) && e.method_5739(s.mob) < 48) ? e.method_5628() : -1;
                // In the arena any lock request goes to the rival.
                class_1308 rival = Arenas.rival(s.mob);
                // Any non-negative request, even one rejected above, locks onto a live rival. A
                // negative id still clears the lock.
                if (rival != null && a.a() >= 0 && !rival.method_31481()) s.lockId = rival.method_5628();
                s.sendState(true);
            }
            case Proto.A_DODGE -> { // dodge in the direction the client sent
                // Only x and z are used; the dodge direction is always horizontal.
                if (s != null && Float.isFinite(a.x()) && Float.isFinite(a.z())) {
                    Tumble.quickRise(s);
                    s.dodge(new class_243(a.x(), 0, a.z()));
                }
            }
            case Proto.A_EXIT -> { if (s != null && !EventHooks.locked(p)) end(s, p, null); }
            case Proto.A_MENU -> { if (!EventHooks.locked(p)) sendMenu(p); }
            case Proto.A_SET -> { if (!EventHooks.locked(p)) setSlot(p, a.a(), a.s()); }
            case Proto.A_TOGGLE -> { // take control (J), or let go while controlling
                if (EventHooks.locked(p)) return;
                // Without free_control, J only ends a running session.
                if (s == null && !CustomCobbleBattle.config.free_control) return;
                if (s != null) { end(s, p, null); return; }
                // The lookup uses the player's world, not a mob's, because no session exists yet.
                class_1297 e = a.a() >= 0 ? p.method_51469().method_8469(a.a()) : null;
                class_1308 tgt = (e instanceof class_1308 m && Cobble.isPokemon(m)) ? m : null;
                if (tgt != null && !mayControl(p, tgt)) tgt = null; // can't take over someone else's mon
                if (tgt == null) tgt = nearestOwn(p);
                if (tgt == null) { msg(p, "§7Send out your Pokémon (or look at one of yours) and press §eJ§7. To try it: §e/ccb pikachu"); return; }
                String err = start(p, tgt, false);
                if (err != null) msg(p, "§c" + err);
            }
            case Proto.A_NOPRED -> {
                // The client's movement failed on its side: the server moves the mob from now on.
                if (s != null && !s.noPred) {
                    s.noPred = true;
                    LOG.warn("[CustomCobbleBattle] {}: client movement failed on their side, the server moves {} now", s.playerName, s.species);
                }
            }
            case Proto.A_RESYNC -> { if (s != null) s.resync(); }
            case Proto.A_PREDOK -> {
                // The client may move the mob again.
                if (s != null && s.noPred) {
                    s.noPred = false;
                    LOG.info("[CustomCobbleBattle] {}: client movement back on", s.playerName);
                }
            }
            case Proto.A_CHAIN -> { // start a chain
                if (s == null) return;
                s.tryChain();
                s.sendState(true);
            }
            case Proto.A_RELEASE -> { // let go of a held chain
                if (s == null) return;
                class_1297 e = a.b() >= 0 ? s.mob.method_37908().method_8469(a.b()) : null;
                class_243 aim = (Float.isFinite(a.x()) && Float.isFinite(a.y()) && Float.isFinite(a.z())
                        && (a.x() != 0f || a.y() != 0f || a.z() != 0f)) ? new class_243(a.x(), a.y(), a.z()) : null;
                s.letGo(a.a(), e instanceof class_1309 le ? le : null, aim);
            }
            case Proto.A_BASIC -> { // plain attack
                if (s == null) return;
                class_1297 e = a.b() >= 0 ? s.mob.method_37908().method_8469(a.b()) : null;
                class_243 aim = (Float.isFinite(a.x()) && Float.isFinite(a.y()) && Float.isFinite(a.z())
                        && (a.x() != 0f || a.y() != 0f || a.z() != 0f)) ? new class_243(a.x(), a.y(), a.z()) : null;
                s.tryBasic(e instanceof class_1309 le ? le : null, aim);
                s.sendState(true);
            }
            case Proto.A_ITEM -> { // use an item
                if (s == null) return;
                if (EventHooks.item(p)) return;
                String no = Items.use(s, p);
                if (no != null) msg(p, "§7" + no);
            }
            case Proto.A_GUARD -> { // guard up/down (a: nonzero = up)
                if (s == null) return;
                if (a.a() != 0) Guard.raise(s); else Guard.lower(s);
                s.sendState(true);
            }
            default -> { }
        }
    }

    /** Whether {@code p} may take over {@code mob}: its owner, or a player with
     *  `control_any_permission_level`. */
    static boolean mayControl(class_3222 p, class_1308 mob) {
        java.util.UUID o = Cobble.owner(mob);
        if (o != null && o.equals(p.method_5667())) return true;
        return p.method_5687(CustomCobbleBattle.config.control_any_permission_level);
    }

    private static @Nullable class_1308 nearestOwn(class_3222 p) {
        // Distances are compared squared: 32 blocks gives 1024. A mob at exactly 32 blocks is
        // excluded because the test is strict.
        class_1308 best = null; double bestSq = 32 * 32;
        for (class_1297 e : p.method_51469().method_8333(p, p.method_5829().method_1014(32),
                x -> Cobble.isPokemon(x) && x.method_5805())) {
            if (!(e instanceof class_1308 m)) continue;
            java.util.UUID o = Cobble.owner(m);
            if (o == null || !o.equals(p.method_5667())) continue;
            double d = e.method_5858(p);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    // ── moveset menu ──
    /** All moves this species can learn (static learnset). */
    public static java.util.List<Move> learnable(String species) {
        java.util.List<Move> out = new java.util.ArrayList<>();
        // Ids unknown to MoveBook are skipped, and learnset order is kept.
        for (String id : MoveBook.learnset(species)) { Move mv = MoveBook.get(id); if (mv != null) out.add(mv); }
        return out;
    }

    public static void sendMenu(class_3222 p) {
        Session s = SESSIONS.get(p.method_5667());
        if (s == null) { msg(p, "§7Take control of a Pokémon first (§eJ§7 or §e/ccb pikachu§7)."); return; }
        java.util.List<String> moves = new java.util.ArrayList<>();
        for (Move m : s.allowed()) moves.add(m.wire());
        java.util.List<String> eq = new java.util.ArrayList<>();
        for (Move m : s.slots) eq.add(m == null ? "" : m.id);
        Net.send(p, new Packets.MenuS2C(s.species, Cobble.displayName(s.mob), moves, eq, s.ownMoves ? 1 : 0));
    }

    /** Puts move {@code id} into slot 0-3; a negative slot resets to this species' default set. */
    private static void setSlot(class_3222 p, int slot, String id) {
        Session s = SESSIONS.get(p.method_5667());
        if (s == null) return;
        // Don't change the moveset while a move is being cast; just resend the menu.
        if (s.cast != null) { sendMenu(p); return; }

        // A negative slot resets whatever the id is; an empty id with a slot of 0 or more does
        // nothing.
        if (id == null || id.isEmpty() || slot < 0) {
            if (slot < 0) { // reset to the species' default set
                Loadouts.clear(p.method_5667(), s.species);
                s.loadSlots(true);
                s.sendState(true);
                sendMenu(p);
            }
            return;
        }
        if (slot > 3) return;
        // Moves are matched by id among allowed() only; if ids repeat, the last match wins.
        Move m = null; for (Move x : s.allowed()) if (x.id.equals(id)) m = x;
        if (m == null) return;
        Move[] next = s.slots.clone();
        // Compared by reference. Example: slots [A,B,C,D], put C in slot 0 gives [C,B,A,D]. If
        // slot 0 was empty, C's old slot becomes empty.
        for (int i = 0; i < 4; i++) if (i != slot && next[i] == m) next[i] = next[slot]; // already in another slot → swap
        next[slot] = m;
        s.setSlots(next, true);
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Move x : s.slots) ids.add(x == null ? "" : x.id);
        // Stored per player and species, with "" for an empty slot.
        Loadouts.set(p.method_5667(), s.species, ids);
        // A manual edit clears ownMoves, which the menu reports as 0.
        s.ownMoves = false;
        s.sendState(true);
        sendMenu(p);
    }

    // ─── player-driven control ───

    /**
     * Takes control of {@code mob}. Returns an error message, or null on success. A temporary mob
     * vanishes when control ends.
     */
    public static @Nullable String start(class_3222 p, class_1308 mob, boolean temporary) {
        return start(p, mob, temporary, null);
    }

    /** Same, carrying over state from a previous session when {@code from} is given. */
    public static @Nullable String start(class_3222 p, class_1308 mob, boolean temporary,
                                         @Nullable Session.Carry from) {
        if (SESSIONS.containsKey(p.method_5667())) return "Ya estás controlando un Pokémon (J para soltarlo).";
        if (!Cobble.isPokemon(mob)) return "Solo puedes controlar Pokémon.";
        if (!mob.method_5805() || mob.method_31481()) return "Ese Pokémon ya no está.";
        if (Cobble.battling(mob)) return "Ese Pokémon está en un combate de Cobblemon.";
        if (!ServerPlayNetworking.canSend(p, Packets.StateS2C.TYPE))
            return "Necesitas TownExtend actualizado en tu cliente.";
        // Another player already controls it?
        Fighter other = BY_MOB.get(mob);
        if (other instanceof Session) return "Otro jugador ya lo controla.";
        Combatant c = Combat.get(mob);
        if (c.fainted || Combat.hp(mob) <= 0) return "It has fainted.";
        for (class_1297 pass : mob.method_5685()) {
            if (pass instanceof class_1657) return "Alguien lo está montando.";
        }
        // An AI fighter on it is dropped before the player takes over; the mob itself stays.
        if (other instanceof AiFighter ai) detachAi(ai);

        Session s = new Session(p, mob, temporary, from);
        // Persist what's needed to undo this (gamemode/position + the temp summon) BEFORE changing the
        // player/mob, so a reconnect can restore them.
        Pending.Entry pe = new Pending.Entry();
        pe.gamemode = s.prevMode.method_8379();
        pe.dim = s.startDim.method_29177().toString();
        pe.x = s.sx; pe.y = s.sy; pe.z = s.sz;
        pe.yaw = s.syaw; pe.pitch = s.spitch;
        pe.tempMob = temporary ? mob.method_5667().toString() : null;
        Pending.put(p.method_5667(), pe);
        mob.method_5942().method_6340();
        mob.method_5980(null);
        if (mob.method_5765()) mob.method_5848();
        if (!p.method_7325()) p.method_7336(class_1934.field_9219); // the player watches as a spectator
        // When the mob is in another world, the player is moved there first so the camera can
        // attach to it.
        if (p.method_37908() != mob.method_37908() && mob.method_37908() instanceof class_3218 target) {
            p.method_14251(target, mob.method_23317(), mob.method_23318(), mob.method_23321(), mob.method_36454(), 0f);
        }
        // The player sees through the Pokémon until control ends.
        p.method_14224(mob);

        // The registries are filled only after every refusal check has passed, so a failed start
        // leaves nothing registered.
        SESSIONS.put(s.playerId, s);
        BY_MOB.put(mob, s);
        s.sendState(true);
        if (CustomCobbleBattle.config.client_prediction) s.toClient();

        // Start effect for the player, plus the Pokémon's cry.
        Net.send(p, new Packets.FxS2C(0, "~start", 1, mob.method_5628(), -1, (float) mob.method_23317(),
                (float) mob.method_23318(), (float) mob.method_23321(), 0f, 0f, 0f, 0, 40, 0));
        Cobble.cry(mob);
        LOG.info("[CustomCobbleBattle] {} controls {} #{}{}", s.playerName, s.species, mob.method_5628(), temporary ? " (temporary)" : "");
        return null;
    }

    /**
     * Removes a session and gives the player their own camera back, without moving them anywhere.
     */
    public static void detach(Session s, class_3222 p) {
        if (s.ended) return;
        s.ended = true;
        // The two-argument remove only drops the entry if it still maps to this session, so a
        // newer session for the same player survives.
        SESSIONS.remove(s.playerId, s);
        // Unlike end(), this neither moves the player nor restores the game mode and keeps the
        // Pending entry; restore() removes it.
        BY_MOB.remove(s.mob);
        s.release();
        Net.send(p, Packets.StateS2C.none());
        if (p.method_14242() != p) p.method_14224(p);
    }

    /** Returns a player to a saved pre-session place and game mode. */
    public static void restore(class_3222 p, Session.Carry c,
                               @Nullable class_5321<class_1937> dim, class_243 pos) {
        if (p.method_14242() != p) p.method_14224(p);
        MinecraftServer server = p.method_5682();
        // An unknown or absent dimension makes this null, and the saved start point is used
        // instead.
        class_3218 there = server == null ? null : (dim != null ? server.method_3847(dim) : null);
        class_3218 start = server == null ? null : server.method_3847(c.startDim());
        if (there != null && !CustomCobbleBattle.config.return_to_start) p.method_14251(there, pos.field_1352, pos.field_1351 + 0.2, pos.field_1350, p.method_36454(), p.method_36455());
        else if (start != null) p.method_14251(start, c.sx(), c.sy(), c.sz(), c.syaw(), c.spitch());
        if (p.method_7325() && c.prevMode() != class_1934.field_9219) p.method_7336(c.prevMode());
        p.method_38785();
        Pending.remove(p.method_5667()); // pending no longer needed
    }

    /** Releases a session. A temporary summon poofs out when released. */
    public static void end(Session s, @Nullable class_3222 p, @Nullable String message) {
        // The ended flag makes this idempotent; disconnect, tick checks, faints and server stop
        // can all reach the same session.
        if (s.ended) return;
        s.ended = true;
        SESSIONS.remove(s.playerId, s);
        BY_MOB.remove(s.mob);
        s.release();
        // If the player is offline, only the mob is handled below and the Pending entry stays for
        // the restore on JOIN.
        if (p == null) p = s.player();
        boolean arena = Arenas.in(s.mob.method_37908());
        if (p != null) {
            Net.send(p, Packets.StateS2C.none());
            if (p.method_14242() != p) p.method_14224(p);
            MinecraftServer server = p.method_5682();
            class_3218 back = (arena && s.backDim != null && server != null) ? server.method_3847(s.backDim) : null;
            if (back != null && !CustomCobbleBattle.config.return_to_start) {
                // Back to where the arena was entered from.
                p.method_14251(back, s.backPos.field_1352, s.backPos.field_1351 + 0.2, s.backPos.field_1350, s.backYaw, 0f);
            } else if (!CustomCobbleBattle.config.return_to_start && !arena || server == null) {
                // Otherwise the player stays where the Pokémon is.
                if (s.mob.method_37908() instanceof class_3218 ml && !s.mob.method_31481()) {
                    p.method_14251(ml, s.mob.method_23317(), s.mob.method_23318() + 0.2, s.mob.method_23321(), p.method_36454(), p.method_36455());
                }
            } else {
                class_3218 lvl = server.method_3847(s.startDim);
                if (lvl != null) p.method_14251(lvl, s.sx, s.sy, s.sz, s.syaw, s.spitch);
            }
            if (p.method_7325() && s.prevMode != class_1934.field_9219) p.method_7336(s.prevMode);
            p.method_38785();
            Pending.remove(p.method_5667()); // fully restored — nothing left to come back to
            if (message != null) p.method_7353(class_2561.method_43470(message), true);
        }
        // This runs after the player is moved, so the teleport to the Pokémon can still read the mob's
        // position before it is removed.
        if (s.temporary && !s.mob.method_31481()) {
            poof(s.mob);
            s.mob.method_31472();
        } else if (arena && !s.mob.method_31481() && !Combat.get(s.mob).fainted
                && Cobble.owner(s.mob) != null && !Cobble.recall(s.mob)) {
            // A live owned mob let go in the arena goes back to its ball; if that fails it is removed.
            s.mob.method_31472();
        }
        LOG.info("[CustomCobbleBattle] {} let go of {}", s.playerName, s.species);
    }

    /** Restores a player who left mid-session, using their persisted pre-session state. */
    private static void restorePending(class_3222 p) {
        if (SESSIONS.containsKey(p.method_5667())) return;
        // take() removes the entry, so a restore that throws is not retried on the next join.
        Pending.Entry e = Pending.take(p.method_5667());
        if (e == null) return;
        try {
            if (p.method_14242() != p) p.method_14224(p);
            // A malformed dimension string gives no teleport, but the game mode is still restored.
            class_2960 id = e.dim == null ? null : class_2960.method_12829(e.dim);
            MinecraftServer server = p.method_5682();
            class_3218 level = (id != null && server != null)
                    ? server.method_3847(class_5321.method_29179(class_7924.field_41223, id)) : null;
            if (level != null) p.method_14251(level, e.x, e.y, e.z, e.yaw, e.pitch);
            if (p.method_7325() && e.gamemode != class_1934.field_9219.method_8379()) p.method_7336(class_1934.method_8384(e.gamemode));
            p.method_38785();
            msg(p, "§7Your control of the Pokémon was interrupted; you're back where you were.");
        } catch (Throwable t) {
            LOG.warn("[CustomCobbleBattle] couldn't restore {}", p.method_7334().getName(), t);
        }
    }

    // ─── AI fighters ───

    /**
     * Called when {@code attacker} hits {@code target}: an AI fighter on it may switch to the new
     * attacker, and a free wild Pokémon starts fighting back when {@code wild_fight_back} is on.
     */
    public static void engage(class_1309 target, Fighter attacker) {
        if (!(target instanceof class_1308 mob) || !Cobble.isPokemon(mob)) return;
        Fighter existing = BY_MOB.get(mob);
        if (existing instanceof AiFighter ai) {
            // Switch targets only sometimes, unless the current target is missing or dead.
            if (ai.target == null || !ai.target.method_5805() || mob.method_59922().method_43057() < 0.35F) ai.target = attacker.mob;
            return;
        }
        if (existing != null) return; // already controlled by a player
        // Only unowned Pokémon that aren't in a Cobblemon battle fight back, and never as
        // temporary or passive.
        if (CustomCobbleBattle.config.wild_fight_back && Cobble.owner(mob) == null && !Cobble.battling(mob)) {
            AiFighter ai = new AiFighter(mob, attacker.mob, false, false);
            AIS.add(ai);
            BY_MOB.put(mob, ai);
            mob.method_5942().method_6340();
        }
    }

    /** Adds a temporary AI rival fighting {@code target}. */
    public static AiFighter rival(class_1308 mob, @Nullable class_1309 target, boolean passive) {
        // Unlike enlist(), a rival is always temporary and its navigation is not stopped.
        AiFighter ai = new AiFighter(mob, target, true, passive);
        AIS.add(ai);
        BY_MOB.put(mob, ai);
        // Stamping lastCombat keeps this mob in the health bars for 400 ticks (see sendBars).
        Combat.get(mob).lastCombat = tick;
        return ai;
    }

    /** Adds an AI fighter on {@code mob} fighting {@code target} and stops its navigation. */
    public static AiFighter enlist(class_1308 mob,
                                   @Nullable class_1309 target,
                                   boolean temporary, boolean passive) {
        AiFighter ai = new AiFighter(mob, target, temporary, passive);
        AIS.add(ai);
        BY_MOB.put(mob, ai);
        Combat.get(mob).lastCombat = tick;
        mob.method_5942().method_6340();
        return ai;
    }

    /** Removes an AI fighter without removing its mob, even a temporary one. */
    public static void detachAi(AiFighter ai) {
        // No poof: the mob stays in the world even when temporary.
        AIS.remove(ai);
        BY_MOB.remove(ai.mob);
        ai.release();
    }

    /** Ends an AI fighter (see {@link #disengage}). */
    public static void dismiss(AiFighter ai) {
        disengage(ai);
    }

    /** Ends an AI fighter; a temporary mob poofs away. */
    static void disengage(AiFighter ai) {
        AIS.remove(ai);
        BY_MOB.remove(ai.mob);
        ai.release();
        if (ai.temporary && !ai.mob.method_31481()) {
            poof(ai.mob);
            ai.mob.method_31472();
        }
    }

    /** A task queued by {@link #later}. */
    @Environment(EnvType.CLIENT)
    private record Later(long at, Runnable r) {}

    /** A fainted entity and the tick its faint animation is over. */
    @Environment(EnvType.CLIENT)
    record Faint(class_1309 e, long at) {}

    /** Starts {@code e}'s faint: marks it fainted, stops its fighter and everything aimed at it, plays
     *  the faint effects and queues its removal 40 ticks later. */
    public static void faint(class_1309 e, @Nullable Fighter by) {
        Combatant c = Combat.get(e);
        // This runs before absorb(), so an already-fainted entity is never offered to EventHooks
        // again. absorb() can cancel the faint entirely.
        if (c.fainted) return; // already counted — don't faint twice
        if (EventHooks.absorb(e, by)) return;
        c.fainted = true;
        c.faintAt = tick;
        EventHooks.fainted(e, by);
        Fighter f = fighter(e);
        if (f != null) f.interrupt();
        for (Fighter x : BY_MOB.values()) { // drop locks and chains aimed at it
            // Locks and chains on the fainted entity are cleared on every fighter, so none keeps
            // acting on it.
            if (x.lockId == e.method_5628()) x.lockId = -1;
            if (x.chainTarget == e) x.closeChain();
        }
        if (e.method_37908() instanceof class_3218 l) {
            Cobble.anim(e, Net.near(l, e.method_19538()), "faint", "cry");
            Net.fx(l, 0, "~faint", 2, e, by == null ? null : by.mob, e.method_19538(), null, 0, 40, 0);
        }
        // Horizontal velocity is zeroed and vertical velocity kept, so the mob can still fall but
        // won't slide.
        if (e instanceof class_1308 m) { m.method_5942().method_6340(); m.method_18800(0, m.method_18798().field_1351, 0); }
        // 40 ticks is two seconds at 20 ticks per second.
        FAINTS.add(new Faint(e, tick + 40));
    }

    /** Removal of fainted entities once their faint animation is over. */
    private static void tickFaints() {
        java.util.Iterator<Faint> it = FAINTS.iterator();
        while (it.hasNext()) {
            Faint f = it.next();
            if (tick < f.at) continue;
            it.remove();
            class_1309 e = f.e;
            // The fighter is unhooked here by hand instead of with disengage(), which would poof a
            // temporary mob. The variable is still read below to decide whether the mob poofs.
            Fighter fighter = fighter(e);
            if (fighter instanceof Session s) { // controlled → forced release
                end(s, null, null);
            } else if (fighter instanceof AiFighter ai) {
                AIS.remove(ai);
                BY_MOB.remove(ai.mob);
                ai.release();
            }
            if (e.method_31481()) continue;
            // An owned Pokémon goes back to its ball; wild ones poof when configured (or when temporary);
            // anything that isn't a Pokémon or a player is killed.
            boolean owned = Cobble.isPokemon(e) && Cobble.owner(e) != null;
            if (owned) {
                if (!Cobble.recall(e)) e.method_31472();
            } else if (Cobble.isPokemon(e)
                    && (CustomCobbleBattle.config.faint_wild_despawn || fighter instanceof AiFighter a && a.temporary)) {
                poof(e);
                e.method_31472();
            } else if (!Cobble.isPokemon(e) && !(e instanceof class_1657)) {
                e.method_5768();
            }
            // Whatever is still in the world stands up again.
            Combatant c = Combat.peek(e);
            // peek() creates no entry. Only entities still in the world get their fainted flag
            // cleared.
            if (c != null && !e.method_31481()) c.fainted = false;
        }
    }

    /** Smoke puff for an entity going away. */
    static void poof(class_1297 e) {
        if (e.method_37908() instanceof class_3218 l)
            Net.fx(l, 0, "~poof", 2, e, null, e.method_19538(), null, 0, 0, 0);
    }

    // ─── tick ───
    private static void serverTick(MinecraftServer srv) {
        tick++; // clock first — everything below reads the fresh value

        runLater();

        // Arena tick, wrapped so a throw can't skip the rest of the tick.
        try { Arenas.tick(srv); } catch (Throwable t) { LOG.error("[CustomCobbleBattle] arena error", t); }

        // Nothing fighting and nothing fainting: only the timed statuses and tumbles need a tick.
        if (BY_MOB.isEmpty() && FAINTS.isEmpty()) {
            Combat.tickStatuses(tick);
            Tumble.tickAll(tick);
            if (tick % 100 == 0) Combat.cleanup(tick);
            return;
        }

        // 1) Advance casts before the fighters move. A failing move is logged and cancelled.
        for (Fighter f : new ArrayList<>(BY_MOB.values())) { // snapshot: casts may remove fighters
            if (f.cast != null) {
                try { f.cast.tick(); }
                catch (Throwable t) {
                    LOG.error("[CustomCobbleBattle] error in a move ({})", f.cast.move.id, t);
                    f.cast.cancel();
                }
            }
        }

        // 2) Controlled players
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            try { tickSession(srv, s); }
            catch (Throwable t) {
                LOG.error("[CustomCobbleBattle] error in {}'s session", s.playerName, t);
                // A session that throws is ended with a message; the other sessions still tick.
                end(s, srv.method_3760().method_14602(s.playerId), "§cControl ended because of an error.");
            }
        }

        // 3) AI fighters, over a copy so one can't skip the rest.
        for (AiFighter ai : new ArrayList<>(AIS)) {
            try {
                // A removed, dead or battling mob's AI is dropped without a poof, even if
                // temporary.
                if (!ai.mob.method_31481() && ai.mob.method_5805() && !Cobble.battling(ai.mob)) {
                    ai.think();
                    // A bored but fainted AI is left for tickFaints to clean up.
                    if (ai.bored() && !Combat.get(ai.mob).fainted) disengage(ai);
                } else {
                    AIS.remove(ai); BY_MOB.remove(ai.mob); ai.release();
                }
            } catch (Throwable t) {
                LOG.error("[CustomCobbleBattle] AI error", t);
                disengage(ai);
            }
        }

        // 4) Status effects, then tumbles.
        try { Combat.tickStatuses(tick); }
        catch (Throwable t) { LOG.error("[CustomCobbleBattle] status error", t); }
        Tumble.tickAll(tick);

        // 5) Mobs whose faint animation is over get removed (see FAINTS above).
        tickFaints();

        // 6) Health bars to nearby players.
        if (tick % 5 == 0) sendBars(srv);

        // 7) Periodic cleanup of stale combat state.
        if (tick % 100 == 0) Combat.cleanup(tick);
    }

    private static void tickSession(MinecraftServer srv, Session s) {
        class_3222 p = srv.method_3760().method_14602(s.playerId);
        if (p == null) { end(s, null, null); return; }
        class_1308 m = s.mob;

        if (m.method_31481()) { end(s, p, "§7Your Pokémon is gone."); return; }
        // Fainted: control stays until the faint is over, with the server holding the mob still.
        if (Combat.get(m).fainted) {
            if (s.clientAuth) { s.toServer(); m.method_18799(class_243.field_1353); }
            s.streamServer();
            s.sendState(false);
            return;
        }
        if (!m.method_5805()) { end(s, p, "§7Your Pokémon is gone."); return; }

        // Runs once a second (every 20 ticks).
        if (tick % 20 == 0) HubCompat.release(p, m);

        // The player no longer watches through the mob, or left spectator mode → released.
        if (p.method_14242() != m) { end(s, p, null); return; }
        if (!p.method_7325()) { end(s, p, null); return; }
        if (p.method_37908() != m.method_37908()) { end(s, p, "§7Your Pokémon changed dimension."); return; }

        // No signal from the client in too long → release.
        if (tick - s.lastInput > 300) { end(s, p, "§7Control ended (no signal from your client)."); return; }

        // Distance cap from the start point, only checked in the start dimension.
        double max = CustomCobbleBattle.config.max_distance_from_start;
        // Compared squared: max 64 gives 4096. A max of 0 or less disables the cap.
        if (max > 0 && m.method_37908().method_27983() == s.startDim
                && m.method_5649(s.sx, s.sy, s.sz) > max * max) {
            end(s, p, "§7You went too far from where you started.");
            return;
        }

        if (Cobble.battling(m)) { end(s, p, "§7Your Pokémon entered a Cobblemon battle."); return; }

        // ── Movement authority ──
        // With client_prediction on the owner's client moves the Pokémon; otherwise, or when the session
        // asks for it, the server drives it. clientAuth = which one applies this tick.
        boolean server = s.wantsServer() || !CustomCobbleBattle.config.client_prediction;
        // Authority only switches when it differs from the current mode.
        if (server && s.clientAuth) s.toServer();
        else if (!server && !s.clientAuth) s.toClient();

        if (s.clientAuth) {
            s.clientTick(tick);
            s.updatePose(s.cGround, s.cWater, s.clientSpeed);
        } else {
            // Horizontal speed only. For example, dx 0.3 and dz 0.4 give 0.5.
            double dx = m.method_23317() - m.field_6014, dz = m.method_23321() - m.field_5969;
            s.updatePose(m.method_24828(), m.method_5799(), Math.sqrt(sq(dx) + sq(dz)));
            s.streamServer();
        }
        s.sendState(false);
    }

    /** Square helper. */
    static double sq(double v) { return v * v; }

    // ─── health bars ───
    private static void sendBars(MinecraftServer srv) {
        // Combatants = recently fought / fainted / active entries ∪ the fighters themselves.
        java.util.List<class_1309> fighting = new java.util.ArrayList<>();
        long now = tick;
        for (Combatant c : Combat.all()) {
            class_1309 e = c.entity;
            // Included: driven entities, fainted ones, and any hit within the last 400 ticks (20
            // seconds).
            if (e != null && !e.method_31481() && (fighter(e) != null || now - c.lastCombat < 400 || c.fainted))
                fighting.add(e);
        }
        for (Fighter f : BY_MOB.values())   if (!fighting.contains(f.mob))   fighting.add(f.mob);
        if (fighting.isEmpty()) return;

        for (class_3222 p : srv.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(p, Packets.BarsS2C.TYPE)) continue;
            // Distances are measured from the entity the player views through, so a controller's
            // bars follow the mob.
            class_243 eye = p.method_14242().method_19538();
            java.util.List<class_1309> near = new java.util.ArrayList<>();
            for (class_1309 e : fighting) { // only within this player's bar range, and nobody hidden
                if (e.method_37908() == p.method_37908() && e.method_19538().method_1025(eye) < EventHooks.barRange(p)
                        && !EventHooks.hidden(e)) near.add(e);
            }
            if (near.isEmpty()) continue;
            near.sort(java.util.Comparator.comparingDouble(e -> e.method_19538().method_1025(eye)));
            // The 16 nearest are sent, as 6 ints each: entity id, hp, max hp, level (0 for
            // non-Pokémon), status bits and type color.
            int n = Math.min(16, near.size());
            int[] data = new int[n * 6];
            java.util.List<String> names = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                class_1309 e = near.get(i); Combatant c = Combat.get(e);
                Fighter f = fighter(e);
                java.util.List<String> types = Combat.types(e);
                int st = c.statusBits(now);
                // These flags are ORed onto statusBits: 0x800 AI, 0x1000 session, 0x400 casting,
                // 0x1000000 guard, 0x2000 wild Pokémon. The client can only tell them apart if
                // statusBits leaves these bits clear.
                if (f instanceof AiFighter) st |= 0x800;
                if (f instanceof Session)   st |= 0x1000;
                if (f != null && f.cast != null) st |= 0x400;
                if (f != null && f.guard)   st |= 0x1000000;
                if (Combat.pokemon(e) && Cobble.owner(e) == null) st |= 0x2000;
                int k = i * 6;
                data[k] = e.method_5628(); data[k + 1] = Combat.hp(e); data[k + 2] = Combat.maxHp(e);
                data[k + 3] = Combat.pokemon(e) ? Cobble.level(e) : 0;
                // A typeless entity is colored as "normal".
                data[k + 4] = st; data[k + 5] = Types.color(types.isEmpty() ? "normal" : types.get(0));
                String lbl = Cobble.displayName(e);
                // A controlled mob's label gets the player name on a second line.
                if (f instanceof Session s) lbl += "\n" + s.playerName;
                names.add(lbl);
            }
            Net.send(p, new Packets.BarsS2C(data, names));
        }
    }

    public static void msg(class_3222 p, String s) {
        p.method_7353(class_2561.method_43470(s), true);
    }

    /** One line per session, AI fighter and arena. */
    public static java.util.List<String> describe() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Session s : SESSIONS.values())
            out.add(s.playerName + " → " + s.species + " #" + s.mob.method_5628());
        for (AiFighter a : AIS)
            out.add("IA → " + Cobble.species(a.mob) + " #" + a.mob.method_5628() + (a.passive ? " (pasivo)" : ""));
        out.addAll(Arenas.describe());
        return out;
    }

    /** Heals a fighter to full and clears its combat state. */
    public static void healAll(class_1308 m) {
        Combat.heal(m, Combat.maxHp(m));
        Combatant c = Combat.get(m);
        // fainted is cleared explicitly after reset().
        c.reset();
        c.fainted = false;
    }

    /** The entity's current world. */
    static class_1937 levelOf(class_1297 e) { return e.method_37908(); }
}
