package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.client.hud.Pops;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;

/**
 * Guard: a pane-shell around the guarder while raised, a parry flash when you deflect, a shatter
 * backlash when broken, a small snap when the hit is simply blocked (flags 1), and a clash burst
 * where two moves collide. The shell is a persistent Fx.Shell cached by caster id.
 */
@Environment(EnvType.CLIENT)
public final class GuardFx {
    private GuardFx() {
    }

    private static final int COLOR = 0x7FD4FF, PARRY = 0xD8FAFF, BREAK = 0xFF6A5A;
    private static final Map<Integer, Fx.Shell> UP = new HashMap<>();

    public static void clear() {
        // Emptying the cache also stops every emitter's twinkles, since none of them matches a
        // cached shell anymore.
        UP.clear();
    }

    private static float radius(class_1297 sr) {
        // Example with width 0.6 and height 1.8: max(0.6, 1.116) * 0.6 + 0.45 ≈ 1.12.
        return Math.max(sr.method_17681(), sr.method_17682() * 0.62F) * 0.6F + 0.45F;
    }

    static void play(MoveFx.E e) {
        class_1297 sr = e.caster;
        if (sr == null) return;
        switch (e.phase) {
            case 0 -> up(sr);
            // The flags select the reaction: 1 block, 2 parry, 3 hard break, 4 soft break. Any
            // other value shows nothing.
            case 2 -> took(sr, e.flags);
            case 3 -> down(sr, true);
            default -> { }
        }
    }

    /** A hex-wire pane-shell anchored on the caster. */
    private static Fx.Shell panes(class_1297 sr, float r, int col, int life) {
        return new Fx.Shell(Fx.Anchor.on(sr, 0.5f), r, col, life).tex(Tex.HEXWIRE, 3f).bare();
    }
    private static void up(class_1297 sr) {
        Fx.Shell had = UP.get(sr.method_5628());
        // A shell cached under this entity id and younger than 12 ticks is kept and extended
        // rather than rebuilt, so a predicted raise followed by the real one shows the flourish
        // only once. An older or dead shell is torn down silently and raised anew.
        if (had != null && !had.dead && had.age < 12) {                                     // already up
            // Max keeps a longer remaining life from being cut short.
            had.life = Math.max(had.life, 170);
            float r = radius(sr);
            Extra.every(170, 5, a -> {
                // The emitter runs its full 170 ticks but twinkles only while this exact shell is
                // still the cached one, so a replaced or lowered shell goes quiet.
                if (UP.get(sr.method_5628()) == had && !had.dead) twinkle(sr, r, 1);        // twinkle re-post
            });
            Puppet.act(sr, Puppet.K.GUARD, 170f, 1f, 0);
            return;
        }
        down(sr, false);
        raise(sr, 170);                                                                     // full raise flourish
    }
    
    /** Ensure the shell for `sr` is up with a short life if none is cached yet. */
    public static void predict(class_1297 sr) {
        // Raises only when no live shell is cached, and with a 14-tick life, so an unconfirmed guard
        // fades on its own unless phase 0 extends it.
        if (sr == null) return;
        Fx.Shell had = UP.get(sr.method_5628());
        if (had != null && !had.dead) return;
        raise(sr, 14);
    }

    /** Raise the shell: a hex-wire barrier around the caster, a closing flare, a ground ring and a
     *  few twinkles; an emitter keeps twinkling for the shell's life while it stays the cached one. */
    private static void raise(class_1297 sr, int life) {
        float r = radius(sr);
        Fx.Shell sh = FxEngine.add(panes(sr, r, COLOR, life).scroll(0.004f).pulse(0.06f).fades(0.02f, 0.06f).strength(0.95f));
        UP.put(sr.method_5628(), sh);
        FxEngine.add(panes(sr, r * 1.35f, 0xFFFFFF, 5).grow(-0.26f).strength(0.9f).fades(0.01f, 0.7f));   // closing flare
        Kit.groundRing(sr.method_19538().method_1031(0, 0.05, 0), 0.3f * r, 1.6f * r, COLOR, 7).strength(0.8f);
        twinkle(sr, r, 5);
        Extra.Emitter em = Extra.every(life, 5, a -> {                                      // sparkle ON the shell, lifespan
            // Identity check, not mere presence, so a newer shell for the same id does not keep
            // old emitters alive.
            if (UP.get(sr.method_5628()) == sh && !sh.dead) twinkle(sr, r, 1);
        });
        em.castId = 0;
        Puppet.act(sr, Puppet.K.GUARD, life, 1f, 0);
        Sfx.at("shield", Kit.center(sr, 1), 0.7f, 1.6f);
    }
    private static void twinkle(class_1297 sr, float r, int n) {
        class_243 ctr = Kit.center(sr, 1);
        for (int i = 0; i < n; i++) {
            class_243 d = Kit.rndDir();
            FxEngine.part(Tex.SPARK, true).at(ctr.method_1019(d.method_1021(r))).life(7 + FxEngine.R.nextInt(5))
                    .size(0.26f, 0.05f).col(0xFFFFFF, COLOR).fadeIn(0.2f);                  // twinkles on the shield
        }
    }

