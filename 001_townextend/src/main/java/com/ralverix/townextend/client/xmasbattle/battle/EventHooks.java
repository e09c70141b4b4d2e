package com.ralverix.townextend.client.xmasbattle.battle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Hooks a mod can install to adjust battle rules, plus the battle verbs it can call. The default
 * listener changes nothing.
 */
@Environment(EnvType.CLIENT)
public final class EventHooks {
    private EventHooks() {}

    /** A hook set. Every method has a do-nothing default; a mod overrides the ones it needs. */
    @Environment(EnvType.CLIENT)
    public interface Listener {
        /** The final damage dealt. */
        default int damage(Fighter attacker, net.minecraft.class_1309 target, int damage) { return damage; }

        /** May {@code by} target {@code target} at all? True = allowed. */
        default boolean allow(Fighter by, net.minecraft.class_1309 target) { return true; }

        /** The speed multiplier on {@code fighter}. */
        default double speed(Fighter fighter) { return 1.0; }

        /** Adjusts a stun's length in ticks. */
        default int stun(net.minecraft.class_1309 target, int ticks) { return ticks; }

        /** Adjusts a rest's length in ticks. */
        default int rest(net.minecraft.class_1309 target, int ticks) { return ticks; }

        /** True if this target can't be knocked around. */
        default boolean steady(net.minecraft.class_1309 target) { return false; }

        /** Extra blast range for a charge. */
        default double blast(Fighter fighter, double charge) { return 0.0; }

        /** True exempts {@code e} from slowing. */
        default boolean unslowed(net.minecraft.class_1309 e) { return false; }

        /** The bar's range for {@code p}. */
        default double barRange(net.minecraft.class_3222 p) { return 2304.0; }

        /** A move's cooldown in ticks. */
        default int cooldown(Fighter fighter, int ticks) { return ticks; }

        /** A hit that would KO {@code e}: true = absorb it. */
        default boolean absorb(net.minecraft.class_1309 e, @org.jetbrains.annotations.Nullable Fighter by) { return false; }

        /** Called when {@code e} faints. */
        default void fainted(net.minecraft.class_1309 e, @org.jetbrains.annotations.Nullable Fighter by) {}

        /** True locks the whole bar for {@code p}. */
        default boolean locked(net.minecraft.class_3222 p) { return false; }

        /** True blocks the item bar for {@code p}. */
        default boolean item(net.minecraft.class_3222 p) { return false; }

        /** True if {@code by}'s damage may reach players. */
        default boolean hitsPlayers(Fighter by) { return false; }

        /** True suppresses this caster's effects. */
        default boolean quietFx(net.minecraft.class_1297 caster) { return false; }
    }

    /**
     * The volatile listener makes an installed hook set visible to every thread reading it.
     */
    private static final Listener NONE = new Listener() {};
    /** The active hook set. */
    private static volatile Listener listener = NONE;
    /**
     * A single flag covers all hooks, so only the first listener failure is ever logged.
     */
    private static boolean warned;

    /** Installs a hook set; null restores the defaults. Listener failures are logged once and fall back
     *  to the default result. */
    public static void listen(@org.jetbrains.annotations.Nullable Listener l) { listener = l == null ? NONE : l; }

    private static void warn(Throwable t) {
        if (!warned) { warned = true; com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.LOG
                .error("[XmasBattle] the event's listener failed (shown once)", t); }
    }

    // ---- the callbacks the battle engine calls ----

    static int damage(Fighter a, net.minecraft.class_1309 t, int d) {
        // The hook's result is floored at 1, so a listener can't cancel a hit. If the hook throws,
        // the raw d is returned without that floor.
        try { return java.lang.Math.max(1, listener.damage(a, t, d)); } catch (Throwable th) { warn(th); return d; }
    }
    static boolean allow(Fighter b, net.minecraft.class_1309 t) {
        try { return listener.allow(b, t); } catch (Throwable th) { warn(th); return true; }
    }
    static double speed(Fighter f) {
        // A result outside the open range (0.2, 4.0) is replaced by 1.0. For example, 0.2 or 4.0
        // gives 1.0, and NaN fails both comparisons, so it also gives 1.0.
        try { double s = listener.speed(f); return s > 0.2 && s < 4.0 ? s : 1.0; } catch (Throwable th) { warn(th); return 1.0; }
    }
    // ---- the battle verbs a mod can call ----
    /** Mobs granted flight. */
    private static final java.util.Set<java.util.UUID> FLYERS = new java.util.HashSet<>();
    public static void allowFlight(net.minecraft.class_1308 mob) { FLYERS.add(mob.method_5667()); }

