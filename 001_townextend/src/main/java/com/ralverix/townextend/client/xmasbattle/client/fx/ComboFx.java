/*
 * Turns battle events, each named by a string id, into client-side effects: particles, flashes,
 * trails, body poses, puppet actions, screen shake, camera moves and sounds. The events cover
 * launches into the air, bounces and impacts, knockdowns and get-ups, jabs, the chain launcher and
 * chase strikes, and held moves that charge and then fire. handles says which ids play accepts.
 * play dispatches on the id, body sets only the puppet choreography, and after adds camera,
 * charging and charged-shot extras for ordinary moves. Static maps carry state between events:
 * some are keyed by the fighter's method_5628() value (airborne, floored, trails, flight loops,
 * hit colours) and others by cast number (hold progress and stored charge). tick expires the
 * flight and floor entries, and clear empties every map.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Battle-system effects: launches, bounces, knockdowns, chain strikes and charged holds.
 */
@Environment(EnvType.CLIENT)
public final class ComboFx {

    private ComboFx() {}

    /* ================= shared state ================= */

    private static final Map<Integer, Fx.Trail> TRAILS = new HashMap<>();
    /**
     * Airborne fighters, mapped to the FxEngine.time() of their latest takeOff. tick ends a flight
     * by measuring from this stamp, and flying() only checks whether the key is present.
     */
    private static final Map<Integer, Integer> FLYING = new HashMap<>();
    /**
     * Knocked-down fighters, mapped to the time their knockdown should end (time plus dur). The
     * star emitter in down stops drawing once this time has passed, and tick drops the entry 30
     * ticks later.
     */
    private static final Map<Integer, Integer> FLOORED = new HashMap<>();
    /**
     * Type colour of each fighter's latest move, written by play's default branch and by after.
     * colour() reads it so a launch or bounce takes the hitter's colour.
     */
    private static final Map<Integer, Integer> COLOR = new HashMap<>();
    /**
     * Entity id to its current flight loop.
     */
    private static final Map<Integer, Extra.Emitter> LOOPS = new HashMap<>();

    /**
     * Puts the new loop in place and flags the replaced loop dead, so a fighter's older flight
     * loop stops when a new one is installed.
     */
    private static void swapLoop(int id, Extra.Emitter loop) {
        Extra.Emitter prev = LOOPS.put(id, loop);
        if (prev != null) prev.dead = true;
    }

    /** A held move being charged. */
    @Environment(EnvType.CLIENT)
    private static final class Hold {
        /**
         * The caster's method_5628() id, used by the charge emitter to look the entity up again on
         * every tick.
         */
        int caster;
        int col;
        int min;        // windup frames
        /**
         * Always at least min + 1 (see gather), so the span from min to full is never zero.
         */
        int full;       // total frames when full (incl. hold)
        /**
         * Written by the charge emitter on every tick. Before the windup ends it sits at the low
         * bound.
         */
        float charge;   // 0 → 1
        /**
         * One-shot latches: cracked fires the half-charge crack, and flared fires the full-charge
         * burst, each only once per hold.
         */
        boolean cracked;
        boolean flared;
    }

    /**
     * Active holds keyed by cast number. gather adds the entry, and letGo, cancelled and ended
     * remove it. The charge emitter compares its own Hold with this map by identity, so removing
     * or replacing the entry silences it.
     */
    private static final Map<Integer, Hold> HOLDS = new HashMap<>();
    /**
     * Release strength from 0 to 1 keyed by cast number, stored by letGo and read by after to
     * scale fired and blast. cancelled and ended remove it, and letGo prunes old keys.
     */
    private static final Map<Integer, Float> CHARGED = new HashMap<>();

    /** Whether this fighter is currently airborne. */
    public static boolean flying(int entity) { return FLYING.containsKey(entity); }

    /**
     * Only the maps are emptied; effects already handed to FxEngine keep running. The flight
     * loops, star emitters and charge emitters check FLYING, FLOORED and HOLDS on each tick, so
     * they stop drawing once their entries are gone.
     */
    public static void clear() {
        LAST_COL.clear();
        TRAILS.clear();
        FLYING.clear();
        FLOORED.clear();
        COLOR.clear();
        LOOPS.clear();
        HOLDS.clear();
        CHARGED.clear();
    }

    /**
     * Matches three-part ids such as "~g:x:ccb_launch" or "~g:x:ccb_air". Null gives false.
     */
    public static boolean isChain(String id) {
        return id != null && id.startsWith("~g:") && (id.endsWith(":ccb_launch") || id.endsWith(":ccb_air"));
    }

    /**
     * Matches ids such as "~g:x:ccb_jab". These take the jab path in play, and after skips them.
     */
    public static boolean isBasic(String id) {
        return id != null && id.startsWith("~g:") && id.endsWith(":ccb_jab");
    }

    /**
     * Seven fixed "~" ids plus any chain or basic id. Any other "~g:" id returns false here, even
     * though after still accepts it.
     */
    static boolean handles(String id) {
        if (id == null) return false;
        return switch (id) {
            case "~launch", "~bounce", "~down", "~getup", "~chain", "~hold", "~item" -> true;
            default -> isChain(id) || isBasic(id);
        };
    }