    /** Tear the shell down; with `shatter` a short outward burst of the shell is shown. */
    private static void down(class_1297 sr, boolean shatter) {
        Fx.Shell sh = UP.remove(sr.method_5628());
        // With no cached shell, nothing happens: no pose stop and no shatter burst.
        if (sh == null) return;
        sh.dead = true;
        Puppet.stop(sr);                                                                  // drop out of the GUARD pose
        if (shatter) FxEngine.add(panes(sr, radius(sr), COLOR, 5).grow(0.18f).strength(0.7f).fades(0.01f, 0.9f));
    }

    private static void took(class_1297 sr, int r) {
        class_243 ctr = Kit.center(sr, 1);
        float rr = radius(sr), s = Kit.size(sr);
        switch (r) {
            case 1 -> {
                FxEngine.add(panes(sr, rr * 1.02f, 0xFFFFFF, 7).grow(0.45f).strength(1.2f).fades(0.01f, 0.75f)); // a hard snap of light
                Pow.confetti(ctr, 6, 0.22f * s, 0.09f * s, COLOR);
                Sfx.at("shield_block", ctr, 1f, 1f);
            }
            case 2 -> {                                                                           // PARRY
                FxEngine.add(panes(sr, rr * 1.1f, 0xFFFFFF, 9).grow(1.1f).strength(1.5f).fades(0.01f, 0.8f));   // the barrier CHARGES with light
                FxEngine.add(panes(sr, rr * 1.1f, PARRY, 12).grow(1.8f).strength(0.9f).fades(0.01f, 0.85f));
                Pow.lines(ctr, 14, 2.6f * s, 0xFFFFFF);
                Pow.burst(ctr, PARRY, 1.15f * s, true);
                Kit.groundRing(sr.method_19538().method_1031(0, 0.06, 0), 0.4f * rr, 3.2f * rr, PARRY, 8).strength(0.9f);
                BodyFx.flash(sr, 5, PARRY, 0.8f);
                Mc.spark(ctr, 10, 0.35f);
                Sfx.at("parry", ctr, 1f, 1f);
            }
            case 3, 4 -> {
                // Not the shatter variant, because the break effects below take its place.
                down(sr, false);                                                                  // the guard is gone
                boolean hard = r == 3;
                Pow.confetti(ctr, hard ? 26 : 12, (hard ? 0.4f : 0.2f) * s, 0.13f * s, hard ? BREAK : COLOR);
                Mc.shatter(ctr, hard ? 24 : 10, rr);
                if (hard) {
                    FxEngine.add(new Fx.Flash(Fx.Anchor.at(ctr), 0.8f * s, 3.4f * s, BREAK, 7).tex(Tex.IMPACT).rot(FxEngine.rf() * 6.28f).strength(0.95f));
                    Kit.groundRing(sr.method_19538().method_1031(0, 0.06, 0), 0.4f * rr, 2.8f * rr, BREAK, 9).strength(0.85f);
                    BodyFx.flash(sr, 9, BREAK, 0.6f);
                }
                Sfx.at("guard_break", ctr, hard ? 1f : 0.6f, hard ? 0.9f : 1.3f);
            }
        }
    }

    // ── clash: two countering moves colliding ──

    static void clash(MoveFx.E e) {
        class_243 at = e.pos;
        // Flags 2 is a deflect: smaller burst, higher pitch, and the shell, lines, ring and flash
        // are skipped.
        float s = e.flags == 2 ? 0.9f : 1.3f;
        Pow.burst(at, 0xFFF2B0, s, e.flags != 2);
        if (e.flags != 2) FxEngine.add(new Fx.Shell(Fx.Anchor.at(at), 0.9f, 0xBFE8FF, 8).tex(Tex.ENERGY, 2f).bare().grow(1.2f).strength(1.1f).fades(0.01f, 0.8f));
        if (e.flags != 2) Pow.lines(at, 16, 3.2f, 0xFFFFFF);
        // The ring sits one block below the collision point.
        if (e.flags != 2) Kit.groundRing(new class_243(at.field_1352, at.field_1351 - 1.0, at.field_1350), 0.5f, 4.2f, 0xFFF2B0, 9).strength(0.85f);
        Mc.spark(at, e.flags == 2 ? 6 : 14, 0.4f);
        if (e.flags != 2) FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.3f, 3.8f, 0xFFFFFF, 7).tex(Tex.RING).strength(0.8f));   // a hard spark of light at the collision
        Sfx.at("clash", at, 1f, e.flags == 2 ? 1.4f : 1f);
        Pops.say(at, e.flags == 2 ? "Deflected!" : "Clash!", 0xFFF2B0);
    }

}