    /** Mobs kept on the ground. */
    private static final java.util.Set<java.util.UUID> GROUNDED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Grounding removes flight, but a later allowFlight leaves the mob in both sets.
     */
    public static void ground(net.minecraft.class_1308 mob) { GROUNDED.add(mob.method_5667()); FLYERS.remove(mob.method_5667()); }
    /** Whether an entity can fly; false on any failure. */
    public static boolean flier(net.minecraft.class_1297 e) {
        // A null entity and any exception from the lookup both read as unable to fly.
        try { return e != null && Cobble.canFly(e); } catch (Throwable t) { return false; }
    }
    static boolean grounded(net.minecraft.class_1308 mob) { return !GROUNDED.isEmpty() && GROUNDED.contains(mob.method_5667()); }
    static boolean flies(net.minecraft.class_1308 mob) { return !FLYERS.isEmpty() && FLYERS.contains(mob.method_5667()); }

    /** A mob's stats. */
    public static int[] stats(net.minecraft.class_1308 mob) { return Cobble.stats(mob); }

    /** A move's English name, "" if unknown. */
    public static String moveName(String id) {
        com.ralverix.townextend.client.xmasbattle.moves.Move m = com.ralverix.townextend.client.xmasbattle.moves.MoveBook.get(id);
        return m == null ? "" : m.en;
    }

    /** Deals a fixed amount of damage through the battle's HP, fainting the target at zero. */
    public static void strike(net.minecraft.class_1308 by, net.minecraft.class_1309 target, int amount) {
        try {
            // Removed or dead targets, and amounts of zero or less, change nothing.
            if (target == null || target.method_31481() || !target.method_5805() || amount <= 0) return;
            if (!(target.method_37908() instanceof net.minecraft.class_3218 level)) return;
            Combatant c = Combat.get(target);
            if (c.fainted) return;
            int hp = Combat.hp(target);
            int max = Combat.maxHp(target);
            if (hp <= 0) return;
            // Example: 30 HP hit for 50 leaves 0. The 30 actually lost is reported and credited,
            // not the 50.
            int after = Math.max(0, hp - amount);
            Fighter f = by == null ? null : BattleManager.fighter(by);
            Combat.setHp(target, after, f, hp - after);
            Net.hit(level, target, hp - after, after, max, 0x400);
            // Only Pokémon go through faint. Other entities are left at 0 battle HP. If faint
            // throws, method_31472 is called on the target instead.
            if (after <= 0 && Combat.pokemon(target)) {
                try { BattleManager.faint(target, f); }
                catch (Throwable t) { warn(t); target.method_31472(); }
            }
        } catch (Throwable t) { warn(t); }
    }

    /** The current blow's kind, set around each move execution. */
    private static boolean meleeNow, basicNow;
    private static String typeNow = "";
    static void blow(boolean melee, boolean basic, String type) {
        // Shared static state: the values describe whichever blow was set last. A null type is
        // stored as "".
        meleeNow = melee; basicNow = basic; typeNow = type == null ? "" : type.toLowerCase(java.util.Locale.ROOT);
    }
    public static String type() { return typeNow; }
    public static boolean basic() { return basicNow; }
    public static boolean melee() { return meleeNow; }

    /** Plays a move's effect at a phase ('W', 'R', or anything else for the last one). */
    public static void official(String move, char phase, net.minecraft.class_1297 caster,
            net.minecraft.class_1297 target, net.minecraft.class_243 point) {
        try {
            // A null or empty move and a null caster are ignored.
            if (move == null || move.isEmpty() || caster == null) return;
            int p = phase == 'W' ? 0
                  : phase == 'R' ? 1
                  : 2;
            com.ralverix.townextend.client.xmasbattle.fx.Official.play(move, p, caster, target, point);
        } catch (Throwable t) { warn(t); }
    }