    /**
     * Quick jab in three phases: phase 1 is the swing, phase 2 is the contact, and phase 3 clears
     * the cast. type has already been taken from the id by play.
     */
    private static void jab(String type, MoveFx.E e) {
        class_1297 c = e.caster;
        if (c == null) return;
        float s = e.s;
        int col = Types.color(type);
        switch (e.phase) {
            case 1 -> { // a quick swipe: fast arm arc, short trail
                // A swing with no frames draws nothing. The trail and pose then last dur + 2
                // frames.
                if (e.dur <= 0) return;
                Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45F),
                        7, 0.45F * s, col, 0xFFFFFF, e.dur + 2, 6));
                // Tagging the trail with the cast number lets endCast find it and stop it in phase
                // 3.
                t.castId = e.cast;
                BodyFx.pose(c, 2, e.dur + 2, 14F);
                // Slash reach follows the caster's method_17681(), with 1.9 as the floor. For a
                // value of 0.6 that is 0.6 * 1.2 + 1.2 = 1.92, and for 0.5 it is 1.8, so 1.9 is
                // used.
                Swing.slash(c, Kit.forward(c), Math.max(1.9F, c.method_17681() * 1.2F + 1.2F), col, 0, false);
                Sfx.at("whoosh_fast", Kit.center(c, 1F), 0.5F, 1.3F + FxEngine.rf() * 0.2F);
            }
            case 2 -> { // little slash + a tap on the target, heavier on a strong hit
                class_243 at = e.hitPos();
                // A dur of 2 or more marks a strong hit. It widens the slash arc from ±0.9 to ±1.6
                // and sets k to 1.5, though the visuals and sounds below choose between sizes
                // directly by heavy.
                boolean heavy = e.dur >= 2;
                BodyFx.stop(c, 2);
                // A miss plays only a whoosh at the hit position, and the pose was already stopped
                // above.
                if (e.miss()) { Sfx.at("whoosh", at, 0.5F, 1.4F); return; }
                // Flag bit 0x40 skips every contact effect. launcher, chase and blast check the
                // same bit.
                if ((e.flags & 0x40) != 0) return;
                // side is fwd turned flat in the horizontal plane. The slash runs along it, or
                // along its reverse.
                class_243 fwd = Kit.forward(c), side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
                // Even cast numbers use side and a 1.15 punch pitch, odd ones the reversed side
                // and 1.3, so back-to-back jabs alternate direction.
                boolean flip = (e.cast & 1) == 0;
                float k = heavy ? 1.5F : 1F;
                FxEngine.add(new Extra.Slash(at, flip ? side : side.method_1021(-1), 1.25F * s,
                        heavy ? -1.6F : -0.9F, heavy ? 1.6F : 0.9F, col, heavy ? 7 : 5));
                Kit.physImpact(at, heavy ? 1.1F : 0.65F, col, e.flags);
                Kit.sparks(at, heavy ? 12 : 6, 0.45F, 0xFFFFFF, col, 0.07F, 7);
                if (heavy) {
                    streaks(at, fwd, 6, col, s, 0.3 * s);
                    Shake.at(at, 0.9F, 8);
                    Sfx.at("punch_hard", at, 0.9F, 1F);
                } else {
                    Shake.at(at, 0.35F, 4);
                    Sfx.at("punch", at, 0.8F, flip ? 1.15F : 1.3F);
                }
                // The camera kick is applied only when the caster is the local controlled entity.
                if (mine(c)) Feel.kick(FxEngine.rs() * (heavy ? 1.2F : 0.5F), heavy ? -0.8F : -0.3F, FxEngine.rs() * 0.6F);
            }
            case 3 -> endCast(e, c);
            default -> {}
        }
    }

    /** Play the effect for one of the ids this class handles. */
    static void play(String id, MoveFx.E e) {
        // The fixed "~" ids each have their own handler. Any other id that reaches here goes to
        // the default branch, where it is treated as a chain or basic id.
        switch (id) {
            case "~launch" -> launch(e);
            case "~bounce" -> bounce(e);
            case "~down" -> down(e);
            case "~getup" -> getUp(e);
            case "~chain" -> {
                // Passes the flags, the duration and the target id (-1 when there is no target) to
                // Feel, but only when the caster matches Ctrl.entity. Unlike mine(), this check
                // does not require Ctrl.active().
                if (e.caster != null && e.caster.method_5628() == Ctrl.entity)
                    Feel.chain(e.flags, e.dur, e.target == null ? -1 : e.target.method_5628());
            }
            // "~hold" is the release of a held move. letGo turns its flags into the stored charge.
            case "~hold" -> letGo(e);
            case "~item" -> {
                class_1297 c = e.caster;
                if (c == null) return;
                // Every size in this burst scales with Kit.size of the caster, and the burst is
                // centred on the caster.
                float s = Kit.size(c);
                class_243 at = Kit.center(c, 1F);
                Kit.groundRing(c.method_19538().method_1031(0, 0.05, 0), 0.3F * s, 1.8F * s, 0x58D68D, 16).strength(0.8F);
                Kit.glowDots(at, 20, 0.9F * s, 0x7CF0A8, 0.13F, 30, 0.07F);
                Kit.glowDots(at, 8, 0.6F * s, 0xFFFFFF, 0.09F, 24, 0.09F);
                FxEngine.add(new Fx.Flash(Fx.Anchor.on(c, 0.5F), 0.4F * s, 2.2F * s, 0x58D68D, 12).tex(Tex.GLOW).strength(0.6F));
                Sfx.at("stat_up", at, 0.9F, 1.25F);
            }
            default -> {
                // The second ":" segment is the type, so "~g:x:ccb_air" gives "x". An id with no
                // colon falls back to "normal". The colour is stored before dispatch so the
                // target's next launch can be tinted with it.
                String[] p = id.split(":");
                String type = p.length > 1 ? p[1] : "normal";
                if (e.caster != null) COLOR.put(e.caster.method_5628(), Types.color(type));
                if (isBasic(id)) { jab(type, e); return; }
                // Ids ending in "ccb_launch" go to launcher. Anything else that reaches this
                // point, such as a ccb_air id, goes to chase.
                if (id.endsWith("ccb_launch")) { launcher(type, e); return; }
                chase(type, e);
            }
        }
    }

    /* ================= helpers ================= */

    /** Colour of this fighter's last move, white if unknown. */
    private static int colour(class_1297 by) {
        // A null fighter or one with no recorded move gives white.
        Integer c = by == null ? null : COLOR.get(by.method_5628());
        return c == null ? 0xFFFFFF : c;
    }

    /**
     * True only for the locally controlled entity while Ctrl reports active. Camera kicks, banners
     * and other local-only feedback are gated on it.
     */
    private static boolean mine(class_1297 e) {
        return e != null && Ctrl.active() && e.method_5628() == Ctrl.entity;
    }

    /** Run something once, a number of ticks from now. */
    private static Extra.Emitter later(int ticks, Runnable r) {
        // Negative delays are treated as 0. With ticks = 3 the emitter is created with 4 as its
        // first argument, and the callback runs r only when age equals 3. The returned emitter can
        // be flagged dead like any other.
        int t = Math.max(0, ticks);
        return Extra.every(t + 1, 1, age -> { if (age == t) r.run(); });
    }

    /** A starburst of little speed streaks. */
    private static void streaks(class_243 at, class_243 dir, int n, int color, float k, double spread) {
        // Each of the n streaks starts at a random offset scaled by spread. Its velocity is dir
        // nudged by a random vector scaled by 0.25, then scaled by 0.55 * k and a random factor.
        for (int i = 0; i < n; i++) {
            class_243 o = Kit.rndDir().method_1021(spread);
            class_243 v = dir.method_1019(Kit.rndDir().method_1021(0.25)).method_1029().method_1021(0.55 * k * (0.6 + FxEngine.rf() * 0.8));
            FxEngine.part(Tex.STREAK, true).at(at.method_1019(o)).vel(v).life(5 + FxEngine.R.nextInt(3))
                    .size(0.8F * k, 0.06F).col(0xFFFFFF, color).streak(3F).drag(0.84F).fadeIn(0);
        }
    }

    /* ================= air moves ================= */

    private static void launch(MoveFx.E e) {
        // Here the caster is the fighter being launched and e.target is the hitter, so the colour
        // comes from the hitter's last move.
        class_1297 v = e.caster;
        if (v == null) return;
        // flags pack two values. Bit 0x10 marks a finisher, and the low four bits give the launch
        // kind. For example, 0x12 means a finisher of kind 2, which counts as a downward launch.
        boolean finish = (e.flags & 0x10) != 0;
        int kind = e.flags & 0xF;
        // dur is the freeze before lift-off. It stretches the impact flash, the pose and the
        // shake, and delays takeOff.
        int hold = Math.max(0, e.dur);
        int id = v.method_5628();
        float s = Kit.size(v);
        int col = colour(e.target);
        class_243 at = Kit.center(v, 1F);
        // When e.vec's method_1027() is under 1e-6, the direction falls back to (0, 1, 0). The
        // default lift-off shape in takeOff uses it.
        class_243 dir = e.vec.method_1027() < 1e-6 ? new class_243(0, 1, 0) : e.vec.method_1029();
        boolean down = kind == 2 || kind == 3;

        // the strike on them: flash, bang, hard beat
        Kit.flash(at, 2.6F * s, 0xFFFFFF, 4);
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1F * s, 3.4F * s, col, 6 + hold)
                .tex(Tex.IMPACT).rot(FxEngine.rf() * 6.28F));
        Kit.sparks(at, (int) (10 * s), 0.4F * s, 0xFFFFFF, col, 0.08F * s, 9);
        BodyFx.stop(v, 12);
        BodyFx.pose(v, 6, hold + 2, 2.2F);
        // they visibly knock back in the model
        if (v instanceof class_1309 le) Puppet.hurt(le, 1.0F);
        Shake.at(at, down ? 1.5F : 1F, 6 + hold);
        Sfx.at("punch_hard", at, 0.9F, down ? 0.7F : 0.95F);
        // A finisher hands off to ArenaFx. Otherwise a "boom" plays only for downward kinds or
        // when e.vec's method_1033() exceeds 0.9.
        if (finish) ArenaFx.finisher(v, e.target, hold);
        else if (down || e.vec.method_1033() > 0.9) Sfx.at("boom", at, 0.7F, down ? 0.9F : 1.1F);
        // When the local player is the hitter, the camera kicks and Feel.follow keeps track of the
        // launched fighter for 60.
        if (mine(e.target)) {
            Feel.punch(-0.05F);
            Feel.kick(FxEngine.rs() * 0.8F, down ? 1.6F : -1.3F, FxEngine.rs() * 1.6F);
            Feel.follow(id, 60);
        }
        if (mine(v)) {
            Feel.punch(0.05F);
            Feel.kick(FxEngine.rs() * 2.2F, -1.6F, FxEngine.rs() * 2.8F);
        }

        // and now they're airborne
        later(hold, () -> takeOff(id, kind, dir, col));
    }

    private static void takeOff(int id, int kind, class_243 dir, int col) {
        // The entity may have left during the delay. In that case nothing is marked airborne.
        class_1297 v = FxEngine.entity(id);
        if (v == null) return;
        float s = Kit.size(v);
        class_243 at = Kit.center(v, 1F), feet = v.method_19538();
        boolean down = kind == 2 || kind == 3;

        // they become a rocket for a while
        BodyFx.pose(v, 11, 220, down ? 46F : kind == 0 ? -30F : -38F);
        Puppet.act(v, Puppet.K.TUMBLE, 220, 1.0F, 0);
        // Stop the previous trail before replacing it, or a relaunch would leave the old trail
        // drawing alongside the new one.
        Fx.Trail old = TRAILS.remove(id);
        if (old != null) old.stop();
        Fx.Trail trail = FxEngine.add(new Fx.Trail(Fx.Anchor.on(v, 0.5F), 18, 0.55F * s, col, 0xFFFFFF, 140, 12));
        TRAILS.put(id, trail);
        // already is read before FLYING is updated. The timestamp is refreshed on every launch,
        // but a new flight loop is installed only when the fighter was not airborne already.
        boolean already = FLYING.containsKey(id);
        FLYING.put(id, FxEngine.time());

        // one flight loop per airborne fighter: speed lines and a drifting dust wake
        if (!already) swapLoop(id, Extra.every(160, 1, age -> {
            if (!FLYING.containsKey(id)) return;
            class_1297 x = FxEngine.entity(id);
            if (x == null) return;
            class_243 mv = new class_243(x.method_23317() - x.field_6014, x.method_23318() - x.field_6036, x.method_23321() - x.field_5969);
            double sp = mv.method_1033();
            if (sp < 0.25 || sp > 4) return;
            class_243 c = Kit.center(x, 1F);
            // colourOf is looked up on every tick, so a relaunch that changes LAST_COL recolours
            // the loop that is already running.
            Kit.speedLines(x, mv.method_1021(1 / sp), sp > 0.8 ? 4 : 2, colourOf(id, col));
            if (age % 2 == 0) Kit.smoke(c, 1, 0.2F * s, 0.5F * s, 0xE8E2D8, 0.35F, 0, 12);
            if (age % 3 == 0) Extra.TypeLook.trail(colourOf(id, col), c, mv.method_1021(-0.1), 0.3F * s);
        }));
        LAST_COL.put(id, col);

        // lift-off shape by kind
        switch (kind) {
            case 0 -> {
                Kit.dustRing(feet, 12, 0.4F * s, 0.14F, 0xD8D0C0);
                for (int i = 0; i < 3; i++) {
                    final int k = i;
                    // Three rings go off 0, 2 and 4 ticks apart, at heights 0.3, 1.2 and 2.1, and
                    // widen by 0.5 each step. Only the first is white.
                    later(i * 2, () -> FxEngine.add(new Fx.Ring(Fx.Anchor.at(feet.method_1031(0, 0.3 + k * 0.9, 0)),
                            0.3F * s, (1.5F + k * 0.5F) * s, k == 0 ? 0xFFFFFF : col, 8).strength(0.7F)));
                }
                streaks(at, new class_243(0, 1, 0), 10, col, s, 0.5 * s);
                Sfx.at("whoosh_heavy", at, 1F, 1.25F);
                Sfx.at("jump", at, 0.8F, 0.7F);
            }
            case 2, 3 -> {
                class_243 dn = new class_243(0, -1, 0);
                Kit.ringFacing(at, dn, 0.3F * s, 2.8F * s, 0xFFFFFF, 7);
                Kit.ringFacing(at.method_1031(0, -0.7, 0), dn, 0.2F * s, 1.9F * s, col, 9);
                streaks(at, dn, 14, col, 1.3F * s, 0.5 * s);
                Sfx.at("whoosh_heavy", at, 1.1F, 0.7F);
                Sfx.at("swoop", at, 0.8F, 0.8F);
            }
            default -> { // launched along the given direction
                Kit.ringFacing(at, dir, 0.3F * s, 2.3F * s, 0xFFFFFF, 7);
                Kit.ringFacing(at.method_1019(dir.method_1021(0.8)), dir, 0.2F * s, 1.5F * s, col, 9);
                streaks(at, dir, 10, col, s, 0.5 * s);
                Kit.dustRing(feet, 8, 0.3F * s, 0.1F, 0xD8D0C0);
                Sfx.at("whoosh_heavy", at, 1F, 1F);
            }
        }
        // Pitch depends on kind: 1.2 for kind 0, 0.8 for downward kinds and 1 for the rest.
        Sfx.at("whoosh_big", at, 0.8F, kind == 0 ? 1.2F : down ? 0.8F : 1F);
    }

    /** Colour of the hit that last launched each fighter, used by its flight and landing effects. */
    private static final Map<Integer, Integer> LAST_COL = new HashMap<>();
    /**
     * Falls back to the given colour when no launch colour has been stored. getUp removes the
     * stored entry.
     */
    private static int colourOf(int id, int fallback) {
        Integer c = LAST_COL.get(id);
        return c == null ? fallback : c;
    }

    /**
     * Ends the flight state at once: the fighter is dropped from FLYING and its trail stops.
     * LAST_COL is kept for later bounces, and the flight loop goes quiet because it checks FLYING
     * on each tick.
     */
    private static void landed(class_1297 v) {
        if (v == null) return;
        int id = v.method_5628();
        FLYING.remove(id);
        Fx.Trail t = TRAILS.remove(id);
        if (t != null) t.stop();
        BodyFx.stop(v, 11);
    }

    private static void bounce(MoveFx.E e) {
        class_1297 v = e.caster;
        // The caster may be null. Sizes then use 1 and colour comes only from e.target.
        float s = v != null ? Kit.size(v) : 1F;
        // dur carries speed in hundredths, so a dur of 90 gives speed 0.9.
        float speed = e.dur / 100F;
        // flags select the impact: 3 is a ground slide, 4 a heavy directional burst, 1 a wall hit
        // and 2 a floor slam. Any other value is a plain landing. Kinds 3 and 4 return early, so
        // the pose and shared camera feedback below do not apply to them.
        int kind = e.flags;
        int col = v != null ? colourOf(v.method_5628(), colour(e.target)) : colour(e.target);
        class_243 p = e.pos;
        // how hard the impact is: a fast smash crumbles, a slow tap barely kicks dust
        float k = class_3532.method_15363(speed / 0.9F, 0.55F, 2F) * class_3532.method_15363(s, 0.8F, 1.6F);

        if (kind == 3) {
            class_243 d = e.vec.method_1027() < 1e-6 ? new class_243(0, 0, 1) : e.vec.method_1029();
            // a slide along the ground: a low push of dust
            float q = class_3532.method_15363(speed / 0.4F, 0.4F, 1.6F) * class_3532.method_15363(s, 0.8F, 1.5F);
            // The loop runs (int) (3 * q) + 1 times. A q of 1.6 gives 5 puffs, and even a low q
            // gives at least one.
            for (int i = 0; i < (int) (3 * q) + 1; i++) {
                FxEngine.part(Tex.SMOKE, false).at(p.method_1019(Kit.rndDir().method_1021(0.4 * s)).method_1031(0, 0.15, 0))
                        .vel(d.method_1021(-0.04).method_1031(0, 0.03 + FxEngine.rf() * 0.04, 0))
                        .life(18 + FxEngine.R.nextInt(10)).size(0.4F * q, 1.3F * q).col(0xD8D0C0).alpha(0.6F, 0F)
                        .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf() * 6.28F, FxEngine.rs() * 0.05F).drag(0.9F).fadeIn(0.05F);
            }
            Kit.debris(p.method_1031(0, 0.1, 0), 1, 0.2F, (int) (2 * q));
            Kit.sparks(p.method_1031(0, 0.1, 0), (int) (3 * q), 0.25F, 0xFFFFFF, col, 0.05F, 6);
            // The scorch decal sits 0.04 above p, so it draws just over the ground.
            Kit.decal(p.method_1031(0, 0.04, 0), Tex.SCORCH, false, 0.9F * s, 0x302820, 120).fades(0.02F, 0.5F);
            if (FxEngine.R.nextInt(2) == 0) Sfx.at("slide", p, 0.6F * q, 0.85F + FxEngine.rf() * 0.3F);
            if (v != null && mine(v)) Feel.kick(FxEngine.rs() * 0.5F, 0.3F, FxEngine.rs() * 0.6F);
            return;
        }
        if (kind == 4) {
            // Missing vectors fall back to (0, 0, 1), like the wall normal in kind 1.
            class_243 d = e.vec.method_1027() < 1e-6 ? new class_243(0, 0, 1) : e.vec.method_1029();
            Kit.flash(p, 3.2F * k, 0xFFFFFF, 5);
            Kit.ringFacing(p, d, 0.4F * k, 3.4F * k, 0xFFFFFF, 9);
            Kit.ringFacing(p.method_1019(d.method_1021(0.8)), d, 0.3F * k, 2.2F * k, col, 11);
            for (int i = 0; i < (int) (16 * k); i++) {
                class_243 w = d.method_1019(Kit.rndDir().method_1021(0.7)).method_1029().method_1021(0.12 + FxEngine.rf() * 0.22);
                FxEngine.part(Tex.SMOKE, false).at(p.method_1019(Kit.rndDir().method_1021(0.7 * k))).vel(w)
                        .life(20 + FxEngine.R.nextInt(14)).size(0.5F, 1.6F + FxEngine.rf() * 0.8F).col(0xD8D0C0).alpha(0.75F, 0F)
                        .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf() * 6.28F, FxEngine.rs() * 0.04F).drag(0.9F).fadeIn(0.05F);
            }
            Kit.debris(p.method_1019(d.method_1021(0.5)), (int) (9 * k), 0.42F, (int) (12 * k));
            streaks(p, d, 12, col, 1.2F * s, 0.6 * s);
            Shake.at(p, 1.7F * k, 12); Sfx.at("wall_break", p, 1F, 0.9F + FxEngine.rf() * 0.2F); Sfx.at("t_rock", p, 0.9F, 0.7F);
            // A local caster gets a strong camera kick that scales with k. Otherwise a local
            // target gets only a small punch.
            if (v != null && mine(v)) Feel.kick(FxEngine.rs() * 2F, 1.2F * k, FxEngine.rs() * 2.4F);
            else if (mine(e.target)) Feel.punch(0.05F);
            return;
        }

        // Kind 2 holds this pose longer and stronger (7 and 0.45) than kind 1 and the plain
        // landing (5 and 0.3).
        if (v != null) BodyFx.pose(v, 5, kind == 2 ? 7 : 5, kind == 2 ? 0.45F : 0.3F);

        switch (kind) {
            case 1 -> {
                // hitting a wall: a crack on it, dust and debris off it
                class_243 n = e.vec.method_1027() < 1e-6 ? new class_243(0, 0, 1) : e.vec.method_1029();
                // Offsetting 0.05 along the normal keeps the crack ring just off the wall's
                // surface.
                class_243 on = p.method_1019(n.method_1021(0.05));
                FxEngine.add(new Fx.Ring(Fx.Anchor.at(on), 1.5F * k, 1.62F * k, 0xFFFFFF, 160)
                        .normal(n).tex(Tex.CRACK, false).fades(0.02F, 0.4F).strength(0.9F));
                Kit.ringFacing(p.method_1019(n.method_1021(0.12)), n, 0.3F * k, 2.5F * k, 0xFFFFFF, 8);
                Kit.flash(p.method_1019(n.method_1021(0.2)), 2.4F * k, 0xFFFFFF, 5);
                for (int i = 0; i < (int) (10 * k); i++) {
                    class_243 d = n.method_1019(Kit.rndDir().method_1021(0.8)).method_1029().method_1021(0.1 + FxEngine.rf() * 0.1);
                    FxEngine.part(Tex.SMOKE, false).at(on.method_1019(Kit.rndDir().method_1021(0.5 * k))).vel(d)
                            .life(16 + FxEngine.R.nextInt(12)).size(0.4F, 1F + FxEngine.rf() * 0.5F).col(0xD8D0C0).alpha(0.7F, 0F)
                            .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf() * 6.28F, FxEngine.rs() * 0.04F).drag(0.88F).fadeIn(0.05F);
                }
                Kit.debris(p.method_1019(n.method_1021(0.35)), (int) (5 * k), 0.28F, (int) (8 * k));
                Kit.sparks(on, (int) (8 * k), 0.3F * k, 0xFFFFFF, col, 0.07F, 9);
                Shake.at(p, 1.3F * k, 10);
                Sfx.at("heavy", p, 1F, 1.1F); Sfx.at("t_rock", p, 0.8F, 0.8F);
                // Kind 1 replaces the pose set above and adds 16 of stun stars.
                if (v != null) { BodyFx.pose(v, 6, 5, 1.5F); Kit.stunStars(v, 16); } // pinned — dazed
            }
            case 2 -> {
                // a slam into the ground
                crater(p, k, col);
                // The debris ring's last argument is the fighter size fed through method_15363
                // with 0.8 and 1.6.
                Pow.debrisRing(p, 2.6F * k, col, class_3532.method_15363(s, 0.8F, 1.6F));
                Sfx.at("crash", p, 1F, 0.9F + FxEngine.rf() * 0.15F);
            }
            default -> { // a plain landing impact, dust thrown out
                Kit.dustRing(p, 10, 0.35F * k, 0.13F * k, 0xD8D0C0);
                Kit.groundRing(p, 0.3F * k, 1.9F * k, 0xFFFFFF, 8).strength(0.7F);
                Kit.debris(p, (int) (3 * k), 0.25F, (int) (6 * k));
                Kit.decal(p.method_1031(0, 0.04, 0), Tex.CRACK, false, 1.0F * k, 0xFFFFFF, 100).fades(0.02F, 0.5F);
                Kit.flash(p.method_1031(0, 0.3, 0), 1.6F * k, 0xFFFFFF, 4);
                Shake.at(p, 0.7F * k, 8);
                Sfx.at("land_heavy", p, 0.9F, 1.15F);
            }
        }
        // Shared feedback for kinds 1, 2 and plain landings. A local caster gets a kick scaled by
        // k. A local target gets a lighter kick, a punch only on kind 2, and Feel.crashed with the
        // caster's id when one is known.
        if (v != null && mine(v)) { Feel.kick(FxEngine.rs() * 1.5F, 1.4F * k, FxEngine.rs() * 2F); Feel.punch(0.03F * k); }
        else if (mine(e.target)) { Feel.kick(FxEngine.rs() * 0.5F, kind == 2 ? 1.8F : 0.6F * k, FxEngine.rs() * (kind == 2 ? 1.6F : 0.6F)); if (kind == 2) Feel.punch(0.055F); if (v != null) Feel.crashed(v.method_5628()); }
    }

    /** Ground slam impact: cracks in the floor, dust shooting outward, shockwave rings and a rumble. */
    private static void crater(class_243 p, float k, int col) {
        // The decal layers sit at 0.04, 0.05 and 0.06 above the ground so each one draws over the
        // last.
        class_243 g = p.method_1031(0, 0.04, 0);
        // crack and scorch marks on the floor
        Kit.decal(g, Tex.CRACK, false, 2.6F * k, 0xFFFFFF, 240).fades(0.01F, 0.35F);
        Kit.decal(p.method_1031(0, 0.05, 0), Tex.SCORCH, false, 1.9F * k, 0xFFFFFF, 200).alpha(0.75F).fades(0.02F, 0.5F);
        Kit.decal(p.method_1031(0, 0.06, 0), Tex.BURST_GROUND, true, 2.4F * k, col, 14).grow(0.8F);
        // the shockwave rings: a fast white one, then a slower colour one chasing it out
        FxEngine.add(new Fx.Ring(Fx.Anchor.at(p.method_1031(0, 0.08, 0)), 0.4F * k, 4.6F * k, 0xFFFFFF, 10));
        FxEngine.add(new Fx.Ring(Fx.Anchor.at(p.method_1031(0, 0.1, 0)), 0.3F * k, 3.2F * k, col, 14).strength(0.85F));
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(p.method_1031(0, 0.5, 0)), 1.2F * k, 5.5F * k, 0xFFFFFF, 6).tex(Tex.FLARE));
        // dust thrown outward, then a slow rise
        Kit.dustRing(p, 20, 0.6F * k, 0.26F * k, 0xD8D0C0);
        Kit.dustRing(p, 12, 0.3F * k, 0.12F * k, 0xBFB7A8);
        Kit.smoke(p.method_1031(0, 0.4, 0), 10, 0.8F * k, 1.4F * k, 0xD8D0C0, 0.6F, 0.07F, 34);
        Kit.debris(p, (int) (10 * k), 0.5F, (int) (16 * k));
        Kit.sparks(p.method_1031(0, 0.3, 0), (int) (16 * k), 0.5F * k, 0xFFFFFF, col, 0.09F, 12);
        // Extra.TypeLook.typeOf turns the colour back into a type for Arch.spray, because crater
        // receives only the colour.
        Arch.spray(Extra.TypeLook.typeOf(col), col, p.method_1031(0, 0.3, 0), 14, 0.3F, 0.5F, 0.16F);
        // a low shear of light across the ground
        for (int i = 0; i < 10; i++) {
            // Ten streaks spaced 36° apart, each angle shifted by a random amount scaled by 0.25,
            // fan out almost flat along the ground.
            double a = (Math.PI * 2 * i) / 10 + FxEngine.rs() * 0.25;
            class_243 d = new class_243(Math.cos(a), 0.02, Math.sin(a));
            FxEngine.part(Tex.STREAK, true).at(p.method_1031(0, 0.12, 0)).vel(d.method_1021(0.55 * k))
                    .life(6).size(1F * k, 0.08F).col(0xFFFFFF, col).streak(3F).drag(0.8F).fadeIn(0);
        }
        // a hard shake, a white flash and a low rumble under it
        Shake.at(p, 2.4F, 16);
        Shake.flash(0xFFFFFF, 0.45F, 4);
        Sfx.at("heavy_big", p, 1.2F, 0.85F);
        Sfx.at("explode", p, 0.7F, 1.2F);
        Sfx.at("rumble", p, 0.9F, 0.8F);
        // a second ring just after: the dust still going
        later(4, () -> {
            Kit.groundRing(p, 1.0F * k, 5.5F * k, 0xFFFFFF, 12).strength(0.35F);
            Kit.dustRing(p, 10, 1.5F * k, 0.1F, 0xD8D0C0);
        });
    }

    /* ================= knockdowns ================= */

    private static void down(MoveFx.E e) {
        // Here the caster is the fighter knocked down. dur is raised to at least 4 ticks.
        class_1297 v = e.caster;
        if (v == null) return;
        int id = v.method_5628();
        int dur = Math.max(4, e.dur);
        float s = Kit.size(v);
        // landed comes first so a fighter knocked down in mid-air stops its flight trail before
        // the floored pose takes over.
        landed(v);
        // Example: at time 100 with dur 40, the fighter is stored until 140 and tick releases it
        // once the time passes 170.
        FLOORED.put(id, FxEngine.time() + dur);
        // they're on the floor in the model
        BodyFx.pose(v, 12, dur + 6, 0F);
        Puppet.act(v, Puppet.K.DOWNED, dur + 6, 1F, 0);
        Kit.dustRing(v.method_19538(), 6, 0.3F * s, 0.06F, 0xD8D0C0);
        // and dazed — spirals of stars while they stay down
        Extra.every(dur, 8, age -> {
            Integer until = FLOORED.get(id);
            class_1297 x = FxEngine.entity(id);
            if (until != null && x != null && FxEngine.time() < until) Kit.stunStars(x, 9);
        });
        // A flags value of 1 is a hard knockdown. Only that case shows the hint banner to an
        // attacker.
        boolean hard = e.flags == 1;
        // The victim's banner needs mine(). The attacker's needs a hard knockdown, an active Ctrl,
        // and the fighter being the locked target, the last hit or the chain target.
        if (mine(v)) Feel.banner("Knocked down!", "Dodge to roll back up", 0xFF5A3D, false);
        else if (hard && Ctrl.active() && (id == Ctrl.lock || id == WorldHud.lastHit() || id == Feel.chainTarget()))
            Feel.banner("Knocked down!", "Now: hold a move to charge it", 0xFFB347, false);
    }

    private static void getUp(MoveFx.E e) {
        class_1297 v = e.caster;
        if (v == null) return;
        float s = Kit.size(v);
        // getUp clears every state entry for the fighter, including its launch colour, so a later
        // launch starts from the hitter's colour.
        landed(v);
        FLOORED.remove(v.method_5628());
        LAST_COL.remove(v.method_5628());
        BodyFx.stop(v, 12);
        BodyFx.pose(v, 13, 7, 0.45F);
        Puppet.stop(v);
        Kit.dustRing(v.method_19538(), 6, 0.25F * s, 0.07F, 0xD8D0C0);
        if (e.flags == 1) {
            // a roll: a sweep of after-images as they scramble up and away
            for (int i = 0; i < 3; i++) later(i * 2, () -> BodyFx.ghost(v, 6, 0x88FFFFFF));
            Sfx.at("dodge", v.method_19538(), 0.8F, 1.2F);
        } else {
            Sfx.at("jump", v.method_19538(), 0.5F, 1.3F);
        }
    }

    /* ================= per-tick maintenance ================= */

    /** Fade out trails once a flight ends, and release anyone who has been down long enough. */
    public static void tick() {
        // Cheap exit on ticks where nobody is airborne or floored.
        if (FLYING.isEmpty() && FLOORED.isEmpty()) return;
        int now = FxEngine.time();
        FLYING.entrySet().removeIf(en -> {
            class_1297 x = FxEngine.entity(en.getKey());
            WorldHud.Bar b = WorldHud.bar(en.getKey());
            // A flight ends when the entity is gone, after 220 ticks, or after 25 ticks if the HUD
            // bar exists and its status lacks bit 0x400000. Launched at 100, a fighter whose bar
            // lacks the bit is released at 126.
            boolean over = x == null || now - en.getValue() > 220
                    || (now - en.getValue() > 25 && b != null && (b.status & 0x400000) == 0);
            if (over) {
                Fx.Trail t = TRAILS.remove(en.getKey());
                if (t != null) t.stop();
                if (x != null) {
                    BodyFx.stop(x, 11);
                    // a downed one stays downed — only un-puppet while not floored
                    if (b == null || (b.status & 0x800000) == 0) Puppet.stop(x);
                }
            }
            return over;
        });
        FLOORED.entrySet().removeIf(en -> {
            class_1297 x = FxEngine.entity(en.getKey());
            // Floored entries are kept 30 ticks past their end time before pose and puppet are
            // reset. This gives the getUp event a window to arrive first.
            boolean over = x == null || now > en.getValue() + 30;
            if (over && x != null) { BodyFx.stop(x, 12); Puppet.stop(x); }
            return over;
        });
    }

    /** The launcher: a glow at the fist, the dash in, then an upward strike. */
    private static void launcher(String type, MoveFx.E e) {
        // Chain launcher in four phases: phase 0 is the wind-up glow, 1 the dash, 2 the strike and
        // 3 the cleanup. Phase 1 and the miss and 0x40 checks mirror jab.
        class_1297 c = e.caster;
        if (c == null) return;
        float s = e.s;
        int col = Types.color(type);
        switch (e.phase) {
            case 0 -> {
                // the type colour gathers at the fist
                Fx.Anchor fist = Fx.Anchor.on(c, 0.35F).off(s * 0.25, 0, s * 0.45, true);
                // The glow lives for dur + 4 frames, with 4 as the floor, and carries the cast
                // number so endCast or FxEngine can remove it.
                Fx.Flash g = FxEngine.add(new Fx.Flash(fist, 0.15F * s, 0.85F * s, col, Math.max(4, e.dur + 4))
                        .tex(Tex.GLOW).strength(0.9F));
                g.castId = e.cast;
                Kit.dustRing(c.method_19538(), 5, 0.25F * s, 0.05F, 0xD8D0C0);
                Sfx.at("charge", Kit.center(c, 1F), 0.4F, 1.9F);
            }
            case 1 -> { // the dash in: a fast trail and dust at the feet
                if (e.dur <= 0) return;
                Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45F),
                        10, 0.6F * s, col, 0xFFFFFF, e.dur + 2, 8));
                t.castId = e.cast;
                BodyFx.pose(c, 2, e.dur + 2, 20F);
                Kit.dustRing(c.method_19538(), 6, 0.3F * s, 0.09F, 0xD8D0C0);
                Sfx.at("dash", Kit.center(c, 1F), 0.8F, 1.2F);
            }
            case 2 -> { // the strike: slash + a hard punch on the target
                class_243 at = e.hitPos();
                // A miss plays two sounds and skips every visual.
                if (e.miss()) { Sfx.at("ui_miss", at, 0.7F, 1F); Sfx.at("whoosh", at, 0.6F, 1.2F); return; }
                if ((e.flags & 0x40) != 0) return;
                class_243 fwd = Kit.forward(c), side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
                FxEngine.add(new Extra.Slash(at, side, 1.9F * s, -1.3F, 2.7F, col, 7));
                Kit.physImpact(at, 1.25F, col, e.flags);
                Arch.spray(type, col, at, 8, 0.25F, 0.4F * s, 0.2F);
                streaks(at, new class_243(0, 1, 0), 6, col, s, 0.3 * s);
                // The dash pose on slot 2 is stopped before the strike pose goes into slot 9.
                BodyFx.stop(c, 2);
                BodyFx.pose(c, 9, 8, 0.55F);
                Sfx.at("punch_hard", at, 1F, 1.05F);
                Sfx.type(type, at, 0.5F, 1.1F);
            }
            case 3 -> endCast(e, c);
            default -> {}
        }
    }

    /** Clear this cast's trails and emitters — an interrupted dash can't leave its trail behind. */
    private static void endCast(MoveFx.E e, class_1297 c) {
        // Casts numbered 0 or below are never tagged, so only the body pose is stopped. Trails are
        // stopped and emitters flagged dead; other effects of the cast keep running.
        if (e.cast > 0) for (Fx f : FxEngine.ofCast(e.cast)) {
            if (f instanceof Fx.Trail t) t.stop();
            else if (f instanceof Extra.Emitter) f.dead = true;
        }
        BodyFx.stop(c, 2);
    }

    /** The type chase: the rush, the trail, the strike. */
    private static void chase(String type, MoveFx.E e) {
        // The type chase, driven by phase. Phase 1 is the rush, 2 the contact, 3 the cleanup, and
        // 4 the act before the strike, with flags 2 for a cancel and 3 for charging.
        class_1297 c = e.caster;
        if (c == null) return;
        float s = e.s;
        int col = Types.color(type);
        boolean me = mine(c);
        switch (e.phase) {
            case 1 -> { // go: the ground kicking back, a hard trail, the type's colour along the body
                // The rush lasts at least 3. The pose and emitter run dur + 2, but the trail has a
                // fixed life of 44.
                int dur = Math.max(3, e.dur);
                class_243 ctr = Kit.center(c, 1F);
                // dust along the feet, a ring kicked back off the ground
                Kit.dustRing(e.pos, 14, 0.4F * s, 0.2F, 0xD8D0C0);
                Kit.groundRing(e.pos, 0.3F * s, 2.6F * s, 0xFFFFFF, 8);
                Kit.flash(ctr, 2F * s, 0xFFFFFF, 4);
                Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45F), 16, 0.8F * s, col, 0xFFFFFF, 44, 10));
                t.castId = e.cast;
                BodyFx.pose(c, 2, dur + 2, 26F);
                // ghost copies streaking behind + speed lines while it holds
                Extra.Emitter em = Extra.every(dur + 2, 1, age -> {
                    // The ghost takes col's RGB with alpha byte 0x99.
                    BodyFx.ghost(c, 6, 0x99000000 | (col & 0xFFFFFF));
                    class_243 mv = new class_243(c.method_23317() - c.field_6014, c.method_23318() - c.field_6036, c.method_23321() - c.field_5969);
                    double sp = mv.method_1033();
                    // As in the flight loop, mv is the move since the previous coordinates. Speed
                    // lines appear only when its method_1033() is between 0.05 and 5.
                    if (sp > 0.05 && sp < 5) {
                        Kit.speedLines(c, mv.method_1021(1 / sp), 4, col);
                        // the trail in the move's type colour
                        Extra.TypeLook.trail(col, Kit.center(c, 1F), mv.method_1021(-0.1), 0.35F * s);
                    }
                });
                // Tagged with the cast number so endCast flags this emitter dead in phase 3.
                em.castId = e.cast;
                Sfx.at("whoosh_fast", ctr, 1F, 1F);
                Sfx.at("dash", ctr, 0.9F, 0.8F);
                Sfx.type(type, ctr, 0.4F, 1.3F); // the move's own sound rides the rush
                // Feel.rush gets dur * 50 + 250, so a 10-tick rush passes 750.
                if (me) { Feel.rush(dur * 50L + 250L); Feel.kick(0, -1F, 0); }
            }
            case 2 -> { // connect
                class_243 at = e.hitPos();
                if (e.miss()) { Sfx.at("ui_miss", at, 0.7F, 1F); Sfx.at("whoosh", at, 0.6F, 1.2F); return; }
                if ((e.flags & 0x40) != 0) return;
                class_243 fwd = Kit.forward(c), side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
                // A dur below 2 is a single light strike: 0 plays a "punch" at pitch 1.1 and 1 a
                // "kick" at 1.22. A dur of 2 or more plays the full downward slam.
                if (e.dur < 2) { // single
                    Kit.physImpact(at, 0.9F, col, e.flags);
                    streaks(at, fwd, 5, col, s, 0.2 * s);
                    Sfx.at(e.dur == 0 ? "punch" : "kick", at, 0.9F, 1.1F + e.dur * 0.12F);
                    Sfx.type(type, at, 0.35F, 1.3F);
                    return;
                }
                class_243 dn = new class_243(0, -1, 0);
                FxEngine.add(new Extra.Slash(at.method_1031(0, 0.3 * s, 0), side, 2.5F * s, 1.7F, -3.1F, col, 8));
                Kit.physImpact(at, 1.7F, col, e.flags);
                FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1.2F * s, 5F * s, 0xFFFFFF, 6).tex(Tex.FLARE));
                Kit.ringFacing(at, dn, 0.4F * s, 3.4F * s, 0xFFFFFF, 8);
                Kit.ringFacing(at.method_1031(0, -0.7, 0), dn, 0.3F * s, 2.2F * s, col, 10);
                Arch.spray(type, col, at, 14, 0.35F, 0.5F * s, 0);
                BodyFx.pose(c, 1, 7, 0F);
                Shake.at(at, 1.6F, 10);
                Sfx.at("punch_hard", at, 1.2F, 0.75F);
                Sfx.at("heavy", at, 0.9F, 0.9F);
                Sfx.type(type, at, 0.7F, 0.9F);
                // The local caster gets a camera cut on the heavy slam, and again at the end of
                // phase 3.
                if (me) { CamRig.cut(); Feel.kick(FxEngine.rs() * 0.8F, 2.4F, FxEngine.rs() * 2F); Feel.punch(-0.06F); }
            }
            case 3 -> { endCast(e, c); if (me) CamRig.cut(); }
            case 4 -> { // act
                class_243 at = Kit.center(c, 1F), fwd = Kit.forward(c);
                if (e.flags == 2) { // cancelled
                    BodyFx.stop(c, 2);
                    Kit.flash(at, 1.6F * s, 0xFFFFFF, 3);
                    Kit.ringFacing(at.method_1019(fwd.method_1021(0.5)), fwd, 0.3F * s, 1.8F * s, col, 6);
                    Sfx.at("whoosh", at, 0.7F, 1.5F);
                    // The cancel shot runs only when the cinematic camera setting is above 0.
                    if (me && CustomCobbleBattle.config.cinematic_camera > 0) CamRig.shot(3, 34);
                } else if (e.flags == 3) { // charging — the type colour gathers
                    int dur = Math.max(2, e.dur);
                    Fx.Anchor high = Fx.Anchor.on(c, 1F).off(0, 0.3 * s, s * 0.2, true);
                    Fx.Flash g = FxEngine.add(new Fx.Flash(high, 0.2F * s, 1.6F * s, col, dur + 3).tex(Tex.GLOW).strength(1F));
                    g.castId = e.cast;
                    Fx.Flash core = FxEngine.add(new Fx.Flash(high, 0.1F * s, 0.7F * s, 0xFFFFFF, dur + 3).tex(Tex.GLOW_HARD));
                    core.castId = e.cast;
                    // Particles are drawn in toward the point where the flashes sit, for at least
                    // 3.
                    Kit.gather(high.get(1F), 10, 1.4F * s, col, 0.07F * s, Math.max(3, dur));
                    Sfx.at("charge", at, 0.6F, 2F);
                }
            }
            default -> {}
        }
    }

    /** Body choreography only — set their pose for the act so the model reads right. */
    static void body(String id, MoveFx.E e) {
        // Pose-only counterpart to launcher and chase, keyed by the same phases. air is true for
        // ccb_air ids, which are the ones play sends to chase.
        class_1297 c = e.caster;
        if (c == null) return;
        boolean air = id.endsWith("ccb_air");
        switch (e.phase) {
            // Only the launcher gets the wind-up punch in phase 0.
            case 0 -> { if (!air) Puppet.act(c, Puppet.K.WIND_PUNCH, Math.max(4, e.dur + 2), 1.0F, 1); }
            // Matches launcher's own phase-1 rule: a ground dash with dur 0 shows no dash.
            case 1 -> { if (air || e.dur > 0) Puppet.act(c, Puppet.K.DASH, Math.max(4, e.dur + 1), air ? 1.0F : 0.7F, 0); }
            case 2 -> {
                if (e.miss()) return;
                // Ground ids always uppercut. Air ids use the same dur rule as chase: 2 or more
                // hammer, 0 punch, 1 kick.
                if (!air) Puppet.act(c, Puppet.K.UPPERCUT, 11, 1.3F, 1);
                else if (e.dur >= 2) Puppet.act(c, Puppet.K.HAMMER, 12, 1.3F, 0);
                else Puppet.act(c, e.dur == 0 ? Puppet.K.PUNCH : Puppet.K.KICK, 7, 1.0F, e.dur == 0 ? 1 : -1);
            }
            case 3 -> Puppet.stop(c);
            case 4 -> {
                if (e.flags == 3) Puppet.act(c, Puppet.K.WIND_HAMMER, Math.max(3, e.dur + 2), 1.0F, 0);
                else if (e.flags == 2) Puppet.stop(c);
            }
            default -> {}
        }
    }

    /* ================= normal moves ================= */

    /** Extra effects for ordinary moves: camera shots, charging, and the charged shot and its impact. */
    static void after(String id, MoveFx.E e) {
        // && binds tighter than ||, so this returns for null, for "~" ids that are not "~g:", and
        // for chain and basic ids. Ordinary move ids and other "~g:" ids pass.
        if (id == null || id.startsWith("~") && !id.startsWith("~g:") || isChain(id) || isBasic(id)) return;
        // Phases 0 and 1 refresh the caster's colour from Arch.info, so a later launch of the
        // target uses this move's colour.
        if (e.caster != null && (e.phase == 0 || e.phase == 1)) COLOR.put(e.caster.method_5628(), Arch.info(id).col());
        if (e.phase == 0) {
            if (mine(e.caster)) camera(id, e);
            // Bit 0x2000 marks a held move. Charging begins only when a positive cast number is
            // available to key it.
            if ((e.flags & 0x2000) != 0 && e.cast > 0) gather(id, e);
            return;
        }
        // The stages below key on the cast id. They only run once letGo has stored a charge for
        // the cast, so moves that were never held return at the charge == null check.
        if (e.cast <= 0) return;
        // Phase 3 clears the hold and the charge before the charge lookup, so stored entries are
        // removed even for casts that were never held.
        if (e.phase == 3) { ended(e); return; }
        Float charge = CHARGED.get(e.cast);
        if (charge == null) return;
        // Phase 1 scales and dresses the shot. Phases 2 and 8 both go to blast, which lets only
        // the first impact for each target through.
        if (e.phase == 1) fired(id, e, charge);
        else if (e.phase == 2 || e.phase == 8) blast(id, e, charge);
    }

    static void cancelled(int cast) {
        // Removes both the hold and any stored charge for the cast. The glow is stopped only when
        // a hold existed, and the camera is reset only for the local active caster.
        Hold h = HOLDS.remove(cast);
        CHARGED.remove(cast);
        if (h != null) BodyFx.stopGlow(FxEngine.entity(h.caster));
        if (h != null && h.caster == Ctrl.entity && Ctrl.active()) { CamRig.cut(); CamRig.unfocus(); }
    }

    /** Cinematic camera shots for the local player's moves, by camera mode and windup. */
    private static void camera(String id, MoveFx.E e) {
        // A mode of 0 or less turns everything off. Ultimate moves get shot 1 in any mode above 0.
        // Mode 1 stops there, and modes 2 and up use the windup.
        int mode = CustomCobbleBattle.config.cinematic_camera;
        if (mode <= 0) return;
        Arch.Info m = Arch.info(id);
        boolean hold = (e.flags & 0x2000) != 0;
        boolean ult = m.ult() || (e.flags & 0x1000) != 0;
        Move mv = MoveBook.get(id);
        // A held move takes the windup from MoveBook, because its dur covers the whole hold.
        int wind = hold && mv != null ? mv.windup : e.dur;
        if (ult) { CamRig.shot(1, Math.max(10, wind)); return; }
        if (mode < 2) return;
        if (wind < 5) return;
        // Windups under 5 get no shot. A windup of 8 gives shot 2 in mode 2, where shot 1 needs
        // 10, but shot 1 in mode 3 or above, where 6 is enough.
        boolean face = mode >= 3 ? wind >= 6 : wind >= 10;
        CamRig.shot(face ? 1 : 2, wind);
    }

    /** The charge: aura shell, orb at the mouth, ring rhythm, "Max charge" at the top. */
    private static void gather(String id, MoveFx.E e) {
        class_1297 c = e.caster;
        if (c == null) return;
        Arch.Info m = Arch.info(id);
        Move mv = MoveBook.get(id);
        Hold h = new Hold();
        h.caster = c.method_5628();
        h.col = m.col();
        // Defaults to a 6-frame windup when MoveBook has no entry for the id.
        h.min = mv != null ? mv.windup : 6;
        // full is kept at least one frame past min, so the emitter's h.full - h.min divisor is
        // never below 1.
        h.full = Math.max(h.min + 1, e.dur);
        HOLDS.put(e.cast, h);
        // Once more than 24 holds are stored, holds from casts more than 400 below this one are
        // dropped.
        if (HOLDS.size() > 24) HOLDS.keySet().removeIf(k -> k < e.cast - 400);
        float s = e.s;
        int col = h.col;
        int cast = e.cast;
        String type = m.type();
        boolean me = mine(c);
        boolean ult = m.ult();
        // Every charging effect outlives the full charge by 44 frames, and HOLDS or letGo normally
        // ends them first.
        int life = h.full + 44;
        Fx.Shell aura = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5F), 0.55F * s, col, life)
                .tex(Tex.ENERGY, 1.6F).strength(0.35F).scroll(-0.07F).pulse(0.2F));
        aura.castId = cast;
        Fx.Anchor mouth = Kit.mouth(c);
        Extra.Emitter em = Extra.every(life, 1, age -> {
            class_1297 x = FxEngine.entity(h.caster);
            // Stops drawing if the caster is gone or the hold for this cast is no longer this
            // exact object.
            if (x == null || HOLDS.get(cast) != h) return;
            // Progress runs from the end of the windup to full. With min 6 and full 26, age 16
            // gives 10 / 20 = 0.5, which also triggers the crack below.
            float f = class_3532.method_15363((float) (age - h.min) / Math.max(1, h.full - h.min), 0F, 1F);
            h.charge = f;
            // a close shot once the hold is past the windup
            if (me && age == h.min + 2 && Ctrl.heldSlot >= 0 && CustomCobbleBattle.config.cinematic_camera > 0)
                CamRig.shot(1, 20);
            class_243 ctr = Kit.center(x, 1F), feet = x.method_19538(), mp = mouth.get(1F);
            aura.radius = (0.55F + 0.5F * f) * s;
            aura.strength = 0.35F + 0.55F * f;
            // the orb at the mouth grows with the charge, scaled by body size
            float orb = (0.18F + 0.75F * f) * s * (ult ? 1.3F : 1F);
            FxEngine.part(Tex.GLOW, true).at(mp).life(3).size(orb * 2.2F, orb * 2F).col(col).alpha(0.85F, 0.3F).fadeIn(0);
            FxEngine.part(Tex.GLOW_HARD, true).at(mp).life(3).size(orb, orb * 0.9F).col(0xFFFFFF).alpha(1F, 0.5F).fadeIn(0);
            if (age % 2 == 0) Kit.gather(mp, 1 + (int) (3 * f), (1F + 1.6F * f) * s, col, 0.06F * s, 7);
            // two wisps circling and rising around them
            double a = age * 0.55, r = (0.7 + 0.5 * f) * s;
            // The wisps climb over 12-tick cycles to 1.2 times the entity's method_17682(), then
            // restart at the feet.
            double up = ((age % 12) / 12.0) * x.method_17682() * 1.2;
            for (int i = 0; i < 2; i++) {
                double aa = a + i * Math.PI;
                Extra.TypeLook.trail(col, feet.method_1031(Math.cos(aa) * r, up, Math.sin(aa) * r), new class_243(0, 0.08, 0), (0.2F + 0.2F * f) * s);
            }
            // the ground answers too: type sprays at the feet, dirt drifting up
            if (age % 3 == 0) Arch.spray(type, col, feet.method_1031(FxEngine.rs() * r, 0.1, FxEngine.rs() * r), 1, 0.03F, 0.3F * s, 0.07F + 0.05F * f);
            if (age % 2 == 0) {
                double pa = FxEngine.rf() * Math.PI * 2, pr = (0.6 + FxEngine.rf() * 1.4) * s;
                FxEngine.part(Tex.DIRT, false).at(feet.method_1031(Math.cos(pa) * pr, 0.05, Math.sin(pa) * pr))
                        .vel(0, 0.05 + FxEngine.rf() * 0.06 * (1 + f), 0).life(16).size(0.08F, 0.06F)
                        .col(0xFFFFFF).drag(0.95F).flip(2, FxEngine.R.nextInt(4), false);
            }
            // rhythm ring every 10 ticks
            if (age % 10 == 0) {
                Kit.dustRing(feet, 8, 0.4F * s, 0.07F + 0.08F * f, 0xD8D0C0);
                FxEngine.add(new Fx.Ring(Fx.Anchor.at(feet.method_1031(0, 0.06, 0)), 0.4F * s, (1.6F + 1.6F * f) * s, col, 10)
                        .strength(0.5F + 0.3F * f));
            }
            // the midpoint crack in the ground
            if (!h.cracked && f >= 0.5F) {
                h.cracked = true;
                Kit.decal(feet.method_1031(0, 0.04, 0), Tex.CRACK, false, 1.8F * s, 0xFFFFFF, 160).fades(0.05F, 0.4F);
                Shake.at(feet, 0.5F, 6);
                Sfx.at("rumble", feet, 0.6F, 1.1F);
            }
            if (f > 0.3F && age % 2 == 0) Kit.arcs(ctr.method_1019(Kit.rndDir().method_1021(0.6 * s)), 1, 0.2F * s, 0.4F * s, col, 4);
            // body tells it's charging
            BodyFx.pose(x, 6, 3, 0.25F + 0.7F * f);
            if (age % 12 == 0) Sfx.at("charge", ctr, 0.35F + 0.3F * f, 0.9F + 0.9F * f);
            // a charge loop every 40 ticks once past the windup
            if ((age - h.min) % 40 == 0 && age >= h.min) Sfx.at("charge_loop", ctr, 0.5F + 0.5F * f, 0.8F + 0.5F * f);
            if (me && f > 0.05F) Shake.add(0.05F + 0.1F * f, 3);
            // full
            if (!h.flared && f >= 1F) {
                h.flared = true;
                FxEngine.add(new Fx.Flash(Fx.Anchor.on(x, 0.5F), 0.6F * s, 5F * s, 0xFFFFFF, 7).tex(Tex.FLARE));
                FxEngine.add(new Fx.Ring(Fx.Anchor.on(x, 0.5F), 0.3F * s, 4.2F * s, col, 10).tex(Tex.SHOCK_RING, true));
                Kit.sparks(ctr, 20, 0.5F * s, 0xFFFFFF, col, 0.09F * s, 12);
                Shake.at(feet, 1F, 8);
                Sfx.at("charge_big", ctr, 0.9F, 1.3F);
                Sfx.at("charge_full", ctr, 1F, 1F);
                if (me) { Sfx.ui("ui_ready", 0.7F, 1.3F); Feel.banner("Max charge!", "Release to fire", col, false); Feel.punch(-0.04F); }
            }
            if (h.flared && age % 2 == 0) Kit.arcs(ctr, 2, 0.9F * s, 0.5F * s, 0xFFFFFF, 4);
        });
        em.castId = cast;
        // letGo and cancelled stop this glow. If neither comes, it lasts as long as the other
        // charging effects.
        BodyFx.glow(c, life, col, 0.55F);
        // keep the camera on the caster while charging
        if (me && CustomCobbleBattle.config.cinematic_camera > 0) CamRig.focus(h.full + 12);
    }

    /** Released: store the charge for the cast and end the charging effects. */
    private static void letGo(MoveFx.E e) {
        // Without a positive cast number nothing is stored, and the charge pipeline in after never
        // starts.
        if (e.cast <= 0) return;
        Hold h = HOLDS.remove(e.cast);
        // flags carry the charge in hundredths. For example, 75 becomes 0.75 before method_15363
        // with bounds 0 and 1.
        float charge = class_3532.method_15363(e.flags / 100F, 0F, 1F);
        CHARGED.put(e.cast, charge);
        // Once more than 48 charges are stored, charges from casts more than 400 below this one
        // are dropped.
        if (CHARGED.size() > 48) CHARGED.keySet().removeIf(k -> k < e.cast - 400);
        // remove the charging effects of this cast
        FxEngine.kill(e.cast, -1);
        class_1297 c = e.caster;
        if (c == null) return;
        BodyFx.stop(c, 6);
        BodyFx.stopGlow(c);
        if (mine(c)) {
            // The local player's held slot is released, the charge-time camera focus ends, and the
            // kick and punch grow with charge.
            Ctrl.heldGone();
            CamRig.cut();  // release = cut out
            CamRig.unfocus();
            Feel.kick(0, -1F - 1.6F * charge, FxEngine.rs() * charge);
            Feel.punch(0.04F + 0.07F * charge);
            // A near-full release flashes the screen in the hold's colour, or in white when the
            // hold was already gone.
            if (charge >= 0.95F) Shake.flash(h != null ? h.col : 0xFFFFFF, 0.5F, 5);
        }
    }

    /**
     * Runs in phase 1 of a charged cast. It reshapes the cast's beam or projectiles, then adds
     * muzzle effects that grow with charge.
     */
    private static void fired(String id, MoveFx.E e, float charge) {
        class_1297 c = e.caster;
        Arch.Info m = Arch.info(id);
        float s = e.s;
        int col = m.col();
        // a held beam widens with charge, and its projectiles grow
        for (Fx f : FxEngine.ofCast(e.cast)) {
            // The scaling runs even for taps. At charge 1 a beam is 2.3 times as wide and
            // projectiles 1.9 times as large, and mesh scales are set to the new size.
            if (f instanceof Extra.Beam) ((Extra.Beam) f).width *= 1F + 1.3F * charge;
            else if (f instanceof Extra.Proj) { Extra.Proj p = (Extra.Proj) f; p.size *= 1F + 0.9F * charge; if (p.mesh != null) p.mesh.scale0 = p.mesh.scale1 = p.size; }
        }
        if (charge < 0.15F) return; // a tap stays a tap
        class_243 from = c != null ? Kit.mouth(c).get(1F) : e.pos;
        boolean beam = m.shape() == Move.Shape.BEAM;
        // For a beam, e.vec and the mouth point are combined through method_1020; otherwise e.vec
        // is used as given. When the result's method_1027() is under 1e-6, the caster's forward
        // direction is used, or (0, 0, 1) when there is no caster.
        class_243 d = beam ? e.vec.method_1020(from) : e.vec;
        d = d.method_1027() < 1e-6 ? (c != null ? Kit.forward(c) : new class_243(0, 0, 1)) : d.method_1029();
        class_243 dir = d;
        // pressure rings spit out along the firing direction
        int rings = 1 + (int) (3 * charge);
        for (int i = 0; i < rings; i++) {
            final int k = i;
            later(i, () -> Kit.ringFacing(from.method_1019(dir.method_1021(0.6 + k * 1.1)), dir, 0.3F * s,
                    (1.4F + 1.6F * charge + k * 0.4F) * s, k % 2 == 0 ? 0xFFFFFF : col, 7));
        }
        Kit.flash(from, (1.8F + 2.4F * charge) * s, 0xFFFFFF, 5);
        streaks(from, dir, 6 + (int) (10 * charge), col, s * (1F + charge), 0.3 * s);
        if (c != null) {
            // the ground answers the charge — a dust bloom at the feet
            class_243 feet = c.method_19538();
            Kit.dustRing(feet, 8 + (int) (10 * charge), 0.4F * s, 0.1F + 0.16F * charge, 0xD8D0C0);
            for (int i = 0; i < (int) (8 * charge); i++) {
                class_243 v = dir.method_1021(-0.2 - FxEngine.rf() * 0.2).method_1031(FxEngine.rs() * 0.08, 0.03 + FxEngine.rf() * 0.05, FxEngine.rs() * 0.08);
                FxEngine.part(Tex.SMOKE, false).at(feet.method_1031(0, 0.15, 0)).vel(v)
                        .life(16 + FxEngine.R.nextInt(10)).size(0.4F, 1.1F).col(0xD8D0C0).alpha(0.6F, 0F)
                        .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf() * 6.28F, FxEngine.rs() * 0.04F).drag(0.9F).fadeIn(0.05F);
            }
            // the body recoils, harder with more charge
            BodyFx.pose(c, 6, Math.max(6, Math.min(30, e.dur)), 0.3F + 0.5F * charge);
        }
        // A beam shakes for its own duration, at least 8. Everything else shakes for 8.
        Shake.at(from, 0.5F + 1.2F * charge, beam ? Math.max(8, e.dur) : 8);
        // Sounds layer by charge: "beam_big" replaces "shoot_big" from 0.6, "beam_fire" joins at
        // 0.4, and "sonic" joins at 0.6.
        Sfx.at(charge >= 0.6F ? "beam_big" : "shoot_big", from, 0.5F + 0.5F * charge, 1.25F - 0.35F * charge);
        if (charge >= 0.4F) Sfx.at("beam_fire", from, 0.6F + 0.5F * charge, 1.15F - 0.25F * charge);
        if (charge >= 0.6F) Sfx.at("sonic", from, 0.5F * charge, 1.2F);
        // a charged beam gets sparks spiralling along it while it lasts
        if (beam && charge >= 0.4F && c != null) {
            int cast = e.cast;
            Fx.Anchor mouth = Kit.mouth(c);
            // Each tick the emitter searches the cast's effects for a beam, keeping the last one
            // found, so it follows the beam as its end and width change and stays idle while none
            // exists.
            Extra.Emitter em = Extra.every(Math.max(4, e.dur), 1, age -> {
                Extra.Beam laser = null;
                for (Fx other : FxEngine.ofCast(cast)) if (other instanceof Extra.Beam) laser = (Extra.Beam) other;
                if (laser == null) return;
                class_243 a = mouth.get(1F), dd = laser.end.method_1020(a);
                double len = dd.method_1033();
                if (len < 0.3) return;
                // sd is a sideways axis across the beam. When the absolute value of n.field_1351
                // exceeds 0.95, it falls back to (1, 0, 0).
                class_243 n = dd.method_1021(1 / len), sd = Math.abs(n.field_1351) > 0.95
                        ? new class_243(1, 0, 0) : new class_243(-n.field_1350, 0, n.field_1352).method_1029();
                class_243 up = sd.method_1036(n);
                // The spiral radius is 1.6 times the beam width, so a beam widened by charge gets
                // a wider spiral.
                double ang = age * 0.9, rad = laser.width * 1.6;
                for (int j = 0; j < 2; j++) {
                    double aa = ang + j * Math.PI;
                    class_243 p = a.method_1019(dd.method_1021(FxEngine.rf())).method_1019(sd.method_1021(Math.cos(aa) * rad)).method_1019(up.method_1021(Math.sin(aa) * rad));
                    FxEngine.part(Tex.SPARK, true).at(p).life(6).size(0.14F * s, 0F).col(0xFFFFFF, col);
                }
                // rings and sparks at the far end, where the hit lands
                if (age % 3 == 0) {
                    Kit.ringFacing(laser.end, n.method_1021(-1), 0.2F * s, (1F + 1.4F * charge) * s, col, 6);
                    Kit.sparks(laser.end, 4, 0.3F, 0xFFFFFF, col, 0.07F, 8);
                }
            });
            em.castId = cast;
        }
    }

    private static void blast(String id, MoveFx.E e, float charge) {
        // Needs a charge of at least 0.4, a hit, and neither of flag bits 0x40 and 0x08.
        if (charge < 0.4F || e.miss() || (e.flags & 0x48) != 0) return;
        // only the first impact per cast and target gets the blast
        if (!Feel.firstImpact(e.cast, e.target == null ? -3 : -100 - e.target.method_5628())) return;
        Arch.Info m = Arch.info(id);
        int col = m.col();
        // k combines charge with size: charge 0.4 gives 0.8 + 0.48 = 1.28, multiplied by e.s after
        // method_15363 with 0.8 and 1.5.
        float k = (0.8F + 1.2F * charge) * class_3532.method_15363(e.s, 0.8F, 1.5F);
        class_243 at = e.hitPos();
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1F * k, 4.6F * k, 0xFFFFFF, 7).tex(Tex.FLARE));
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.8F * k, 3.2F * k, col, 10).tex(Tex.GLOW));
        FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), 0.3F * k, 3.6F * k, col, 10).normal(new class_243(0, 1, 0)).tex(Tex.SHOCK_RING, true));
        Kit.ringFacing(at, new class_243(0, 1, 0), 0.2F * k, 2.4F * k, 0xFFFFFF, 7);
        Kit.sparks(at, (int) (14 * k), 0.45F * k, 0xFFFFFF, col, 0.09F, 12);
        Arch.spray(m.type(), col, at, (int) (12 * k), 0.3F, 0.5F * k, 0.1F);
        Kit.smoke(at, (int) (5 * k), 0.5F * k, 1.1F * k, 0xD8D0C0, 0.5F, 0.05F, 26);
        // the mark on the floor if they're grounded
        if (e.target != null && e.target.method_24828()) {
            class_243 feet = e.target.method_19538();
            Kit.decal(feet.method_1031(0, 0.04, 0), Tex.SCORCH, false, 1.4F * k, 0xFFFFFF, 160).alpha(0.8F).fades(0.02F, 0.5F);
            Kit.dustRing(feet, 10, 0.4F * k, 0.14F * k, 0xD8D0C0);
        }
        Shake.at(at, 0.8F + 1.2F * charge, 10);
        Sfx.at("explode", at, 0.5F + 0.4F * charge, 1.3F - 0.3F * charge);
        Sfx.type(m.type(), at, 0.6F, 0.9F);
    }

    /**
     * Only the two cast-keyed maps are touched. Effects tagged with the cast are left to endCast
     * or their own lifetimes.
     */
    private static void ended(MoveFx.E e) {
        HOLDS.remove(e.cast);
        CHARGED.remove(e.cast);
    }

}