    /** True to suppress this caster's effects. False for a null caster. */
    public static boolean quietFx(@org.jetbrains.annotations.Nullable net.minecraft.class_1297 caster) {
        if (caster == null) return false;
        try { return listener.quietFx(caster); } catch (Throwable t) { warn(t); return false; }
    }

    static int stun(net.minecraft.class_1309 target, int ticks)  {
        // Stuns are floored at 1 tick, but rests at 0, so a hook may cancel a rest but not a stun.
        // If the hook throws, the unclamped ticks are returned.
        try { return java.lang.Math.max(1, listener.stun(target, ticks)); } catch (Throwable t) { warn(t); return ticks; }
    }
    static int rest(net.minecraft.class_1309 target, int ticks) {
        try { return java.lang.Math.max(0, listener.rest(target, ticks)); } catch (Throwable t) { warn(t); return ticks; }
    }

    static boolean steady(net.minecraft.class_1309 target) {
        try { return listener.steady(target); } catch (Throwable t) { warn(t); return false; }
    }

    /** Extra blast range for a charge, clamped to 0..12. */
    public static double blast(Fighter fighter, double charge) {
        try { return java.lang.Math.max(0.0, java.lang.Math.min(12.0, listener.blast(fighter, charge))); }
        catch (Throwable t) { warn(t); return 0.0; }
    }
    static boolean unslowed(net.minecraft.class_1309 e) {
        try { return listener.unslowed(e); } catch (Throwable t) { warn(t); return false; }
    }
    static double barRange(net.minecraft.class_3222 p) {
        // The fallback equals the interface default, 48 × 48 = 2304.
        try { return listener.barRange(p); } catch (Throwable t) { warn(t); return 48.0 * 48.0; }
    }

    /** Marks an entity hidden. */
    public static void hide(net.minecraft.class_1297 e) {
        if (e != null) HIDDEN.add(e.method_5667());
    }
    static int cooldown(Fighter fighter, int ticks)  {
        // Floored at 1, so a hook can't remove a cooldown entirely.
        try { return java.lang.Math.max(1, listener.cooldown(fighter, ticks)); } catch (Throwable t) { warn(t); return ticks; }
    }
    static boolean absorb(net.minecraft.class_1309 e, @org.jetbrains.annotations.Nullable Fighter by) {
        try { return listener.absorb(e, by); } catch (Throwable t) { warn(t); return false; }
    }

    static void fainted(net.minecraft.class_1309 e, @org.jetbrains.annotations.Nullable Fighter by) {
        try { listener.fainted(e, by); } catch (Throwable t) { warn(t); }
    }

    static boolean hitsPlayers(Fighter by) {
        // With a null attacker the listener is never asked.
        try { return by != null && listener.hitsPlayers(by); } catch (Throwable t) { warn(t); return false; }
    }
    static boolean locked(net.minecraft.class_3222 p) {
        try { return listener.locked(p); } catch (Throwable t) { warn(t); return false; }
    }
    static boolean item(net.minecraft.class_3222 p) {
        try { return listener.item(p); } catch (Throwable t) { warn(t); return false; }
    }

    /** The battle clock in ticks. */
    public static long now() { return BattleManager.now(); }

    /** Enlists a mob as an AI fighter dueling {@code target} with the given aggro (at least 0.25).
     *  Reuses an existing AI fighter. */
    public static void enemy(net.minecraft.class_1308 mob, @org.jetbrains.annotations.Nullable net.minecraft.class_1309 target, double aggro) {
        Fighter f = BattleManager.fighter(mob);
        // An existing AI fighter is reused, with its duel, aggro and target overwritten. Otherwise
        // the mob is enlisted fresh.
        AiFighter ai = f instanceof AiFighter a ? a : BattleManager.enlist(mob, target, true, false);
        ai.duel = true;
        // Example: an aggro of 0 or below becomes 0.25.
        ai.aggro = java.lang.Math.max(0.25, aggro);
        ai.setTarget(target);
    }

    /** Enlists a mob as a hidden training dummy that can't be juggled. */
    public static void dummy(net.minecraft.class_1308 mob) {
        Fighter f = BattleManager.fighter(mob);
        AiFighter ai = f instanceof AiFighter a ? a : BattleManager.enlist(mob, null, false, true);
        ai.duel = true;
        // Long.MAX_VALUE means the clock never ends this immunity. Only dismiss clears it.
        Combat.get(mob).juggleImmuneUntil = Long.MAX_VALUE;
        HIDDEN.add(mob.method_5667());
    }

    private static final java.util.Set<java.util.UUID> HIDDEN = new java.util.HashSet<>();
    static boolean hidden(net.minecraft.class_1297 e) { return !HIDDEN.isEmpty() && HIDDEN.contains(e.method_5667()); }
    /** Sends an AI mob toward {@code to} at a set pace. Null clears. */
    public static void runTo(net.minecraft.class_1308 mob, @org.jetbrains.annotations.Nullable net.minecraft.class_243 to, double pace) {
        if (BattleManager.fighter(mob) instanceof AiFighter ai) { ai.runTo = to; ai.runPace = pace; }
    }

    /** Strikes {@code target} for {@code amount} with no attacker, then shoves it by {@code push}. */
    public static void punch(net.minecraft.class_1308 target, int amount, net.minecraft.class_243 push) {
        try {
            strike(null, target, amount);
            // strike may have fainted or removed the target. In that case no animation or push
            // follows.
            if (target.method_31481() || !target.method_5805() || Combat.get(target).fainted) return;
            Cobble.clip(target, "hurt");
            // A fighter takes the push as a knock; otherwise set the velocity directly.
            Fighter f = BattleManager.fighter(target);
            if (f != null) f.knock(push, 6);
            else { target.method_5762(push.field_1352, push.field_1351, push.field_1350); target.field_6037 = true; }
        } catch (Throwable t) { warn(t); }
    }

    /** Plays named animations on a mob for everyone near. */
    public static void act(net.minecraft.class_1308 mob, String... names) {
        try {
            if (mob.method_37908() instanceof net.minecraft.class_3218 l)
                Cobble.anim(mob, Net.near(l, mob.method_19538()), names);
        } catch (Throwable t) { warn(t); }
    }

    /** Whether {@code e} has fainted. */
    public static boolean fainting(net.minecraft.class_1309 e) {
        Combatant c = Combat.peek(e);
        return c != null && c.fainted;
    }

    /** Points an AI mob at a new target; does nothing if the target is unchanged. */
    public static void target(net.minecraft.class_1308 mob, @org.jetbrains.annotations.Nullable net.minecraft.class_1309 target) {
        // Targets are compared by identity, so a different object for the same entity still
        // retargets.
        if (BattleManager.fighter(mob) instanceof AiFighter ai && ai.target != target) ai.setTarget(target);
    }

    /** The target of an AI mob, or null. */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.class_1309 targetOf(net.minecraft.class_1308 mob) {
        return BattleManager.fighter(mob) instanceof AiFighter ai ? ai.target : null;
    }

    /** Dismisses a mob's AI fighter and clears its juggle immunity. */
    public static void dismiss(net.minecraft.class_1308 mob) {
        if (BattleManager.fighter(mob) instanceof AiFighter ai) BattleManager.dismiss(ai);
        // Juggle immunity is cleared even when the mob had no AI fighter.
        Combatant c = Combat.peek(mob);
        if (c != null) c.juggleImmuneUntil = 0;
    }

    /** Starts a session in which {@code p} controls {@code mob}. */
    @org.jetbrains.annotations.Nullable
    public static String control(net.minecraft.class_3222 p, net.minecraft.class_1308 mob) {
        return BattleManager.start(p, mob, true);
    }

    /** Ends the player's session, if any. */
    public static void release(net.minecraft.class_3222 p) {
        Session s = BattleManager.session(p);
        if (s != null) BattleManager.end(s, p, null);
    }

    /** The mob the player is currently controlling, or null. */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.class_1308 controlled(net.minecraft.class_3222 p) {
        Session s = BattleManager.session(p);
        return s == null ? null : s.mob;
    }

    /** Whether the player's client can receive the battle state packet. */
    public static boolean hasClient(net.minecraft.class_3222 p) {
        return net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(
                p, com.ralverix.townextend.client.xmasbattle.net.Packets.StateS2C.TYPE);
    }

    /** Sets a mob at rest at a position: clears tumble and down, zeroes velocity. */
    public static void settle(net.minecraft.class_1308 mob, double x, double y, double z, float yaw) {
        Combatant c = Combat.get(mob);
        c.tumble = null;
        c.down = false;
        // Only tumble and down are cleared. A hold in HELD or LANDING stays until forget or
        // standUp.
        mob.method_18800(0, 0, 0);
        mob.method_5808(x, y, z, yaw, 0);
        mob.method_5847(yaw);
        mob.method_5636(yaw);
    }

    /** Whether a mob is launched or down. */
    public static boolean tumbling(net.minecraft.class_1308 mob) {
        Combatant c = Combat.peek(mob);
        // Same test as Combatant.helpless, but a mob with no combat state yet reads as false.
        return c != null && (c.tumble != null || c.down);
    }

    /** Whether a mob is in a battle. */
    public static boolean fighting(net.minecraft.class_1308 mob) { return BattleManager.inBattle(mob); }

    /** Whether {@code e} has fainted. */
    public static boolean down(net.minecraft.class_1309 e) {
        Combatant c = Combat.peek(e);
        return c != null && c.fainted;
    }

    /** Current HP. */
    public static int hp(net.minecraft.class_1309 e) { return Combat.hp(e); }

    /** Max HP. */
    public static int maxHp(net.minecraft.class_1309 e) { return Combat.maxHp(e); }

    /** Restores full HP. */
    public static void fill(net.minecraft.class_1309 e) {
        Combat.setHpPublic(e, Combat.maxHp(e));
    }

    /** Heals by a fixed amount. */
    public static void heal(net.minecraft.class_1309 e, int hp) {
        Combat.heal(e, hp, true);
    }

    /** {@link #HELD} = held down at 1 HP; {@link #LANDING} = held while tumbling, waiting to land. */
    private static final java.util.Set<java.util.UUID> HELD = new java.util.HashSet<>();
    private static final java.util.Set<java.util.UUID> LANDING = new java.util.HashSet<>();

    /** Whether an entity is held down. */
    public static boolean held(net.minecraft.class_1297 e) { return !HELD.isEmpty() && HELD.contains(e.method_5667()); }

    /** Lays {@code e} down for a number of ticks unless it's fainted, tumbling or held. */
    public static void floor(net.minecraft.class_1309 e, int downTicks) {
        try {
            if (e == null || !e.method_5805() || downTicks <= 0) return;
            Combatant c = Combat.get(e);
            // Held mobs are excluded because knockDown and keepDown own their down timing.
            if (c.fainted || c.tumble != null || HELD.contains(e.method_5667())) return;
            long now = BattleManager.now();
            Fighter fighter = BattleManager.fighter(e);
            // The fighter is interrupted before the down state is set.
            if (fighter != null) fighter.interrupt();
            c.down = true;
            c.downSince = now;
            c.downUntil = now + downTicks;
            c.lastCombat = now;
            if (e.method_37908() instanceof net.minecraft.class_3218 l)
                Net.fx(l, 0, "~down", 2, e, null, e.method_19538(), null, 0, downTicks, 1);
        } catch (Throwable t) { warn(t); }
    }

    /** Holds a mob down at 1 HP. */
    public static void knockDown(net.minecraft.class_1308 mob, int downTicks) {
        Combatant c = Combat.get(mob);
        long now = BattleManager.now();
        Fighter fighter = BattleManager.fighter(mob);
        if (fighter != null) fighter.interrupt();
        // HELD is recorded before HP is pinned, so keepDown recognises the mob from now on.
        HELD.add(mob.method_5667());
        Combat.setHpPublic(mob, 1);
        Cobble.cry(mob);
        // A tumbling mob is only marked in LANDING. keepDown lays it down after the tumble ends.
        if (c.tumble != null) { LANDING.add(mob.method_5667()); return; }        // land into the hold
        c.down = true;
        c.downSince = now;
        c.downUntil = now + downTicks;
        c.lastCombat = now;
        if (mob.method_37908() instanceof net.minecraft.class_3218 l)
            Net.fx(l, 0, "~down", 2, mob, null, mob.method_19538(), null, 0, downTicks, 1);
    }

    /** Keeps a held mob down for {@code ticksLeft} more ticks (at least 20) and pins its HP to 1. */
    public static void keepDown(net.minecraft.class_1308 mob, int ticksLeft) {
        // Does nothing unless knockDown has held the mob, and does nothing while it is still
        // tumbling.
        if (!held(mob)) return;
        Combatant c = Combat.get(mob);
        if (c.tumble != null) return;                                            // ride the launch up first
        long now = BattleManager.now();
        if (Combat.hp(mob) != 1) Combat.setHpPublic(mob, 1);
        // The down effect is sent only when the mob newly lies down, either after landing or when
        // it was not down. Repeat calls just move downUntil.
        boolean landed = LANDING.remove(mob.method_5667());
        if (!c.down) { c.down = true; c.downSince = now; landed = true; }
        // downUntil is overwritten, not extended, so a smaller ticksLeft shortens the hold.
        // Example: ticksLeft 5 gives now + 20.
        c.downUntil = now + Math.max(20, ticksLeft);
        if (landed && mob.method_37908() instanceof net.minecraft.class_3218 l)
            Net.fx(l, 0, "~down", 2, mob, null, mob.method_19538(), null, 0, Math.max(20, ticksLeft), 1);
    }

    /** Lift the hold and stand {@code mob} back up at {@code healthPercent} of its max HP. */
    public static void standUp(net.minecraft.class_1308 mob, int healthPercent) {
        // Clearing the hold first makes held() false, so keepDown stops pinning HP.
        HELD.remove(mob.method_5667());
        LANDING.remove(mob.method_5667());
        Combatant c = Combat.get(mob);
        int max = java.lang.Math.max(1, Combat.maxHp(mob));
        // The percent is clamped to 1..100 and uses integer division, with a result of at least 1.
        // Example: max 57 at 50% gives 2850/100 = 28.
        Combat.setHpPublic(mob, java.lang.Math.max(1, max * java.lang.Math.max(1, java.lang.Math.min(100, healthPercent)) / 100));
        c.fainted = false;
        // A tumbling mob is not stood up here.
        if (c.tumble == null) Tumble.rise(c, BattleManager.now(), false);
    }

    /** Clears {@code e} from every registration (flight, grounded, hidden, held, landing). */
    public static void forget(net.minecraft.class_1297 e) {
        FLYERS.remove(e.method_5667());
        GROUNDED.remove(e.method_5667());
        HIDDEN.remove(e.method_5667());
        HELD.remove(e.method_5667());
        LANDING.remove(e.method_5667());
    }

    /** Plays a mob's cry. */
    public static void cry(net.minecraft.class_1308 mob) {
        Cobble.cry(mob);
    }

    /** Stuns {@code e} for {@code ticks} and interrupts its fighter. */
    public static void freeze(net.minecraft.class_1309 e, int ticks) {
        Combatant c = Combat.get(e);
        // Stuns only extend and never shorten. Unlike stun(), no hook adjusts the length.
        c.stunUntil = java.lang.Math.max(c.stunUntil, BattleManager.now() + ticks);
        Fighter f = BattleManager.fighter(e);
        if (f != null) f.interrupt();
    }

    /** Shows a damage number over {@code e} without changing its HP. */
    public static void number(net.minecraft.class_1309 e, int shown, int hp, int max) {
        if (e.method_37908() instanceof net.minecraft.class_3218 l)
            Net.hit(l, e, shown, hp, max, 0);
    }

    /** A mob's level. */
    public static int level(net.minecraft.class_1308 mob) { return Cobble.level(mob); }

    /** Sets a mob's level (1..100), rescaling its HP to the new max at the same fraction. */
    public static void setLevel(net.minecraft.class_1308 mob, int level) {
        Object pk = Cobble.pokemon(mob);
        if (pk == null) return;
        // Max HP and HP must be read before setLevel so the ratio uses the old maximum.
        int max = java.lang.Math.max(1, Combat.maxHp(mob));
        int hp = Combat.hp(mob);
        Cobble.call(pk, "setLevel", java.lang.Math.max(1, java.lang.Math.min(100, level)));
        Fighter f = BattleManager.fighter(mob);
        if (f != null) f.statsAt = -1000;                 // force the stats to be re-read
        int after = Combat.maxHp(mob);
        // Example: 30/60 HP with a new max of 80 gives round(80 × 30 / 60) = 40. An HP of 0 comes
        // out as 1.
        Combat.setHpPublic(mob, java.lang.Math.max(1, (int) java.lang.Math.round(
                (double) after * hp / max)));
    }

    /** A mob's species id. */
    public static String species(net.minecraft.class_1308 mob) {
        return Cobble.species(mob);
    }

    /** An entity's display name. */
    public static String name(net.minecraft.class_1309 e) {
        return Cobble.displayName(e);
    }

    /** A player's four equipped moves as {@code [id, english, type]} (null for an empty slot). */
    public static java.util.List<String[]> moves(net.minecraft.class_3222 p) {
        // Without a session the list is empty. Otherwise there is one entry per slot, with nulls
        // kept in place.
        java.util.List<String[]> out = new java.util.ArrayList<>();
        com.ralverix.townextend.client.xmasbattle.battle.Session s = BattleManager.session(p);
        if (s == null) return out;
        for (com.ralverix.townextend.client.xmasbattle.moves.Move m : s.slots)
            out.add(m == null ? null : new String[]{m.id, m.en, m.type});
        return out;
    }

    /** Learnable moves not equipped right now, damaging and neither melee nor leap:
     *  {@code [id, english, type, power]}. */
    public static java.util.List<String[]> learnable(net.minecraft.class_3222 p) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        com.ralverix.townextend.client.xmasbattle.battle.Session s = BattleManager.session(p);
        if (s == null) return out;
        for (com.ralverix.townextend.client.xmasbattle.moves.Move m :
                com.ralverix.townextend.client.xmasbattle.battle.BattleManager.learnable(
                        Cobble.species(s.mob))) {
            boolean has = false;
            for (com.ralverix.townextend.client.xmasbattle.moves.Move own : s.slots)
                if (own != null && own.id.equals(m.id)) has = true;
            if (!has && m.power > 0 && m.shape != com.ralverix.townextend.client.xmasbattle.moves.Move.Shape.MELEE
                    && m.shape != com.ralverix.townextend.client.xmasbattle.moves.Move.Shape.LEAP)
                out.add(new String[]{m.id, m.en, m.type, Integer.toString(m.power)});
        }
        return out;
    }

    /** Sets one slot (0..3) to a move and resyncs; false without a session, a valid slot or a known move. */
    public static boolean setMove(net.minecraft.class_3222 p, int slot, String moveId) {
        com.ralverix.townextend.client.xmasbattle.battle.Session s = BattleManager.session(p);
        if (s == null || slot < 0 || slot > 3) return false;
        com.ralverix.townextend.client.xmasbattle.moves.Move m = s.resolve(moveId);
        if (m == null) return false;
        s.slots[slot] = m;
        // A newly set move is ready at once, with no cooldown shown.
        s.readyAt[slot] = 0;
        s.cdTotal[slot] = 0;
        s.sendState(true);
        return true;
    }

    /** Installs a whole moveset at once; missing or unresolved ids keep their current slot. One sync. */
    public static void setMoves(net.minecraft.class_3222 p, java.util.List<String> ids) {
        com.ralverix.townextend.client.xmasbattle.battle.Session s = BattleManager.session(p);
        if (s == null) return;
        com.ralverix.townextend.client.xmasbattle.moves.Move[] next = new com.ralverix.townextend.client.xmasbattle.moves.Move[4];
        for (int i = 0; i < 4; i++) {
            // Fewer than four ids, null ids or unknown ids keep the current move in that slot.
            com.ralverix.townextend.client.xmasbattle.moves.Move m = i < ids.size() && ids.get(i) != null
                    ? s.resolve(ids.get(i)) : null;
            next[i] = m != null ? m : s.slots[i];
        }
        s.setSlots(next, false);
        s.sendState(true);
    }

    /** Whether the move book knows this id. */
    public static boolean knows(String moveId) {
        return com.ralverix.townextend.client.xmasbattle.moves.MoveBook.get(moveId) != null;
    }

    /** Makes every slot ready immediately and resyncs. */
    public static void refreshMoves(net.minecraft.class_3222 p) {
        com.ralverix.townextend.client.xmasbattle.battle.Session s = BattleManager.session(p);
        if (s == null) return;
        // Only readyAt is cleared. cdTotal keeps its last value, unlike setMove.
        for (int i = 0; i < 4; i++) s.readyAt[i] = 0;
        s.sendState(true);
    }
}
