/*
 * Turns battle move events into client-side particles, meshes, rings, beams, sounds and screen
 * shake. play resolves a move id into an Info record, either from MoveBook or by parsing a
 * colon-separated generic id, then routes the event by phase number to windup, release, impact,
 * end, tick or land. Release branches on the move shape, and most handlers branch further on the
 * Info look and type, spawning effects through FxEngine and tagging each with the cast id so later
 * phases can find them. Two static collections are shared across calls: BEAMS lets tick and end
 * reach the beam that release created for a cast, and SEEN records which cast/target pairs have
 * already been hit; clear empties both.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.Names;
import com.ralverix.townextend.client.xmasbattle.client.Quiet;
import com.ralverix.townextend.client.xmasbattle.fx.Official;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class Arch {
    private Arch() {}

    // ===================== DATA =====================

    @Environment(EnvType.CLIENT)
    record Info(String id, String look, String type, int col, int cat, float pw, boolean ult,
                Move.Shape shape, float radius, int hits, float speed, boolean homing, String status, boolean official, int prio) {
        /**
         * True when look equals any argument; called with no arguments it returns false.
         */
        boolean is(String... looks) {
            for (String l : looks) if (look.equals(l)) return true;
            return false;
        }
        boolean typed(String... types) {
            for (String t : types) if (type.equals(t)) return true;
            return false;
        }
    }

    /**
     * Live beams keyed by cast id. beam stores the entry, tick looks it up to re-aim it, and the
     * beam's feed emitter re-reads it every tick, so emission stops once the entry is gone. end,
     * cancelled and clear remove entries. A second beam with the same cast id replaces the first.
     */
    private static final Map<Integer, Extra.Beam> BEAMS = new HashMap<>();

    // ===================== ROUTING =====================

    static Info info(String id) {
        // Ids starting with "~g:" skip the book lookup entirely, so a generic id is always parsed,
        // even when its text matches a book move.
        Move m = id.startsWith("~g:") ? null : MoveBook.get(id);
        if (m == null) {
            // Fallback parsing splits on ':'; field 1 is the type, field 2 the category and field
            // 3 the display id. For example "~g:fire:0:ember" gives type fire, category 0, look
            // punch, shape MELEE and id "ember". A bare id missing from the book has one field and
            // becomes a normal-type ball, with the whole string as its id.
            String[] p = id.split(":");
            String type = p.length > 1 ? p[1] : "normal";
            // A category that fails to parse becomes 1. Any category other than 0 or 1, negatives
            // included, maps to the buff look and the SELF shape below.
            int cat = p.length > 2 ? parse(p[2]) : 1;
            String look = cat == 0 ? "punch" : cat == 1 ? "ball" : "buff";
            Move.Shape sh = cat == 0 ? Move.Shape.MELEE : cat == 1 ? Move.Shape.PROJ : Move.Shape.SELF;
            // Generic moves get fixed stats: power scale 0.8, radius 1.4, one hit, speed 1, no
            // homing, no status, not official and priority 0.
            return new Info(p.length > 3 ? p[3] : id, look, type, Types.color(type), cat,
                    0.8f, false, sh, 1.4f, 1, 1.0f, false, "", false, 0);
        }
        // Power becomes a visual scale by dividing by 80 and clamping to 0.6..1.7. Power 90 gives
        // 1.125, power 40 gives 0.5 raised to 0.6, and power 160 gives 2 capped at 1.7.
        float pw = class_3532.method_15363(m.power / 80f, 0.6f, 1.7f);
        // Ultimates are lifted to at least 1.5, so their effects never come out weaker than a
        // strong ordinary move.
        if (m.ult) pw = Math.max(pw, 1.5f);
        // MULTI moves are marked homing whatever the book says. A null status becomes "", so
        // powderColor's switch and the other string checks get a non-null value.
        return new Info(m.id, m.look(), m.type, Types.color(m.type), m.cat, pw, m.ult, m.shape,
                (float) m.radius, m.hits, (float) m.speed,
                m.homing || m.shape == Move.Shape.MULTI, m.status == null ? "" : m.status, m.official, m.prio);
    }

    private static int parse(String s) {
        // Any failure, including a null string, yields category 1.
        try { return Integer.parseInt(s); } catch (Exception e) { return 1; }
    }

    /**
     * Entry point for one move event. It resolves the Info, sets FxEngine.policy, then dispatches
     * on e.phase: 0 windup, 1 release, 2 impact, 3 end, 4 tick, 6 a poof at the caster and 8 land.
     * Any other phase does nothing.
     */
    static void play(String id, MoveFx.E e) {
        // '~' ids (other than '~g:') get no generic effects here
        if (id.startsWith("~") && !id.startsWith("~g:")) return;
        Info m = info(id);
        // theirs holds only for official, non-ultimate moves, and only in phases 1, 3 and 4, or in
        // phase 0 when Official.hasPhase reports a phase-0 entry for the id. It is never true for
        // impact or land.
        boolean theirs = m.official && !m.ult && (e.phase == 1 || e.phase == 4 || e.phase == 3
                || (e.phase == 0 && Official.hasPhase(m.id, 0)));
        // policy is written before every dispatch and never reset here, so it keeps its value
        // until the next play call.
        FxEngine.policy = theirs ? 1 : 0;
        switch (e.phase) {
            case 0 -> windup(m, e);
            case 1 -> release(m, e);
            case 2 -> impact(m, e);
            case 3 -> end(m, e);
            case 4 -> tick(m, e);
            // Phase 6 needs a caster; without one the event is skipped.
            case 6 -> { if (e.caster != null) MoveFx.poof(Kit.center(e.caster, 1f), 0.4f); }
            case 8 -> land(m, e);
            default -> {}
        }
    }

    /** Schedules a callback `ticks` from now (staggered bursts, delayed follow-ups). */
    private static Extra.Emitter later(int ticks, int cast, Runnable r) {
        // Negative delays clamp to 0, so a callback whose time has already passed runs at once
        // instead of being lost. Strike's rain can ask for warn - 6, which is -2 when warn is 4.
        int t = Math.max(0, ticks);
        // The emitter lives t + 1 ticks with step 1 and acts only when its age equals t, so r runs
        // once. For example, later(4, ...) makes a five-tick emitter that fires on age 4.
        Extra.Emitter em = Extra.every(t + 1, 1, age -> { if (age == t) r.run(); });
        // The cast tag lets end mark the pending emitter dead along with the rest of the cast. A
        // callback still waiting when a non-projectile move ends is therefore dropped.
        em.castId = cast;
        return em;
    }

    // ===================== PALETTE =====================
    // Type-flavoured particle bursts.

    static void spray(String type, int col, class_243 at, int n, float speed, float size, float up) {
        // Emits n particles, none when n is 0 or less. Each gets a random direction scaled by
        // speed × (0.5 + 0.7·rf()) and is then lifted by up on the y axis, so up tilts the whole
        // burst upward.
        for (int i = 0; i < n; i++) {
            class_243 v = Kit.rndDir().method_1021(speed * (0.5 + FxEngine.rf() * 0.7)).method_1031(0, up, 0);
            // The type string picks texture, life, size pair, colours and motion. Grass shares a
            // branch with bug, rock with ground, and the five smoky types with each other. Every
            // other type, normal included, gets white-to-col streaks. Only the smoky, fairy and
            // default branches use col; the rest have fixed colours.
            switch (type) {
                case "fire" -> FxEngine.part(Tex.FLAME, true).at(at).vel(v).life(9 + FxEngine.R.nextInt(6))
                        .size(size, size * 0.3f).col(0xFFF0A0, 0xFF3000).drag(0.86f).flip(2, FxEngine.R.nextInt(4), false);
                // Water and rock/ground add a small upward kick (0.08 and 0.06) and then gravity,
                // so their bits arc up and fall.
                case "water" -> FxEngine.part(Tex.DROPLET, false).at(at).vel(v.method_1031(0, 0.08, 0))
                        .life(14 + FxEngine.R.nextInt(6)).size(size * 0.35f, size * 0.25f).col(0xFFFFFF).grav(0.03f).streak(1.5f);
                case "grass", "bug" -> FxEngine.part(Tex.LEAF, false).at(at).vel(v).life(16 + FxEngine.R.nextInt(8))
                        .size(size * 0.45f, size * 0.35f).col(0xFFFFFF).drag(0.9f).grav(0.004f)
                        .flip(2, FxEngine.R.nextInt(4), false).spin(FxEngine.rf() * 6, FxEngine.rs() * 0.4f);
                case "ice" -> FxEngine.part(Tex.SPARK, true).at(at).vel(v).life(12 + FxEngine.R.nextInt(6))
                        .size(size * 0.5f, 0).col(0xFFFFFF, 0x9FE8FF).drag(0.88f);
                case "electric" -> {
                    FxEngine.part(Tex.STREAK, true).at(at).vel(v).life(6).size(size, 0.05f)
                            .col(0xFFFFFF, 0xFFE24A).streak(2.5f).drag(0.85f);
                    // Every third electric particle (i = 0, 3, 6, ...) also spawns one arc at the
                    // burst origin plus three times that particle's velocity.
                    if (i % 3 == 0) Kit.arcs(at.method_1019(v.method_1021(3)), 1, size, size * 0.8f, 0xFFE24A, 4);
                }
                case "rock", "ground" -> FxEngine.part(Tex.DIRT, false).at(at).vel(v.method_1031(0, 0.06, 0))
                        .life(14 + FxEngine.R.nextInt(6)).size(size * 0.4f, size * 0.25f).col(0xFFFFFF)
                        .grav(0.03f).flip(2, FxEngine.R.nextInt(4), false);
                case "steel" -> FxEngine.part(Tex.SPARK, true).at(at).vel(v.method_1031(0, 0.04, 0))
                        .life(10 + FxEngine.R.nextInt(5)).size(size * 0.4f, 0).col(0xFFFFFF, 0xC8C8E0).grav(0.02f);
                case "ghost", "dark", "poison", "psychic", "dragon" -> FxEngine.part(Tex.SMOKE, false).at(at)
                        .vel(v.method_1021(0.7)).life(16 + FxEngine.R.nextInt(8)).size(size * 0.5f, size * 1.2f)
                        .col(col).alpha(0.6f, 0).drag(0.9f).flip(4, FxEngine.R.nextInt(16), false);
                case "fairy" -> FxEngine.part(i % 2 == 0 ? Tex.STAR : Tex.SPARK, true).at(at).vel(v)
                        .life(12 + FxEngine.R.nextInt(6)).size(size * 0.5f, 0).col(0xFFFFFF, col).drag(0.88f)
                        .spin(FxEngine.rf() * 6, FxEngine.rs() * 0.3f);
                default -> FxEngine.part(Tex.STREAK, true).at(at).vel(v).life(6 + FxEngine.R.nextInt(3))
                        .size(size, 0.05f).col(0xFFFFFF, col).streak(2.4f).drag(0.85f);
            }
        }
    }

    /** Impact-direction streaks: the hit reads as a direction, not a blob. */
    private static void streaks(class_243 at, class_243 dir, int n, int color, float k) {
        // Each streak follows dir bent by a random offset of length 0.6 and renormalised, so a
        // unit dir fans them out around it. Speed (0.5·k) and length (0.7·k) both scale with k.
        for (int i = 0; i < n; i++) {
            class_243 v = dir.method_1019(Kit.rndDir().method_1021(0.6)).method_1029().method_1021(0.5 * k);
            FxEngine.part(Tex.STREAK, true).at(at).vel(v).life(5).size(0.7f * k, 0.06f)
                    .col(0xFFFFFF, color).streak(3f).drag(0.8f).fadeIn(0);
        }
    }

    /** Yaw (degrees) that orients the mesh's +X along a direction. */
    private static float yawOf(class_243 d) {
        // atan2(-x, z) in degrees: direction (0,0,1) gives 0, (1,0,0) gives -90 and (-1,0,0) gives
        // 90.
        return (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }

    /** Expanding ghost of a meshed body part blowing off along the hit direction. */
    private static void ghostBlow(Fx.Mesh mesh, class_243 at, class_243 dir, float size, int color) {
        // The ghost starts 0.7 behind the hit point along dir and drifts 0.12 per tick along it,
        // growing from 0.7 to 1.25 times size, with a lifetime argument of 8. It seems to pass
        // through the target. These distances assume a unit dir, which impact always supplies.
        Fx.MeshFx g = new Fx.MeshFx(mesh, at.method_1020(dir.method_1021(0.7)), 8);
        g.vel = dir.method_1021(0.12);
        g.add = true;
        g.color = color;
        g.glow = true;
        g.glowColor = color;
        g.scale0 = size * 0.7f;
        g.scale1 = size * 1.25f;
        g.yaw = yawOf(dir);
        g.in = 0.01f;
        g.out = 0.7f;
        FxEngine.add(g);
    }

    /** Status powder colour: a status move's release matches the status it inflicts. */
    private static int powderColor(Info m) {
        // Only four status codes get their own colour, with psn and tox sharing purple. Any other
        // status, including the "" that moves without a status carry, falls back to the type
        // colour.
        return switch (m.status) {
            case "brn" -> 0xFF8040;
            case "par" -> 0xF8D030;
            case "psn", "tox" -> 0xB060C0;
            case "slp" -> 0x9FD8F0;
            default -> m.col;
        };
    }

    /** Lovey-dovey moves that want little hearts, not sparkles. */
    private static boolean lovey(Info m) {
        // Matches by move id: any id containing "kiss", six exact ids, or any fairy-type status
        // move (category 2).
        return m.id.contains("kiss") || m.id.equals("attract") || m.id.equals("charm")
                || m.id.equals("babydolleyes") || m.id.equals("captivate") || m.id.equals("flatter")
                || m.id.equals("sweetscent") || (m.type.equals("fairy") && m.cat == 2);
    }

    /** Chunky types whose projectile should read as an actual solid object. */
    private static boolean chunky(Info m) {
        // Decides the ROCK look for thrown shots and rain, debris on air bursts and rain landings,
        // and the heavier ground trace on impact.
        return m.typed("rock", "ground", "ice", "steel");
    }

    // ===================== WINDUP — builds up over e.dur ticks =====================

    /** Looks that are PHYSICAL body moves — fist/kick/slash/bite strike anims ride these. */
    static boolean physicalLook(String look) {
        // Thirteen looks count as physical. windup sends any of them down its physical path even
        // when the move's category is special or status.
        return switch (look) {
            case "punch", "kick", "slash", "bite", "head", "tackle", "spin", "tail",
                    "wing", "slam", "combo", "switch", "dive" -> true;
            default -> false;
        };
    }

    /**
     * Builds the charge before release, with em.dur as its length, floored at 4 for effect
     * lifetimes. Ultimates, or flag 0x1000, go to ultCharge and skip everything else. Other moves
     * take the physical path, then the status path, then the special path; each path returns, so
     * only one runs.
     */
    private static void windup(Info m, MoveFx.E em) {
        class_1297 c = em.caster;
        // Without a caster there is nothing to anchor the charge to, so the whole windup is
        // skipped.
        if (c == null) return;
        float s = em.s;
        class_243 ctr = Kit.center(c, 1);
        int dur = Math.max(4, em.dur);

        if (m.ult || (em.flags & 0x1000) != 0) {
            BodyFx.glow(c, dur + 2, m.col, 0.7f);
            ultCharge(m, em, c, dur);
            return;
        }
        // Pow.charge runs for every non-status move unless flag 0x2000 is set. It receives the raw
        // em.dur, not the floored dur.
        if (m.cat != 2 && (em.flags & 0x2000) == 0) Pow.charge(c, m.col, em.dur, m.pw, em.cast);

        if (m.cat == 0 || physicalLook(m.look)) {
            // a FIST (or claw/fang/foot) appears and snaps ready in front — you SEE what's coming
            Fx.Anchor part = switch (m.look) {
                // Kicks anchor low (height 0.15) and push forward; punches and slashes anchor at
                // 0.55 height; tails use Kit.tail; every other physical look falls back to the
                // mouth. The offsets scale with s.
                case "kick" -> Fx.Anchor.on(c, 0.15f).off(s * 0.2, 0, s * 0.45, true);
                case "tail" -> Kit.tail(c);
                case "punch", "slash" -> Fx.Anchor.on(c, 0.55f).off(s * 0.28, 0, s * 0.5, true);
                default -> Kit.mouth(c);
            };
            // Only the punch look gets a fist mesh; the other physical looks get a glowing Flash
            // at the anchor instead.
            if (m.is("punch")) {
                // the fist is real geometry that keeps turning with the caster's yaw
                Fx.MeshFx fist = new Fx.MeshFx(Fx.Mesh.FIST, part.get(1), dur + 3);
                // The anchor carries the fist along with the caster. Its yaw is set once here and
                // then rewritten every tick by the turn emitter below.
                fist.anchor = part;
                fist.add = true;
                fist.color = m.col;
                fist.glow = true;
                fist.glowColor = m.col;
                fist.scale0 = 0.15f * s;
                // The final size is 0.55·s·min(1.3, pw), so a 1.7-power move still tops out at
                // 0.715·s.
                fist.scale1 = 0.55f * s * Math.min(1.3f, m.pw);
                fist.yaw = c.method_36454();
                fist.in = 0.3f;
                fist.out = 0.1f;
                fist.castId = em.cast;
                FxEngine.add(fist);
                // The turn emitter lives as long as the fist (dur + 3) and copies the caster's
                // current yaw into it every tick. Both carry the cast id, so end drops them
                // together.
                Extra.Emitter turn = Extra.every(dur + 3, 1, a -> fist.yaw = c.method_36454());
                turn.castId = em.cast;
            } else {
                Fx.Flash glow = FxEngine.add(new Fx.Flash(part, 0.1f * s, 0.6f * s * m.pw, m.col, dur + 2)
                        .tex(Tex.GLOW).strength(0.8f));
                glow.castId = em.cast;
            }
            // Every second tick a trail mote appears around the anchor's current position, so it
            // follows a moving caster. Slash looks add sparks on every fourth age.
            Extra.Emitter em2 = Extra.every(dur, 2, a -> {
                class_243 p = part.get(1);
                Extra.TypeLook.trail(m.col, p.method_1019(Kit.rndDir().method_1021(0.15 * s)),
                        Kit.rndDir().method_1021(0.02), 0.22f * s);
                if (m.is("slash") && a % 4 == 0) Kit.sparks(p, 2, 0.08f, 0xFFFFFF, m.col, 0.05f, 6);
            });
            em2.castId = em.cast;
            Kit.dustRing(c.method_19538(), 5, 0.25f * s, 0.05f, 0xD8D0C0);
            // Windups shorter than 6 ticks get no sound. Punches and kicks use a high-pitched
            // charge; other physical looks use a low whoosh.
            if (dur >= 6) Sfx.at(m.is("punch", "kick") ? "charge" : "whoosh", ctr, 0.35f, m.is("punch", "kick") ? 1.7f : 0.8f);
            return;
        }

        // Status moves get a ground ring, glow dots and a charge sound, plus hearts for lovey
        // moves. They return before the special orb is built.
        if (m.cat == 2) {
            FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f), 1.3f * s, 0.4f * s, m.col, dur)
                    .strength(0.75f));
            Kit.glowDots(ctr, 8, 0.7f * s, m.col, 0.12f * s, dur + 6, 0.03f);
            if (lovey(m)) Kit.hearts(ctr, 3, 0.4f * s, 0.03f);
            Sfx.at("charge", ctr, 0.4f, 1.6f);
            return;
        }

        // SPECIAL base: a glowing orb at the mouth whose light builds over the windup
        Kit.genericWindup(c, m.col, dur);
        Fx.Anchor mouth = Kit.mouth(c);
        if (m.is("ball", "beam", "breath", "bolt", "drain", "throw", "bullet")) {
            Fx.Flash orb = FxEngine.add(new Fx.Flash(mouth, 0.1f * s, 0.7f * s * m.pw, m.col, dur + 2)
                    .tex(Tex.GLOW).strength(0.9f));
            orb.castId = em.cast;
            Fx.Flash core = FxEngine.add(new Fx.Flash(mouth, 0.05f * s, 0.35f * s * m.pw, 0xFFFFFF, dur + 2)
                    .tex(Tex.GLOW_HARD));
            core.castId = em.cast;
            Extra.Emitter gather = Extra.every(dur, 2, a -> Kit.gather(mouth.get(1), 2, 0.9f * s, m.col, 0.06f * s, 6));
            gather.castId = em.cast;
        }
        if (m.is("storm", "rain", "spikes", "mind", "wind", "nova", "quake", "sound")) {
            // The dots sit at 0.6 of the caster's height.
            Kit.glowDots(ctr.method_1031(0, c.method_17682() * 0.6, 0), 12, 0.7f * s, m.col, 0.14f * s, dur + 4, 0.08f);
        }
        Sfx.at(m.is("beam") ? "beam" : "charge", ctr, 0.5f, m.is("beam") ? 1.2f : 1.4f);
        Sfx.type(m.type, ctr, 0.25f, 1.3f);
    }

    /**
     * Full ultimate charge: two shells scrolling in opposite directions, a wide ring, a floor
     * sigil that outlives the charge by ten ticks, a per-tick emitter that builds motes and the
     * final flare, sounds, a shake lasting the whole charge, and a banner. dur arrives already
     * floored at 4 by windup.
     */
    private static void ultCharge(Info m, MoveFx.E em, class_1297 c, int dur) {
        float s = em.s;
        Fx.Shell aura = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.75f * s, m.col, dur + 4)
                .tex(Tex.ENERGY, 1.6f).strength(0.75f).scroll(-0.07f).pulse(0.15f));
        aura.castId = em.cast;
        Fx.Shell inner = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.55f * s, 0xFFFFFF, dur + 4)
                .tex(Tex.ENERGY, 2.4f).strength(0.35f).scroll(0.1f));
        inner.castId = em.cast;
        FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f), 0.3f * s, 3.2f * s, m.col, dur).strength(0.9f));
        // power sigil under the caster's feet
        Fx.Decal sigil = Kit.decal(c.method_19538().method_1031(0, 0.05, 0), Tex.SIGIL, true, 3.4f * s, m.col, dur + 10);
        sigil.fades(0.2f, 0.4f);
        // rising power + motes
        Extra.Emitter rise = Extra.every(dur, 1, a -> {
            class_243 ctr1 = Kit.center(c, 1);
            Kit.gather(ctr1, 3, 2.4f * s, m.col, 0.09f * s, 8);
            if (a % 3 == 0) Kit.glowDots(c.method_19538(), 4, 0.9f * s, m.col, 0.16f * s, 20, 0.12f);
            // soft rock motes drift up around the caster's feet
            if (a % 2 == 0) {
                // Dirt motes appear at a random angle, at radius (0.8 + 1.4·rf())·s from the feet,
                // and rise slowly.
                double ang = FxEngine.rf() * Math.PI * 2, r = (0.8 + FxEngine.rf() * 1.4) * s;
                FxEngine.part(Tex.DIRT, false).at(c.method_19538().method_1031(Math.cos(ang) * r, 0.05, Math.sin(ang) * r))
                        .vel(0, 0.06 + FxEngine.rf() * 0.05, 0).life(16)
                        .size(0.08f, 0.06f).col(0xFFFFFF).drag(0.95f).flip(2, FxEngine.R.nextInt(4), false);
            }
            if (a % 4 == 0) {
                Extra.TypeLook.trail(m.col, ctr1.method_1019(Kit.rndDir().method_1021(0.6 * s)),
                        new class_243(0, 0.06, 0), 0.3f * s);
            }
            // With dur 10 this fires at age 7. Since dur is at least 4, the age is at least 1.
            if (a == dur - 3) { // the tell: light floods before release
                FxEngine.add(new Fx.Flash(Fx.Anchor.on(c, 0.5f), 0.5f * s, 4.5f * s, 0xFFFFFF, 6).tex(Tex.FLARE));
                FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.5f), 0.3f * s, 4.0f * s, m.col, 9)
                        .normal(new class_243(0, 1, 0)).tex(Tex.SHOCK_RING, true));
                Sfx.at("whoosh_heavy", ctr1, 0.9f, 0.7f);
            }
        });
        rise.castId = em.cast;
        class_243 ctr = Kit.center(c, 1);
        Sfx.at("ult_charge", ctr, 1f, 0.65f);
        Sfx.at("ult_roar", ctr, 0.8f, 1.2f);
        Sfx.at("charge_big", ctr, 0.7f, 0.8f);
        Shake.at(c.method_19538(), 0.4f, dur);
        String name = Names.move(m.id);
        // The controlled entity, matched by id against Ctrl.entity, sees its own ultimate named,
        // and the camera focuses when cinematic_camera is above 0. If instead the target is the
        // controlled entity, it sees a warning. Any other viewer gets no banner.
        if (c.method_5628() == Ctrl.entity) {
            Feel.banner(name + "!", "Ultimate move", m.col, true);
            // cinematic camera focus when enabled in the config
            if (CustomCobbleBattle.config.cinematic_camera > 0) CamRig.focus(dur);
        } else if (em.target != null && em.target.method_5628() == Ctrl.entity) {
            Feel.banner(name + "!", "The foe is readying its ultimate! Dodge", m.col, false);
        }
    }

    // ===================== RELEASE =====================

    private static void release(Info m, MoveFx.E em) {
        // The caster may be null here. ctr falls back to em.pos, and the caster-bound shapes check
        // c themselves.
        class_1297 c = em.caster;
        float s = em.s;
        if (m.cat != 2) Pow.fire(c, m.col);
        class_243 ctr = c != null ? Kit.center(c, 1) : em.pos;
        switch (m.shape) {
            case SELF -> self(m, em);
            // PROJ, SWITCH and MULTI all fly as an Extra.Proj built by shot, which needs only
            // em.pos and em.vec, not the caster.
            case PROJ, SWITCH, MULTI -> shot(m, em, s);
            case BEAM -> beam(m, em, c, s, ctr);
            case BOLT -> bolt(m, em, c, s);
            case DASH, RUSH -> dash(m, em, c, s, ctr);
            case LEAP -> {
                // A dive leap stacks three rings upward at 0, 2 and 4 ticks and streams speed
                // lines pointing up. Any other leap leaves a trail and marks the landing spot.
                if (c == null) break;
                Kit.dustRing(c.method_19538(), 8, 0.3f * s, 0.1f, 0xD8D0C0);
                if (m.is("dive")) {
                    for (int i = 0; i < 3; i++) {
                        int k = i;
                        // k copies i because the lambda needs an effectively final value. Each
                        // ring sits 0.6 higher and 0.4·s wider than the one before.
                        later(i * 2, em.cast, () -> FxEngine.add(new Fx.Ring(Fx.Anchor.at(c.method_19538()
                                .method_1031(0, 0.2 + k * 0.6, 0)), 0.4f * s, (1.4f + k * 0.4f) * s, 0xFFFFFF, 8)
                                .strength(0.6f)));
                    }
                    Extra.Emitter em2 = Extra.every(Math.max(6, em.dur), 1, a -> {
                        Kit.speedLines(c, new class_243(0, 1, 0), 2, m.col);
                        Extra.TypeLook.trail(m.col, Kit.center(c, 1), new class_243(0, -0.1, 0), 0.3f * s);
                    });
                    em2.castId = em.cast;
                    Sfx.at("wing", ctr, 0.9f, 0.9f);
                    Sfx.at("whoosh_heavy", ctr, 0.7f, 1.2f);
                    break;
                }
                Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45f), 12, 0.6f * s, m.col, 0xFFFFFF,
                        Math.max(6, em.dur), 8));
                t.castId = em.cast;
                // Here em.vec is read as a world position. A near-zero vector skips the marker.
                // With radius 2 the ring spans 2.6 and 0.5 and the shadow is 3.2 wide; radii below
                // 1.2 are raised to 1.2.
                if (em.vec.method_1027() > 1e-6) { // mark the landing spot
                    float r = Math.max(1.2f, m.radius);
                    Fx.Ring land = FxEngine.add(new Fx.Ring(Fx.Anchor.at(em.vec.method_1031(0, 0.06, 0)),
                            r * 1.3f, r * 0.25f, m.col, Math.max(6, em.dur)));
                    land.castId = em.cast;
                    Fx.Decal shadow = Kit.decal(em.vec.method_1031(0, 0.04, 0), Tex.GLOW, false, r * 1.6f,
                            0x202020, Math.max(6, em.dur) + 2);
                    shadow.fades(0.4f, 0.1f);
                    shadow.castId = em.cast;
                }
                Sfx.at("jump", ctr, 0.9f, 0.9f);
                Sfx.at("whoosh", ctr, 0.6f, 0.8f);
            }
            case MELEE -> {
                if (c == null) break;
                Sfx.at(m.is("kick", "tail") ? "whoosh_heavy" : "whoosh", ctr, 0.55f, m.is("bite") ? 1.4f : 1.15f);
                // Reach is max(2.6, width·1.5 + 1.6): a caster 1 wide gets 3.1, and one narrower
                // than about 0.67 gets 2.6. The style argument is 1 for kick/tail, 0 for
                // slash/claw/cut, and 2 for other melee looks.
                Swing.slash(c, Kit.forward(c), Math.max(2.6f, c.method_17681() * 1.5f + 1.6f), m.col,
                        m.is("kick", "tail") ? 1 : m.is("slash", "claw", "cut") ? 0 : 2, true);
            }
            case WAVE -> wave(m, em, c);
            case NOVA -> nova(m, em, c, s);
            case CONE -> cone(m, em, c, s);
            case STRIKE -> strike(m, em, s);
            case DIG -> { // the caster goes under
                if (c == null) break;
                // The type picks how the caster vanishes: ghost/dark in smoke, water in a splash,
                // everything else in dirt. All three then hold pose 3 for at least 8 ticks.
                if (m.typed("ghost", "dark")) {
                    Kit.smoke(Kit.center(c, 1), 12, 0.5f * s, 0.9f * s, m.col, 0.8f, 0.03f, 26);
                    FxEngine.add(new Fx.Flash(Fx.Anchor.on(c, 0.5f), 0.3f * s, 2.2f * s, m.col, 8).tex(Tex.GLOW));
                    Sfx.at("t_ghost", c.method_19538(), 1f, 0.8f);
                } else if (m.typed("water")) {
                    Arch.spray("water", m.col, c.method_19538().method_1031(0, 0.2, 0), 18, 0.25f, 0.5f, 0.2f);
                    Sfx.at("splash", c.method_19538(), 1f, 0.9f);
                } else {
                    Kit.debris(c.method_19538(), 8, 0.35f, 10); // dig
                    Sfx.at("dig", c.method_19538(), 1f, 0.8f);
                }
                BodyFx.pose(c, 3, Math.max(8, em.dur), 2.5f);
            }
            default -> {}
        }
    }

    /**
     * Shared by DASH and RUSH: a trail, a leaning pose, and a per-tick emitter that re-reads the
     * caster's centre and facing each tick so its effects follow the caster. RUSH and
     * positive-priority moves add afterimages, and priority moves also get white speed lines every
     * tick.
     */
    private static void dash(Info m, MoveFx.E em, class_1297 c, float s, class_243 ctr) {
        if (c == null) return;
        int dur = Math.max(3, em.dur);
        boolean rush = m.shape == Move.Shape.RUSH;
        boolean quick = m.prio > 0;
        // hard trail
        Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45f), 14,
                (m.ult ? 1.4f : 1.05f) * s, m.col, 0xFFFFFF, dur + 2, 10));
        t.castId = em.cast;
        BodyFx.pose(c, 2, dur + 2, 20f); // lean

        if (m.is("spin")) {
            // Roll-like spins, whose id contains roll, wheel or ball, use pose 1; other spins use
            // pose 4. Either is held for at most 16 ticks.
            boolean roll = m.id.contains("roll") || m.id.contains("wheel") || m.id.contains("ball");
            BodyFx.pose(c, roll ? 1 : 4, Math.min(dur, 16), 0f);
        }
        Kit.dustRing(c.method_19538(), 7, 0.3f * s, 0.09f, 0xD8D0C0);

        Extra.Emitter em2 = Extra.every(dur, 1, a -> {
            class_243 at = Kit.center(c, 1);
            class_243 fwd = Kit.forward(c);
            Extra.TypeLook.trail(m.col, at, fwd.method_1021(-0.1), 0.3f * s);
            if (a % 2 == 0) Kit.speedLines(c, fwd, 3, m.col);
            if (a % 2 == 0) Trail.streak(c.method_19538(), m.type,
                    Math.max(0.6f, c.method_17681() * 0.7f), m.col);
            // Every second tick an afterimage is drawn in the move colour with alpha 0x88 OR-ed
            // into the top byte. Quick moves pass 5 where rushes pass 6.
            if ((rush || quick) && a % 2 == 0) BodyFx.ghost(c, quick ? 5 : 6, 0x88000000 | (m.col & 0xFFFFFF));
            if (quick) Kit.speedLines(c, fwd, 2, 0xFFFFFF);
            switch (m.look) {
                case "spin" -> {
                    if (a % 2 == 0) FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.4f), 0.55f * s, 0.95f * s, m.col, 5).strength(0.7f));
                    spray(m.type, m.col, at, 2, 0.12f, 0.35f * s, 0.02f);
                }
                case "head", "tackle" -> {
                    if (a % 3 == 0) Kit.ringFacing(at.method_1019(fwd.method_1021(0.5 + c.method_17681() * 0.5)), fwd, 0.3f * s, 0.9f * s, 0xFFFFFF, 5);
                }
                case "wing" -> {
                    // side is the horizontal perpendicular (-z, 0, x) of forward, placing the two
                    // wing streaks 0.7·s to either side of the body.
                    class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352).method_1021(0.7 * s);
                    for (int k = -1; k <= 1; k += 2) {
                        FxEngine.part(Tex.STREAK, true).at(at.method_1019(side.method_1021(k))).vel(fwd.method_1021(-0.4))
                                .life(5).size(0.6f * s, 0.05f).col(0xFFFFFF, m.col).streak(3f).fadeIn(0);
                    }
                }
                default -> {}
            }
        });
        em2.castId = em.cast;
        Sfx.at(m.is("spin") ? "spin" : m.is("wing") ? "swoop" : "dash", ctr, 0.9f, 1f);
        Sfx.type(m.type, ctr, 0.35f, 1.2f);
        if (m.ult || rush) Sfx.at("whoosh_heavy", ctr, 1f, m.ult ? 0.8f : 1.1f);
        if (quick) Sfx.at("whoosh_fast", ctr, 0.9f, 1.2f);
    }

    // ===================== SHOTS (proj / switch / multi) =====================

    private static void shot(Info m, MoveFx.E em, float s) {
        // a chunky type THROWN (shot as a rock / iron ball / snowball): a real tumbling solid
        // mesh — but slimmed so a bullet-style throw is a SHARD, not a boulder.
        Extra.Look look;
        // A chunky throw, rain or bullet becomes a ROCK. Status moves become hearts if lovey, a
        // TYPE look for six listed types, or rings otherwise. Everything else is TYPE, except a
        // normal-type bullet, which is a STAR.
        if (m.is("throw", "rain", "bullet") && chunky(m)) look = Extra.Look.ROCK;
        else if (m.cat == 2) look = lovey(m) ? Extra.Look.HEART
                : m.typed("fire", "grass", "poison", "ghost", "dark", "electric")
                ? Extra.Look.TYPE : Extra.Look.RINGS;
        else look = (m.is("bullet") && m.typed("normal")) ? Extra.Look.STAR : Extra.Look.TYPE;
        // Worked sizes at s 1: a rock bullet at pw 1 is 0.20·1.5 = 0.3; a rock throw at pw 1.7 is
        // 0.38·1.4·1.5 ≈ 0.8; a plain ball at pw 1.2 is 0.45·1.2·1.5 = 0.81; a non-rock ultimate
        // is 1.5. Non-rock bullets (0.33) and throws (0.48) ignore pw.
        float size = (look == Extra.Look.ROCK
                ? (m.is("bullet") ? 0.20f : 0.38f) * Math.min(1.4f, m.pw)   // thrown rock stays slim
                : m.is("bullet") ? 0.22f : m.is("throw") ? 0.32f
                : m.ult ? 1.0f : 0.45f * m.pw) * s * 1.5f;
        // A null target is passed as id -1. MULTI passes 0.22 instead of 0.12, and the projectile
        // gets em.dur + 2 as its lifetime.
        Extra.Proj pr = FxEngine.add(new Extra.Proj(look, em.pos, em.vec,
                em.target == null ? -1 : em.target.method_5628(), m.homing,
                m.shape == Move.Shape.MULTI ? 0.22f : 0.12f, em.dur + 2, m.col, size));
        pr.castId = em.cast;
        // sub receives em.flags unchanged.
        pr.sub = em.flags;
        // Ground streaks are laid every second tick at em.pos + em.vec·a, treating em.vec as the
        // per-tick step. A zero vector lays none.
        if (em.vec.method_1027() > 1e-6) {
            class_243 from = em.pos, step = em.vec;
            float mark = Math.max(0.5f, size * 1.2f);
            Extra.Emitter tr = Extra.every(Math.max(2, em.dur), 2,
                    a -> Trail.streak(from.method_1019(step.method_1021(a)), m.type, mark, m.col));
            tr.castId = em.cast;
        }

        // For MULTI, only the event with flags 0 gets the muzzle flash, lines, ring and full
        // sound. Any event with positive flags gets only a quiet throw sound whose pitch rises
        // 0.05 per unit, so flags 4 gives 1.7.
        if (m.shape == Move.Shape.MULTI && em.flags > 0) {
            Sfx.at("throw", em.pos, 0.4f, 1.5f + em.flags * 0.05f);
            return;
        }

        Kit.flash(em.pos, 1.9f * s * m.pw, m.col, 6);            // muzzle punch
        // When em.vec is near zero the facing falls back to +Z, so the muzzle ring never gets a
        // zero direction.
        class_243 d = em.vec.method_1027() < 1e-6 ? new class_243(0, 0, 1) : em.vec.method_1029();
        Pow.lines(em.pos, 6, 1.3f * s, m.col);                   // charged lines rip free
        if (m.cat != 2) Kit.ringFacing(em.pos.method_1019(d.method_1021(0.3)), d, 0.15f * s, 0.8f * s * m.pw, m.col, 6);

        // Sound priority is throw look, then fire type, then ultimate, then dark/ghost, then
        // status, else plain shoot. An ultimate fire ball therefore plays shoot_fire.
        String snd = m.is("throw") ? "throw" : m.typed("fire") ? "shoot_fire"
                : m.ult ? "shoot_big" : m.typed("dark", "ghost") ? "shoot_dark"
                : m.cat == 2 ? "cast" : "shoot";
        Sfx.at(snd, em.pos, 0.8f, m.is("bullet") ? 1.4f : 1f);
        Sfx.type(m.type, em.pos, 0.35f, 1.2f);
        if (m.ult) { Shake.at(em.pos, 0.6f, 8); Sfx.at("whoosh_heavy", em.pos, 0.9f, 0.8f); }
    }

    // ===================== BEAM =====================

    private static void beam(Info m, MoveFx.E em, class_1297 c, float s, class_243 ctr) {
        if (c == null) return;
        Fx.Anchor from = Kit.mouth(c);
        boolean breath = m.is("breath"), drain = m.is("drain");
        // Width is 0.55 for ultimates, 0.16 for breath, 0.1 for drain and 0.3 otherwise, all times
        // s. The ultimate width wins even on a breath or drain look.
        float w = (m.ult ? 0.55f : breath ? 0.16f : drain ? 0.1f : 0.3f) * s;
        int life = Math.max(6, em.dur + 2);
        // Drain beams are always light green, whatever the type. The beam is registered in BEAMS
        // under the cast so tick can re-aim it.
        Extra.Beam b = FxEngine.add(new Extra.Beam(from, em.vec, drain ? 0x9CFF9C : m.col, w, life));
        b.castId = em.cast;
        BEAMS.put(em.cast, b);

        // The feed emitter fetches the beam from BEAMS each tick rather than capturing b, so it
        // stops emitting once end or cancelled removes the entry. It measures from the current
        // mouth position to the beam's current end, so a re-aim moves the particles too.
        Extra.Emitter feed = Extra.every(Math.max(4, em.dur), 1, a -> {
            Extra.Beam bb = BEAMS.get(em.cast);
            if (bb == null) return;
            class_243 a0 = from.get(1);
            class_243 d = bb.end.method_1020(a0);
            double len = d.method_1033();
            // Beams shorter than 0.2 are skipped for the tick, before len is used as a divisor.
            if (len < 0.2) return;
            class_243 n = d.method_1021(1 / len);
            if (drain) {
                for (int i = 0; i < 3; i++) {
                    // Drain motes appear at random points along the beam and move back toward the
                    // mouth at 0.35 per tick.
                    class_243 p = a0.method_1019(d.method_1021(FxEngine.rf()));
                    FxEngine.part(Tex.GLOW, true).at(p).vel(n.method_1021(-0.35)).life(5)
                            .size(0.14f, 0.05f).col(0xFFFFFF, 0x6CFF8A);
                }
            } else if (breath) {
                // a CONE, not a line: spread grows with distance from the mouth
                for (int i = 0; i < 4; i++) {
                    class_243 p = a0.method_1019(d.method_1021(FxEngine.rf() * 0.95));
                    // Spread grows from 0.1 at the mouth to 0.3 halfway and 0.5 at the far end.
                    double spread = 0.1 + (p.method_1022(a0) / len) * 0.4;
                    spray(m.type, m.col, p.method_1019(Kit.rndDir().method_1021(spread)), 1, 0.06f, 0.55f * s, 0.01f);
                }
            } else {
                for (int i = 0; i < 2; i++)
                    spray(m.type, m.col, a0.method_1019(d.method_1021(FxEngine.rf())), 1, 0.05f, 0.4f * s, 0.01f);
                if (m.ult) { // ultimate beam: a corkscrewing bright core twisting down its length
                    double ang = a * 0.9;
                    // side is the beam's horizontal perpendicular. For a near-vertical beam (|y| >
                    // 0.95) that vector would shrink toward zero, so the x axis is used instead.
                    // up = side × n completes the frame around the beam.
                    class_243 side = Math.abs(n.field_1351) > 0.95 ? new class_243(1, 0, 0)
                            : new class_243(-n.field_1350, 0, n.field_1352).method_1029();
                    class_243 up = side.method_1036(n);
                    for (int i = 0; i < 2; i++) {
                        // The two strands sit half a turn apart, at radius 1.8·w, and the angle
                        // advances 0.9 radians per tick.
                        double aa = ang + i * Math.PI;
                        class_243 p = a0.method_1019(d.method_1021(FxEngine.rf()))
                                .method_1019(side.method_1021(Math.cos(aa) * w * 1.8))
                                .method_1019(up.method_1021(Math.sin(aa) * w * 1.8));
                        FxEngine.part(Tex.SPARK, true).at(p).life(6).size(0.14f, 0).col(0xFFFFFF, m.col);
                    }
                }
            }
        });
        feed.castId = em.cast;

        Kit.flash(from.get(1), 1.6f * s * m.pw, m.col, 6);
        Fx.Flash muzzle = FxEngine.add(new Fx.Flash(from, 0.4f * s * m.pw, 0.8f * s * m.pw, m.col, life)
                .tex(Tex.GLOW).strength(0.8f));
        muzzle.castId = em.cast;
        Sfx.at(m.ult ? "beam_big" : breath ? (m.typed("fire") ? "shoot_fire" : "wind")
                : drain ? "heal" : "beam", ctr, 0.9f, breath ? 1.2f : drain ? 1.6f : 1f);
        Sfx.type(m.type, ctr, 0.4f, 1f);
        if (m.ult) Shake.at(ctr, 0.8f, Math.max(10, em.dur));
    }

    // ===================== BOLT (point-to-point) =====================

    private static void bolt(Info m, MoveFx.E em, class_1297 c, float s) {
        // With no caster the bolt starts at em.pos. The end is the target's centre, or em.vec read
        // as a world point when there is no target.
        Fx.Anchor from = c != null ? Kit.mouth(c) : Fx.Anchor.at(em.pos);
        class_243 a = from.get(1);
        class_243 b = em.target != null ? Kit.center(em.target, 1) : em.vec;
        if (m.cat == 2) {
            class_243 d = b.method_1020(a);
            boolean love = lovey(m);
            // status moves travel as a stream of particles: hearts for love moves, glow beads otherwise
            int n = 4;
            // The stream lasts n = 4 ticks. Each age places its particles at fractions
            // (age + rf)/4, so each tick covers the next stretch of the path.
            Extra.Emitter stream = Extra.every(n, 1, age -> {
                for (int i = 0; i < 6; i++) {
                    double t = (age + FxEngine.rf()) / n;
                    class_243 p = a.method_1019(d.method_1021(t)).method_1019(Kit.rndDir().method_1021(0.06));
                    FxEngine.part(love ? Tex.HEART_SOLID : Tex.GLOW, !love).at(p)
                            .vel(d.method_1029().method_1021(0.04)).life(8)
                            .size(love ? 0.1f : 0.15f, 0.04f)
                            .col(love ? 0xFFFFFF : 0xFFFFFF, love ? 0xFFFFFF : m.col);
                }
            });
            stream.castId = em.cast;
            // The destination ring faces along the travel direction, or straight up when start and
            // end coincide.
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(b), 1.3f, 0.2f, m.col, 9)
                    .normal(d.method_1027() < 1e-6 ? new class_243(0, 1, 0) : d.method_1029()));
            if (love) Kit.hearts(b, 5, 0.4f, 0.03f);
            Sfx.at(love ? "hearts" : "cast", a, 0.6f, 1.4f);
            return;
        }
        // For damaging bolts the end re-anchors to the target at 0.55 height so it tracks the
        // target; with no target it stays fixed at em.vec.
        Fx.Anchor to = em.target != null ? Fx.Anchor.on(em.target, 0.55f) : Fx.Anchor.at(em.vec);
        if (m.typed("electric")) {
            // two jagged strokes between the real endpoints
            Kit.bolt(from, to, 0.1f * s * m.pw, 0xFFE24A, 7).branches(2).reroll(1);
            Kit.bolt(from, to, 0.05f * s, 0xFFE24A, 5).branches(1).reroll(1);
        } else {
            // A non-electric bolt is a six-tick beam aimed at the fixed point b, not at the moving
            // anchor.
            Extra.Beam bm = FxEngine.add(new Extra.Beam(from, b, m.col, 0.2f * s, 6));
            bm.castId = em.cast;
        }
        Kit.flash(a, 1.4f * s, m.col, 5);
        Sfx.at(m.typed("electric") ? "elec_bolt" : "beam", a, 0.9f, 1.1f);
        Sfx.type(m.type, b, 0.6f, 1f);
    }

    // ===================== NOVA — area bursts =====================

    private static void nova(Info m, MoveFx.E em, class_1297 c, float s) {
        // em.pos is the burst centre and em.vec.x its radius, floored at 1.5. ground is the
        // caster's feet, or half a block below the centre when there is no caster.
        class_243 at = em.pos;
        float r = (float) Math.max(1.5, em.vec.field_1352);
        class_243 ground = c != null ? c.method_19538() : at.method_1023(0, 0.5, 0);

        // quake, explode and sound each return from their own branch; every other look falls
        // through to the default nova.
        if (m.is("quake")) {
            Pow.debrisRing(ground, r, m.col, s);
            // A second, tighter white debris ring follows four ticks later at 0.65 of the radius.
            later(4, em.cast, () -> Pow.debrisRing(ground, r * 0.65f, 0xFFFFFF, s)); // second ring
            Kit.decal(ground.method_1031(0, 0.04, 0), Tex.CRACK, false, r * 1.2f, 0xFFFFFF, 60).fades(0.02f, 0.5f);
            // Debris count grows with the radius: r 3 gives 9 pieces, r 1.5 gives 7.
            Kit.debris(ground, (int) (6 + r), 0.45f, 10);
            for (int i = 0; i < 4; i++) {
                int k = i;
                // Four ground rings at 0, 3, 6 and 9 ticks reach 0.5, 0.7, 0.9 and 1.1 of the
                // radius.
                later(i * 3, em.cast, () -> FxEngine.add(new Fx.Ring(Fx.Anchor.at(ground.method_1031(0, 0.08, 0)),
                        0.3f, r * (0.5f + k * 0.2f), 0xC8B89A, 12).strength(0.85f)));
            }
            // tremors keep rolling across the area
            Extra.Emitter em2 = Extra.every(12, 2, a -> {
                double ang = FxEngine.rf() * Math.PI * 2;
                double d = FxEngine.rf() * r;
                Kit.debris(ground.method_1031(Math.cos(ang) * d, 0, Math.sin(ang) * d), 2, 0.3f, 4);
            });
            em2.castId = em.cast;
            // Only ultimate quakes raise pillars, ten of them over the area.
            if (m.ult) pillars(m, ground, r, 10, s);
            Shake.at(at, 1.4f * m.pw, 18);
            Sfx.at("quake", at, 1f, 0.8f);
            Sfx.at("rumble", at, 0.9f, 0.7f);
            return;
        }

        if (m.is("explode")) {
            Kit.flash(at, 7f * s, 0xFFFFFF, 8);
            FxEngine.add(new Fx.Shell(Fx.Anchor.at(at), r * 0.7f, 0xFFB050, 10).tex(Tex.ENERGY, 2f).strength(0.8f));
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(ground.method_1031(0, 0.1, 0)), 0.4f, r * 1.2f, 0xFFD080, 12)
                    .strength(0.95f));
            Kit.smoke(at, 18, r * 0.5f, 1.6f, 0x403830, 0.85f, 0.06f, 40);
            Kit.sparks(at, 30, 0.6f, 0xFFFFFF, 0xFF8030, 0.12f, 18);
            spray("fire", 0xFF8030, at, 20, 0.45f, 0.6f, 0.05f);
            Kit.decal(ground.method_1031(0, 0.04, 0), Tex.SCORCH, false, r * 1.1f, 0xFFFFFF, 80).fades(0.02f, 0.5f);
            Shake.at(at, 2.2f, 20);
            Sfx.at("explode", at, 1.2f, 0.8f);
            Sfx.at("ult_hit", at, 0.8f, 0.9f);
            return;
        }

        if (m.is("sound")) {
            // an actual rippling SOUND-WAVE disc + concentric pulses, multiple beats
            for (int i = 0; i < 4; i++) {
                int k = i;
                // Four beats two ticks apart, each a wave disc plus a coloured ring, both growing
                // with the beat index k.
                later(i * 2, em.cast, () -> {
                    FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), 0.4f, r * (0.7f + k * 0.15f), 0xFFFFFF, 10)
                            .normal(new class_243(0, 1, 0)).tex(Tex.SOUND_WAVE, true).strength(0.85f));
                    FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), 0.3f, r * (0.5f + k * 0.12f), m.col, 9).strength(0.6f));
                });
            }
            Kit.flash(at, 2f * s, m.col, 6);
            Shake.at(at, 0.9f * m.pw, 12);
            Sfx.at("sonic", at, 1f, m.ult ? 0.8f : 1.1f);
            Sfx.at("roar", at, 0.6f, 1.3f);
            return;
        }

        // default nova: ground ring + type blossom + ambient particles
        FxEngine.add(new Fx.Ring(Fx.Anchor.at(ground.method_1031(0, 0.08, 0)), 0.4f, r, m.col, 12).strength(0.95f));
        FxEngine.add(new Fx.Ring(Fx.Anchor.at(ground.method_1031(0, 0.1, 0)), 0.3f, r * 0.7f, 0xFFFFFF, 9).strength(0.6f));
        FxEngine.add(new Fx.Shell(Fx.Anchor.at(at), r * 0.75f, m.col, 10).tex(Tex.ENERGY, 2f).strength(0.55f));
        // Count and speed grow with the radius: r 3 gives 30 particles at speed 0.35, r 6 gives 42
        // at 0.525. The 1.5 cap on r/3 stops speed growing past r 4.5. Water and fire lift theirs
        // by 0.12 instead of 0.02.
        spray(m.type, m.col, at, (int) (18 + r * 4), 0.35f * Math.min(1.5f, r / 3f), 0.55f * s,
                m.typed("water", "fire") ? 0.12f : 0.02f);
        if (m.typed("electric")) Kit.boltBurst(at, 8, r * 0.8f, 0.06f, 0xFFE24A, 6);
        if (m.typed("water")) spray("water", m.col, ground.method_1031(0, 0.2, 0), 24, r * 0.12f, 0.6f, 0.25f);
        if (m.typed("fire")) Kit.smoke(at, 10, r * 0.4f, 1.2f, 0x3A3030, 0.6f, 0.06f, 30);
        if (m.typed("fairy", "psychic")) Kit.flash(at, 4f * s, 0xFFFFFF, 6);
        if (m.ult) {
            for (int i = 0; i < 3; i++) { // successive blooming rings
                int k = i;
                // Ultimate novas bloom three more times, at 3, 7 and 11 ticks. Each ring is 15%
                // wider and each spray half a block higher than the last.
                later(3 + i * 4, em.cast, () -> {
                    FxEngine.add(new Fx.Ring(Fx.Anchor.at(ground.method_1031(0, 0.1, 0)), 0.5f, r * (1f + k * 0.15f), m.col, 12).strength(0.8f));
                    spray(m.type, m.col, at.method_1031(0, 0.5 + k * 0.5, 0), 14, 0.4f, 0.6f, 0.08f);
                    Sfx.type(m.type, at, 0.6f, 0.8f);
                });
            }
        }
        Kit.flash(at, 2.5f * s * m.pw, m.col, 7);
        Shake.at(at, 0.8f * m.pw, 10);
        Sfx.at(m.ult ? "ult_hit" : "cast", at, 0.9f, 1f);
        Sfx.type(m.type, at, 0.7f, 0.9f);
    }

    // ===================== CONE =====================

    private static void cone(Info m, MoveFx.E em, class_1297 c, float s) {
        // A cone needs the caster's mouth as its origin; without a caster nothing is drawn.
        if (c == null) return;
        class_243 o = Kit.mouth(c).get(1);
        // The direction is em.vec normalised, or the caster's facing when em.vec is near zero.
        class_243 d = em.vec.method_1027() < 0.0001 ? Kit.forward(c) : em.vec.method_1029();

        if (m.is("statusfoe")) {
            // a rolling BILLOW of status powder — drifting smoke in the status color, a dusting
            // of sparks, and a cone that holds together as it travels
            int pc = powderColor(m);
            // 28 smoke puffs are pushed along d with a random spread of 0.45, and every third one
            // adds a glint moving 1.2 times as fast.
            for (int i = 0; i < 28; i++) {
                class_243 v = d.method_1019(Kit.rndDir().method_1021(0.45)).method_1029()
                        .method_1021(0.10 + FxEngine.rf() * 0.14);
                FxEngine.part(Tex.SMOKE, false).at(o.method_1019(Kit.rndDir().method_1021(0.2))).vel(v)
                        .life(24 + FxEngine.R.nextInt(12)).size(0.25f, 0.8f)
                        .col(pc).alpha(0.65f, 0).drag(0.93f).flip(4, FxEngine.R.nextInt(16), false);
                if (i % 3 == 0) // occasional glints in the status colour
                    FxEngine.part(Tex.SPARK, true).at(o).vel(v.method_1021(1.2)).life(22)
                            .size(0.07f, 0).col(0xFFFFFF, pc).drag(0.95f);
            }
            Sfx.at("wind", o, 0.5f, 1.6f);
            Sfx.at("status", o, 0.4f, 1.2f);
            return;
        }
        boolean sound = m.is("sound", "debuff");
        // Four rings two ticks apart, each 0.5 further along d and 0.5 wider than the last (1.2 up
        // to 2.7), all facing d.
        for (int i = 0; i < 4; i++) { // a GROWING cone of rings punches forward
            int k = i;
            later(i * 2, em.cast, () -> FxEngine.add(new Fx.Ring(
                    Fx.Anchor.at(o.method_1019(d.method_1021(0.6 + k * 0.5))), 0.2f, 1.2f + k * 0.5f,
                    sound ? 0xFFFFFF : m.col, 10).normal(d)
                    .tex(sound ? Tex.SOUND_WAVE : Tex.RING, true).strength(0.8f)));
        }
        if (lovey(m)) Kit.hearts(o.method_1019(d.method_1021(1.2)), 6, 0.6f, 0.03f);
        if (!sound) spray(m.type, m.col, o, 18, 0.3f, 0.45f * s, 0);
        // A status sound/debuff plays roar for growl or roar and cast for anything else. A
        // non-status sound/debuff plays sonic. Every other cone plays wind.
        String snd = sound ? (m.cat == 2 ? (m.id.equals("growl") || m.id.equals("roar") ? "roar" : "cast") : "sonic")
                : "wind";
        Sfx.at(snd, o, 0.8f, 1.2f);
    }

    // ===================== STRIKE — warn ground, then it happens =====================

    private static void strike(Info m, MoveFx.E em, float s) {
        // em.pos is the target area, em.vec.x its radius floored at 1.2, and em.dur the warning
        // time floored at 4.
        class_243 at = em.pos;
        float r = (float) Math.max(1.2, em.vec.field_1352);
        int warn = Math.max(4, em.dur);
        boolean event = Quiet.on();
        // in quiet mode a foe's strike gets no sigil and a dimmer ring
        boolean enemy = event && em.caster != null && Ctrl.foe(em.caster);

        if (!enemy) {
            // The sigil outlives the warning by four ticks. keepSize is set on both telegraphs,
            // and both carry the cast id so a landing strike can remove them.
            Fx.Decal dc = Kit.decal(at.method_1031(0, 0.04, 0), Tex.SIGIL, true, r * 2.1f, m.col, warn + 4);
            dc.fades(0.15f, 0.2f);
            if (event) dc.alpha(0.4f);   // a telegraph, not a floor rug
            dc.castId = em.cast;
            dc.keepSize = true;
        }
        Fx.Ring ring = FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.06, 0)), r * 1.05f, r * 0.15f, m.col, warn));
        ring.castId = em.cast;
        ring.keepSize = true;
        if (enemy) ring.strength(0.6f);

        // span covers the warning plus one gap per hit plus four: warn 10, 3 hits and a storm gap
        // of 4 give 10 + 12 + 4 = 26 ticks.
        int gap = m.is("storm", "wind") ? 4 : 3;
        int span = warn + Math.max(1, m.hits) * gap + 4;
        switch (m.look) {
            case "storm", "wind" -> {
                if (m.typed("electric")) {
                    Extra.Storm st = FxEngine.add(new Extra.Storm(at, r, warn, span));
                    st.castId = em.cast; // a LIVING storm over the area
                } else {
                    // several sweeping columns
                    Extra.Emitter em2 = Extra.every(span, 1, a -> {
                        // Three columns, spaced 2.1 radians apart, rotate together 0.55 radians
                        // per tick. A particle's orbit radius grows with its height, from 0.35·r
                        // at the ground to 0.95·r at height 3.2, so each column flares out as it
                        // rises.
                        double ang = a * 0.55;
                        for (int j = 0; j < 3; j++) {
                            double aa = ang + j * 2.1;
                            double h = FxEngine.rf() * 3.2;
                            double rr = r * (0.35 + (h / 3.2) * 0.6);
                            class_243 p = at.method_1031(Math.cos(aa) * rr, 0.2 + h, Math.sin(aa) * rr);
                            class_243 tan = new class_243(-Math.sin(aa), 0.05, Math.cos(aa)).method_1021(0.25);
                            spray(m.type, m.col, p, 1, 0.02f, 0.45f * s, 0);
                            // a fast streak along the swirl makes the column read as a moving blade
                            FxEngine.part(Tex.STREAK, true).at(p).vel(tan).life(5).size(0.5f, 0.05f)
                                    .col(0xFFFFFF, m.col).streak(2.5f).fadeIn(0).alpha(0.6f, 0);
                        }
                        if (a % 5 == 0) FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.3 + FxEngine.rf() * 2.0f, 0)),
                                r * 0.5f, r * 0.9f, m.col, 8).strength(0.45f));
                    });
                    em2.castId = em.cast;
                }
                Sfx.at(m.typed("electric") ? "elec_rumble" : "wind", at, 0.8f, 0.8f);
            }
            case "rain" -> {
                // projectiles falling one after another, timed to the warning
                int n = Math.max(1, m.hits);
                // fall is each piece's flight time. Each piece is scheduled fall ticks early, so
                // piece k lands at warn + k·gap. With warn 10 and gap 3, three pieces start at 4,
                // 7 and 10 and land at 10, 13 and 16.
                int fall = 6;
                for (int i = 0; i < n; i++) {
                    int k = i;
                    later(warn + k * gap - fall, em.cast, () -> {
                        // The first piece always lands at the centre. The rest land within 0.6·r,
                        // and taking sqrt of the random radius spreads them evenly over the disc
                        // instead of bunching them in the middle.
                        double a = FxEngine.rf() * Math.PI * 2, dd = k == 0
                                ? 0 : Math.sqrt(FxEngine.rf()) * r * 0.6;
                        class_243 land = at.method_1031(Math.cos(a) * dd, 0, Math.sin(a) * dd);
                        // The start is 7 above the landing spot, shifted sideways by 1.5·rs() on
                        // each axis. The velocity is that gap divided by fall, so the straight
                        // path takes six ticks, with target -1 and homing off.
                        class_243 from = land.method_1031(FxEngine.rs() * 1.5, 7, FxEngine.rs() * 1.5);
                        class_243 v = land.method_1020(from).method_1021(1.0 / fall);
                        Extra.Look lk = chunky(m) ? Extra.Look.ROCK : Extra.Look.TYPE;
                        Extra.Proj p = FxEngine.add(new Extra.Proj(lk, from, v, -1, false, 0, fall, m.col,
                                ((lk == Extra.Look.ROCK ? 0.45f : 0.4f) * (m.ult ? 1.5f : 1f))));
                        p.castId = em.cast;
                        // Each rain piece gets sub 1000 + k: 1000, 1001 and so on.
                        p.sub = 1000 + k;
                    });
                }
                Sfx.at("rumble", at, 0.6f, 1.2f);
            }
            case "mind" -> {
                // psychic pulses rippling outward
                Extra.Emitter em2 = Extra.every(warn, 3, a -> FxEngine.add(new Fx.Ring(
                        Fx.Anchor.at(at.method_1031(0, 0.9, 0)), r * 1.3f, 0.2f, m.col, 8).strength(0.6f)));
                em2.castId = em.cast;
                Sfx.at("cast", at, 0.6f, 0.9f);
            }
            default -> { // hazard / pillars / explode
                // The crack decal is tagged with the cast and lives warn + 6 ticks.
                Kit.decal(at.method_1031(0, 0.045, 0), Tex.CRACK, false, r * 1.4f, 0xFFFFFF, warn + 6).fades(0.3f, 0.2f).castId = em.cast;   // outlives the warning
                Extra.Emitter em2 = Extra.every(warn, 2, a -> Kit.glowDots(
                        at.method_1031(FxEngine.rs() * r, 0.1, FxEngine.rs() * r), 1, 0.2f, m.col, 0.12f, 12, 0.08f));
                em2.castId = em.cast;
                Sfx.at("rumble", at, 0.5f, 1.4f);
            }
        }
    }

    // ===================== WAVE / SELF / FIELD =====================

    private static void wave(Info m, MoveFx.E em, class_1297 c) {
        if (c == null) return;
        float half = Math.max(1.2f, em.flags / 10f); // flags carry the half-width, in tenths
        // Water waves hand off to Extra.Wave with the move speed and half-width; other types build
        // crests here. For half-width, flags 25 gives 2.5, while flags 0 or 8 both give the 1.2
        // floor.
        if (m.typed("water")) {
            // a charging wall of water
            Extra.Wave w = FxEngine.add(new Extra.Wave(em.pos, em.vec, m.speed, half, em.dur, null));
            w.castId = em.cast;
            Sfx.at("surf", em.pos, 1f, 0.9f);
        } else {
            // other waves: a band of TRAVELLING crests marching together across the front
            class_243 o = em.pos;
            // d is em.vec flattened to the horizontal, and side is its perpendicular. The front
            // starts 1.2 ahead of em.pos and advances m.speed per tick.
            class_243 d = new class_243(em.vec.field_1352, 0, em.vec.field_1350).method_1029();
            class_243 side = new class_243(-d.field_1350, 0, d.field_1352);
            Extra.Emitter em2 = Extra.every(Math.max(4, em.dur), 1, a -> {
                class_243 front = o.method_1019(d.method_1021(a * m.speed + 1.2));
                for (int i = 0; i < 6; i++) {
                    double x = FxEngine.rs() * half;
                    // Each crest is pulled back by 0.35 of its sideways offset, so the front bows
                    // into a shallow V with the middle leading.
                    class_243 p = front.method_1019(side.method_1021(x)).method_1019(d.method_1021(-Math.abs(x) * 0.35))
                            .method_1031(0, 0.2 + FxEngine.rf() * 1.6, 0);
                    // crest ribbons moving with the front
                    FxEngine.part(Tex.STREAK, true).at(p).vel(d.method_1021(0.55).method_1019(side.method_1021(FxEngine.rs() * 0.12)))
                            .life(6).size(0.55f, 0.05f).col(0xFFFFFF, m.col).streak(3f).fadeIn(0);
                    if (i < 2) spray(m.type, m.col, p, 1, 0.08f, 0.3f, 0);
                }
                if (a % 3 == 0) FxEngine.add(new Fx.Ring(Fx.Anchor.at(front.method_1031(0, 0.9, 0)),
                        half * 0.6f, half * 1.1f, m.col, 6).normal(d).strength(0.45f));
            });
            em2.castId = em.cast;
            Sfx.at("wind", em.pos, 1f, 0.9f);
        }
        Sfx.type(m.type, em.pos, 0.5f, 1f);
    }

    private static void self(Info m, MoveFx.E em) {
        class_1297 c = em.caster;
        if (c == null) return;
        float s = em.s;
        class_243 ctr = Kit.center(c, 1);
        // col swaps normal type for a fixed light blue, and only the protect and screen looks use
        // it. heal is always green; dance and the default use m.col.
        int col = m.typed("normal") ? 0x9AE6FF : m.col;
        switch (m.look) {
            case "heal" -> {
                FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.7f * s, 0x6CFF8A, 18)
                        .tex(Tex.ENERGY, 1.4f).strength(0.6f).scroll(-0.05f));
                Kit.glowDots(c.method_19538(), 18, 0.8f * s, 0x6CFF8A, 0.16f * s, 26, 0.07f);
                FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f), 0.3f * s, 1.8f * s, 0x6CFF8A, 16));
                for (int i = 0; i < 6; i++) { // gentle rising green sparks
                    FxEngine.part(Tex.SPARK, true).at(c.method_19538()
                            .method_1031(FxEngine.rs() * 0.6 * s, FxEngine.rf() * c.method_17682(), FxEngine.rs() * 0.6 * s))
                            .vel(0, 0.06, 0).life(20).size(0.12f, 0).col(0xFFFFFF, 0x6CFF8A);
                }
                Sfx.at("heal", ctr, 1f, 1.2f);
            }
            case "protect" -> {
                FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.95f * s, col, Math.max(10, em.dur))
                        .tex(Tex.HEX, 2.5f).strength(0.6f).pulse(0.08f));
                FxEngine.add(new Fx.Flash(Fx.Anchor.on(c, 0.5f), 0.4f * s, 2.4f * s, col, 6).tex(Tex.GLOW));
                Sfx.at("shield", ctr, 0.9f, 1.4f);
            }
            case "screen" -> {
                FxEngine.add(new Extra.Panels(Fx.Anchor.on(c, 0), Tex.HEX, col, 1.3f * s, 2.2f * s, 6, 40));
                Sfx.at("shield", ctr, 0.8f, 1.1f);
            }
            case "field" -> field(m, em, c, ctr);
            case "dance" -> {
                // Four orbiting ghosts start a quarter turn (1.57 rad) apart, with alpha 0x70 in
                // the top byte.
                for (int i = 0; i < 4; i++) BodyFx.orbitGhost(c, 16, 0x70000000 | (m.col & 0xFFFFFF),
                        0.9f * s, i * 1.57f, 0.35f);
                BodyFx.pose(c, 4, 16, 0f);
                Kit.glowDots(ctr, 16, 0.9f * s, m.col, 0.14f * s, 22, 0.05f);
                FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.65f * s, m.col, 18)
                        .tex(Tex.ENERGY, 1.5f).strength(0.5f).scroll(-0.08f));
                Sfx.at("buff", ctr, 1f, 1.3f);
                Sfx.at("spin", ctr, 0.5f, 1.4f);
            }
            default -> { // boost + anything else self: a powering shell
                FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f), 0.65f * s, m.col, 16)
                        .tex(Tex.ENERGY, 1.5f).strength(0.55f).scroll(-0.06f));
                FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f), 0.3f * s, 1.6f * s, m.col, 14));
                Kit.glowDots(ctr, 12, 0.7f * s, m.col, 0.15f * s, 18, 0.05f);
                Sfx.at("buff", ctr, 0.9f, 1.2f);
            }
        }
    }

    /** Field / terrain moves: a ground glow for terrains, or weather particles by type, around the caster. */
    private static void field(Info m, MoveFx.E em, class_1297 c, class_243 ctr) {
        // The lifetime clamps em.dur to 120..400: 0 gives 120, 1000 gives 400.
        int life = Math.min(400, Math.max(120, em.dur));
        // Terrain moves are recognised only by an id ending in "terrain"; they also get a 9-wide
        // glowing floor decal.
        boolean terrain = m.id.endsWith("terrain");
        if (terrain) {
            Fx.Decal d = Kit.decal(c.method_19538().method_1031(0, 0.05, 0), Tex.GLOW, true, 9f, m.col, life);
            d.fades(0.05f, 0.3f);
            d.castId = em.cast;
        }
        // Every second tick, terrain sparks rise from the ground within 4.5 of the caster; other
        // moves drop type weather from 3 to 5 above. The position is re-read from the caster each
        // time.
        Extra.Emitter em2 = Extra.every(life, 2, a -> {
            class_243 base = c.method_19538();
            class_243 p = base.method_1031(FxEngine.rs() * 5, 3 + FxEngine.rf() * 2, FxEngine.rs() * 5);
            if (terrain) {
                FxEngine.part(Tex.SPARK, true).at(base.method_1031(FxEngine.rs() * 4.5, 0.1, FxEngine.rs() * 4.5))
                        .vel(0, 0.04, 0).life(16).size(0.1f, 0).col(0xFFFFFF, m.col);
                return;
            }
            switch (m.type) {
                case "water" -> FxEngine.part(Tex.DROPLET, false).at(p).vel(0, -0.6, 0).life(9)
                        .size(0.06f, 0.06f).col(0xCFE6FF).streak(3f);
                case "ice" -> FxEngine.part(Tex.SPARK, true).at(p).vel(FxEngine.rs() * 0.03, -0.07, FxEngine.rs() * 0.03)
                        .life(40).size(0.1f, 0.06f).col(0xFFFFFF);
                // Rock/ground dust is lowered by 2.5, to 0.5..2.5 above the feet, and drifts
                // sideways instead of falling.
                case "rock", "ground" -> FxEngine.part(Tex.DIRT, false).at(p.method_1023(0, 2.5, 0)).vel(0.14, FxEngine.rs() * 0.02, 0.05)
                        .life(26).size(0.08f, 0.06f).flip(2, FxEngine.R.nextInt(4), false);
                case "fire" -> FxEngine.part(Tex.GLOW, true).at(p).vel(0, -0.02, 0).life(30)
                        .size(0.25f, 0).col(0xFFD27A).alpha(0.4f, 0);
                default -> Kit.glowDots(base, 1, 4f, m.col, 0.12f, 30, 0.05f);
            }
        });
        em2.castId = em.cast;
        FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f), 0.5f, 6f, m.col, 30).strength(0.6f));
        Kit.flash(ctr.method_1031(0, 2, 0), 4f, m.col, 10);
        Sfx.at(m.typed("water") ? "t_water" : m.typed("fire") ? "t_fire" : terrain ? "buff" : "cast", ctr, 0.9f, 0.8f);
        Sfx.at("thunder_far", ctr, 0.4f, 1.6f);
    }

    // ===================== TICK (mid-move events) =====================

    private static void tick(Info m, MoveFx.E em) {
        class_1297 c = em.caster;
        // For beam casts, tick only re-aims: the stored beam's end moves to em.vec. A missing
        // entry, meaning the beam has already ended, is ignored.
        if (m.shape == Move.Shape.BEAM) {
            Extra.Beam b = BEAMS.get(em.cast);
            if (b != null) b.to(em.vec); // the beam TRACKS the mid-cast redirect
            return;
        }
        if (c == null) return;
        // rush beat: speed lines and a ring burst ahead of the caster
        if (m.shape == Move.Shape.RUSH && em.flags == 2) {
            class_243 at = Kit.center(c, 1);
            class_243 fwd = Kit.forward(c);
            Kit.speedLines(c, fwd, 8, m.col);
            Kit.flash(at, 1.4f * em.s, 0xFFFFFF, 3);
            Kit.ringFacing(at.method_1019(fwd.method_1021(0.6)), fwd, 0.3f * em.s, 1.6f * em.s, m.col, 6);
            Sfx.at("whoosh_heavy", at, 0.7f, 1.2f);
            if (m.ult) { Shake.at(c.method_19538(), 0.6f, 10); Sfx.at("ult_roar", at, 0.5f, 1.5f); }
            return;
        }
        // Flags 1 plays pose 10, a trail, a dust ring and jump and whoosh sounds, each lasting at
        // least 6 ticks.
        if (em.flags == 1) {
            BodyFx.pose(c, 10, Math.max(6, em.dur), 0f);
            Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45f), 10, 0.5f * em.s, m.col, 0xFFFFFF,
                    Math.max(6, em.dur), 8));
            t.castId = em.cast;
            Kit.dustRing(c.method_19538(), 6, 0.3f * em.s, 0.08f, 0xD8D0C0);
            Sfx.at("jump", Kit.center(c, 1), 0.8f, 1.3f);
            Sfx.at("whoosh", Kit.center(c, 1), 0.7f, 1.5f);
        }
    }

    // ===================== IMPACT =====================

    private static void impact(Info m, MoveFx.E em) {
        // a landed (or missed) projectile's own effects stop here
        boolean shot = m.shape == Move.Shape.PROJ || m.shape == Move.Shape.MULTI || m.shape == Move.Shape.SWITCH;
        // A projectile's impact calls FxEngine.kill for its cast with em.dur as the second
        // argument. This happens before the miss check, so a miss ends the projectile too.
        if (em.cast > 0 && shot) FxEngine.kill(em.cast, em.dur);
        class_243 at = em.hitPos();

        // A miss gets only a small puff, miss sounds, and for slash/kick/tail looks an arc
        // pointing from the caster to the miss point.
        if (em.miss()) {
            Kit.smoke(at, 3, 0.2f, 0.4f, 0xDDDDDD, 0.4f, 0.01f, 12);
            if (m.is("slash", "kick", "tail") && em.caster != null) {
                class_243 d = at.method_1020(Kit.center(em.caster, 1));
                // The arc needs a non-zero direction from the caster to the miss point.
                if (d.method_1027() > 0.0001)
                    FxEngine.add(new Extra.Slash(at, d.method_1029(), 1.2f, FxEngine.rf() * 6.28f, 1.6f, 0xFFFFFF, 6));
            }
            Sfx.at("ui_miss", at, 0.7f, 1.0f);
            Sfx.at("whoosh", at, 0.5f, 1.3f);
            return;
        }
        // these flags get no impact art
        if ((em.flags & 0x48) != 0) return;

        // ground trace at the impact point
        Trail.impact(at, m.type, m.cat == 0 || chunky(m),
                Math.max(0.9f, m.radius > 0 ? m.radius * 0.8f : 1.1f * m.pw), m.pw >= 1.3f);
        // The ground trace above runs for every hit that gets impact art, targeted or not; its
        // radius is 0.8·radius, or 1.1·pw when the radius is 0, floored at 0.9. With no target the
        // hit becomes an air burst and returns early.
        if (em.target == null) { // no target: air detonation
            Kit.flash(at, 1.2f * m.pw, m.col, 5);
            spray(m.type, m.col, at, 8, 0.2f, 0.35f, 0.05f);
            if (chunky(m) && shot) Kit.debris(at, 5, 0.3f, 6); // thrown solid punching the ground
            Sfx.type(m.type, at, 0.5f, 1f);
            return;
        }
        if (m.cat == 2) { // status touch: glow dots and a ring
            Kit.glowDots(at, 10, 0.5f, m.col, 0.14f, 16, 0.04f);
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), 0.2f, 1.2f, m.col, 10).normal(new class_243(0, 1, 0)));
            if (lovey(m)) Kit.hearts(at, 4, 0.4f, 0.03f);
            Sfx.at("status", at, 0.8f, 1.3f);
            return;
        }
        // dir points from the caster's centre to the hit, or along em.vec with no caster, falling
        // back to +Z when near zero.
        class_243 dir = em.caster != null ? at.method_1020(Kit.center(em.caster, 1)) : em.vec;
        dir = dir.method_1027() < 0.0001 ? new class_243(0, 0, 1) : dir.method_1029();
        // Bit 0x1 of flags counts as a crit and scales k by 1.3.
        boolean crit = (em.flags & 1) != 0;
        boolean combo = m.shape == Move.Shape.RUSH || (m.shape == Move.Shape.MELEE && m.hits > 1);
        // For combos, the hit counts as last once em.dur reaches hits - 1: with 3 hits, em.dur 2
        // is last. Non-combo moves are never last.
        boolean last = combo && em.dur >= m.hits - 1;
        // repeating moves (beams, multi shots, multi-hit strikes): only the FIRST hit on a target
        // reads as the move landing — after that they're taps, not full detonations
        boolean repeats = m.shape == Move.Shape.BEAM || m.shape == Move.Shape.MULTI
                || (m.shape == Move.Shape.STRIKE && m.hits > 1);
        // Repeating shapes dim every hit after the first on each target. Because of the
        // short-circuit, firstHit is called only for repeating shapes, so other moves never fill
        // SEEN.
        boolean light = repeats && !firstHit(em.cast, em.target.method_5628());
        // Example: pw 1.2, a crit, mid-combo gives 1.2 × 1.3 × 0.75 = 1.17, above 1.1, so
        // punch_hard plays. The last hit of an ultimate combo is 1.6 times stronger, and a light
        // repeat is 0.6 times.
        float k = m.pw * (crit ? 1.3f : 1f) * (combo && !last ? 0.75f : 1f) * (last && m.ult ? 1.6f : 1f)
                * (light ? 0.6f : 1f);
        // the struck body's size scales the whole reaction
        float ts = Math.max(0.7f, Math.min(1.5f, Kit.size(em.target)));

        // ts is Kit.size(target) clamped to 0.7..1.5. Each look scales its shapes by both k and
        // ts.
        switch (m.look) {
            case "punch" -> {
                ghostBlow(Fx.Mesh.FIST, at, dir, 0.45f * k * ts, m.col); // a fist rides the blow out
                Kit.physImpact(at, 1.0f * k * ts, m.col, em.flags);
                Kit.ringFacing(at, dir, 0.2f, 1.6f * k * ts, 0xFFFFFF, 7);
                streaks(at, dir, 6, m.col, k);
                spray(m.type, m.col, at, 6, 0.2f, 0.35f * ts, 0.03f);
                Sfx.at(k > 1.1f ? "punch_hard" : "punch", at, 1f, 0.95f + FxEngine.rf() * 0.1f);
            }
            case "kick" -> {
                Kit.physImpact(at, 1.05f * k * ts, m.col, em.flags);
                FxEngine.add(new Extra.Slash(at, dir, 1.6f * k * ts, FxEngine.rf() * 6.28f, 2.2f, m.col, 7));
                Kit.ringFacing(at, dir, 0.2f, 1.8f * k * ts, 0xFFFFFF, 8);
                streaks(at, dir, 5, m.col, k);
                spray(m.type, m.col, at, 6, 0.2f, 0.35f * ts, 0.03f);
                Sfx.at("kick", at, 1f, 0.95f + FxEngine.rf() * 0.1f);
            }
            case "slash" -> {
                float rot = FxEngine.rf() * 6.28f;
                // Three marks offset sideways by 0.16·ts and upward by 0.1·ts per index, sharing
                // one rotation; the middle mark is white.
                for (int i = -1; i <= 1; i++) { // triple slash marks
                    class_243 off = new class_243(-dir.field_1350, 0, dir.field_1352).method_1021(i * 0.16 * ts)
                            .method_1031(0, i * 0.1 * ts, 0);
                    FxEngine.add(new Extra.Slash(at.method_1019(off), dir, 1.5f * k * ts, rot,
                            1.5f, i == 0 ? 0xFFFFFF : m.col, 8));
                }
                Kit.sparks(at, 10, 0.32f * k, 0xFFFFFF, m.col, 0.06f, 9);
                spray(m.type, m.col, at, 5, 0.18f, 0.3f * ts, 0.02f);
                Sfx.at("slash", at, 1f, 1f + FxEngine.rf() * 0.15f);
            }
            case "bite" -> {
                // two crescent maws closing around the point
                FxEngine.add(new Extra.Slash(at.method_1031(0, 0.25 * ts, 0), dir, 1.1f * k * ts, (float) Math.PI / 2, 0.9f, 0xFFFFFF, 7));
                FxEngine.add(new Extra.Slash(at.method_1023(0, 0.25 * ts, 0), dir, 1.1f * k * ts, 3f * (float) Math.PI / 2, 0.9f, 0xFFFFFF, 7));
                Kit.physImpact(at, 0.8f * k * ts, m.col, em.flags);
                spray(m.type, m.col, at, 8, 0.2f, 0.35f * ts, 0.03f);
                Sfx.at("bite", at, 1f, 1f);
                Sfx.at("chomp", at, 0.6f, 1.2f);
            }
            case "head", "tackle", "spin", "wing", "tail", "slam", "switch", "dive" -> {
                // HEAVY impact: burst + outward ring + ground dust + WEIGHT
                Kit.physImpact(at, 1.2f * k * ts, m.col, em.flags);
                Kit.ringFacing(at, dir, 0.3f, 2.1f * k * ts, m.col, 9);
                if (m.is("tail", "wing")) FxEngine.add(new Extra.Slash(at, dir, 1.7f * k * ts, FxEngine.rf() * 6.28f,
                        2.0f, m.col, 7));
                streaks(at, dir, 6, m.col, k);
                spray(m.type, m.col, at, 8, 0.22f, 0.4f * ts, 0.04f);
                // Dust rises at the target's feet, not at the hit point.
                Kit.dustRing(em.target.method_19538(), 6, 0.3f * ts, 0.08f, 0xD8D0C0);
                Sfx.at(m.is("head") ? "ram" : m.is("slam") ? "heavy" : m.is("wing") ? "swoop" : m.is("tail") ? "kick" : "punch_hard", at, 1f, 1f);
            }
            case "drain" -> {
                Kit.flash(at, 1.4f * k, m.col, 6);
                class_1297 c = em.caster;
                if (c != null) { // life streams back to the caster
                    class_243 to = Kit.center(c, 1);
                    for (int i = 0; i < 10; i++) {
                        class_243 p = at.method_1019(Kit.rndDir().method_1021(0.4));
                        // Ten motes from around the hit move toward the caster at 1/12 of the gap
                        // per tick with a 12-tick life, covering the distance in about that time.
                        FxEngine.part(Tex.GLOW, true).at(p).vel(to.method_1020(p).method_1021(1.0 / 12))
                                .life(12).size(0.18f, 0.06f).col(0xFFFFFF, 0x6CFF8A);
                    }
                }
                Sfx.at("heal", at, 0.7f, 1.5f);
                Sfx.type(m.type, at, 0.5f, 1.2f);
            }
            default -> { // type-first: a body hit + type blossom
                // Electric types use elecImpact; every other type uses physImpact. Light hits get
                // fewer particles, no flashes and quieter sounds.
                if (m.typed("electric")) Kit.elecImpact(at, 0.9f * k * ts, em.flags);
                else Kit.physImpact(at, 0.9f * k * ts, m.col, em.flags);
                spray(m.type, m.col, at, light ? 5 : 12, 0.25f * k, 0.45f * ts, 0.04f);
                if (!light) {
                    Kit.flash(at, 1.8f * k * ts, m.col, 6);
                    FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.4f * k * ts, 2.4f * k * ts, m.col, 7)
                            .tex(Tex.RING).strength(0.8f));
                }
                Sfx.type(m.type, at, light ? 0.45f : 0.8f, 0.95f + FxEngine.rf() * 0.1f);
                Sfx.at(m.ult ? "ult_hit" : k > 1.1f ? "punch_hard" : "punch", at, m.ult ? 0.9f : light ? 0.3f : 0.5f, 1.1f);
            }
        }

        // Only the last hit of an ultimate combo gets the finisher. A non-ultimate multi-hit
        // move's last hit gets a white ring instead. Non-combo ultimates never reach here, because
        // last needs combo.
        if (last && m.ult) {
            // the finisher: expanding rings + energy blossom + debris + heavy shake
            Kit.flash(at, 6f * ts, 0xFFFFFF, 8);
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), 0.4f, 5f * ts, m.col, 14)
                    .normal(new class_243(0, 1, 0)).tex(Tex.SHOCK_RING, true));
            FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1f, 4.2f * ts, m.col, 10).tex(Tex.IMPACT)
                    .rot(FxEngine.rf() * 6.28f)); // a different burst rotation per hit
            Kit.debris(em.target.method_19538(), 10, 0.5f, 12);
            spray(m.type, m.col, at, 24, 0.5f, 0.6f, 0.08f);
            Sfx.at("ult_hit", at, 1.2f, 0.8f);
            Sfx.at("heavy_big", at, 1f, 1f);
            Shake.at(at, 1.6f, 14);
        } else if (last && m.hits > 1) {
            Kit.ringFacing(at, dir, 0.3f, 2.4f * ts, 0xFFFFFF, 9);
            Sfx.at("punch_hard", at, 0.8f, 0.9f);
        }
        // Every targeted, non-status hit ends with a shake of 0.5·k, cut to 0.25·k for light hits.
        Shake.at(at, (light ? 0.25f : 0.5f) * k, 8);
    }

    /** Recent cast/target pairs already hit, for firstHit (oldest dropped past 96). */
    private static final ArrayDeque<Long> SEEN = new ArrayDeque<>();

    /**
     * Returns true the first time a cast/target pair is seen, and records it. The same pair then
     * returns false until 96 newer pairs push it out, after which it counts as new again.
     */
    private static boolean firstHit(int cast, int target) {
        // The cast fills the high 32 bits and the target id, masked to its unsigned low 32 bits,
        // fills the low ones; without the mask, a negative target would sign-extend and flip every
        // cast bit. Cast 3 and target 7 give 0x0000000300000007.
        long k = ((long) cast << 32) ^ (target & 0xFFFFFFFFL);
        // contains scans the deque linearly, over at most 96 entries.
        if (SEEN.contains(k)) return false;
        SEEN.add(k);
        // Past 96 entries the oldest pair is dropped first.
        if (SEEN.size() > 96) SEEN.poll();
        return true;
    }

    /** Pillars that shoot up out of the ground and fall back. */
    private static void pillars(Info m, class_243 at, float r, int n, float s) {
        boolean earthy = m.typed("rock", "ground");
        for (int i = 0; i < n; i++) {
            // Each pillar starts 0.4 below the centre height, at a random point within 0.8·r. It
            // launches at 0.22 to 0.32 per tick against gravity 0.03, with floorY set to that
            // start height.
            double a = FxEngine.rf() * Math.PI * 2, d = FxEngine.rf() * r * 0.8;
            Fx.MeshFx p = new Fx.MeshFx(Fx.Mesh.CUBE,
                    at.method_1031(Math.cos(a) * d, -0.4, Math.sin(a) * d), 26 + FxEngine.R.nextInt(10));
            p.vel = new class_243(0, 0.22 + FxEngine.rf() * 0.1, 0);
            p.grav = 0.03f;
            p.drag = 0.9f;
            // Size is capped by min(1.4, s); impact callers pass either the event's s or a fixed
            // 1.
            p.scale0 = p.scale1 = (0.25f + FxEngine.rf() * 0.25f) * Math.min(1.4f, s);
            p.yaw = FxEngine.rf() * 360f;
            p.dpitch = FxEngine.rs() * 8f;
            // Earthy pillars use the rock texture in white, and ice uses glass tinted pale blue.
            // Everything else is additive, glowing and in the move colour.
            p.tex = m.typed("ice") ? Tex.GLASS : earthy ? Tex.ROCK : Tex.WHITE;
            p.color = earthy ? 0xFFFFFF : m.typed("ice") ? 0xDDF6FF : m.col;
            p.add = !earthy && !m.typed("ice");
            p.glow = p.add;
            p.glowColor = m.col;
            p.floorY = at.field_1351 - 0.4;
            p.in = 0.01f; p.out = 0.25f;
            FxEngine.add(p);
        }
    }

    private static void land(Info m, MoveFx.E em) {
        class_243 at = em.pos;
        // em.vec.x is the radius, floored at 1.2. Unlike elsewhere, s here is the move's power
        // scale, not em.s.
        float r = (float) Math.max(1.2, em.vec.field_1352);
        float s = m.pw;
        // projectile landings: a little detonation so a landing ball doesn't just vanish
        boolean shot = m.shape == Move.Shape.PROJ || m.shape == Move.Shape.MULTI || m.shape == Move.Shape.SWITCH;
        if (shot) {
            if (em.cast > 0) FxEngine.kill(em.cast, em.dur); // impact met the shot: retire its streak
            // Projectile landings use a blast radius of at least 1.5, whatever the move's own
            // radius, then return.
            float rr = Math.max(1.5f, m.radius);
            Kit.flash(at, 2.8f * s, m.col, 7);
            FxEngine.add(new Fx.Shell(Fx.Anchor.at(at), rr * 0.6f, m.col, 9).tex(Tex.ENERGY, 2f).strength(0.7f));
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, -0.3, 0)), 0.3f, rr * 1.1f, m.col, 11).strength(0.9f));
            spray(m.type, m.col, at, 22, 0.4f, 0.55f, 0.06f);
            Shake.at(at, 0.9f * s, 10);
            Sfx.at(m.ult ? "ult_hit" : "explode", at, m.ult ? 1f : 0.6f, 1.2f);
            Sfx.type(m.type, at, 0.8f, 0.9f);
            return;
        }
        // a landing strike drops its warning decals and rings
        if (m.shape == Move.Shape.STRIKE && em.dur == 0 && em.cast > 0) {
            // Only when em.dur is 0 and the cast id is positive. Decals and rings of the cast are
            // marked dead; its other effects are left running.
            for (Fx f : FxEngine.ofCast(em.cast)) {
                if (f instanceof Fx.Decal || f instanceof Fx.Ring) f.dead = true;
            }
        }
        switch (m.look) {
            case "rain" -> { // falling pieces burst on the ground
                if (chunky(m)) Kit.debris(at, 8, 0.4f, 10);
                spray(m.type, m.col, at.method_1031(0, 0.3, 0), 12, 0.3f, 0.5f, 0.06f);
                Kit.flash(at.method_1031(0, 0.4, 0), 2.4f * s, m.col, 6);
                Kit.dustRing(at, 8, 0.4f * r, 0.1f, 0xD8D0C0);
                FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.06, 0)), 0.3f, r * 0.9f, m.col, 10));
                Kit.decal(at.method_1031(0, 0.04, 0), Tex.CRACK, false, r * 0.8f, 0xFFFFFF, 40).fades(0.02f, 0.5f);
                Shake.at(at, 0.7f * s, 8);
                Sfx.type(m.type, at, 0.9f, 0.9f);
                Sfx.at("heavy", at, 0.7f, 1.1f);
            }
            case "storm", "wind" -> {
                if (m.typed("electric")) {
                    // a branching bolt strikes the spot from above
                    final int BOLT = 6;
                    // The bolt drops from 9 above the spot, shifted sideways by 1.2·rs() at the
                    // top.
                    class_243 top = at.method_1031(FxEngine.rs() * 1.2, 9, FxEngine.rs() * 1.2);
                    Kit.bolt(top, at, 0.16f, 0xFFE24A, BOLT).branches(3).reroll(1);
                    Kit.elecImpact(at.method_1031(0, 0.3, 0), 1f, 0);
                    Sfx.at("elec_thunder", at, 1f, 1f);
                } else {
                    for (int i = 0; i < 3; i++)
                        FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.2 + i * 0.8, 0)), 0.3f, r * (0.7f + i * 0.15f), m.col, 9).strength(0.7f));
                    for (int i = 0; i < 14; i++) {
                        double a = FxEngine.rf() * Math.PI * 2;
                        class_243 v = new class_243(Math.cos(a) * 0.25, 0.1 + FxEngine.rf() * 0.15, Math.sin(a) * 0.25);
                        spray(m.type, m.col, at.method_1031(0, 0.4, 0).method_1019(v.method_1021(2)), 1, 0.05f, 0.5f, 0.05f);
                        FxEngine.part(Tex.STREAK, true).at(at.method_1031(0, 0.4, 0)).vel(v).life(7)
                                .size(0.6f, 0.05f).col(0xFFFFFF, m.col).streak(2.5f);
                    }
                    Kit.flash(at.method_1031(0, 0.6, 0), 2.2f * s, m.col, 6);
                    Sfx.type(m.type, at, 0.9f, 0.9f);
                    Sfx.at("wind", at, 0.6f, 1.2f);
                }
                Shake.at(at, 0.6f * s, 8);
            }
            case "spikes" -> { // pillars shoot up out of the ground
                // Pillar count grows with the radius: r 1.2 gives 6, r 3 gives 10. The scale
                // argument is fixed at 1.
                pillars(m, at, r, 4 + (int) (r * 2), 1f);
                Kit.debris(at, 8, 0.4f, 10);
                Kit.flash(at.method_1031(0, 0.5, 0), 2.6f * s, m.col, 6);
                spray(m.type, m.col, at.method_1031(0, 0.3, 0), 10, 0.3f, 0.5f, 0.1f);
                Shake.at(at, 1f * s, 10);
                Sfx.at("t_rock", at, 1f, 0.9f);
                Sfx.at("heavy", at, 0.8f, 1f);
            }
            case "mind" -> { // a pulsing psychic dome blooming on the area, then fading
                for (int i = 0; i < 3; i++)
                    FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.8 + i * 0.4, 0)), r * 1.4f, 0.2f, m.col, 8 + i * 2));
                FxEngine.add(new Fx.Shell(Fx.Anchor.at(at.method_1031(0, 0.9, 0)), r * 0.6f, m.col, 9).tex(Tex.ENERGY, 2f).strength(0.6f));
                Kit.flash(at.method_1031(0, 0.9, 0), 2.8f * s, m.col, 7);
                Kit.glowDots(at.method_1031(0, 0.8, 0), 14, 0.8f, m.col, 0.15f, 16, 0.03f);
                Sfx.at("cast", at, 0.9f, 0.8f);
                Sfx.type(m.type, at, 0.8f, 1f);
            }
            case "hazard" -> {     // entry hazards left on the field as actual objects
                // Sticky web leaves a 200-tick floor decal. Stealth rock leaves five floating
                // rocks lasting 160 ticks. Every other hazard leaves seven small spikes lasting
                // 200.
                if (m.id.equals("stickyweb")) {
                    Kit.decal(at.method_1031(0, 0.05, 0), Tex.WEB, false, r * 2.0f, 0xFFFFFF, 200).fades(0.05f, 0.3f);
                } else if (m.id.equals("stealthrock")) {
                    // five rock shards float in a ring over the area
                    for (int i = 0; i < 5; i++) {
                        // i·2π/5 spaces the five rocks 72 degrees apart at 0.6·r. Each floats 1 to
                        // 1.6 above the ground and tumbles.
                        double a = i * Math.PI * 2 / 5;
                        Fx.MeshFx rock = new Fx.MeshFx(Fx.Mesh.CUBE,
                                at.method_1031(Math.cos(a) * r * 0.6, 1.0 + FxEngine.rf() * 0.6, Math.sin(a) * r * 0.6), 160);
                        rock.tex = Tex.ROCK;
                        rock.scale0 = rock.scale1 = 0.2f + FxEngine.rf() * 0.12f;
                        rock.dyaw = FxEngine.rs() * 3f;
                        rock.dpitch = FxEngine.rs() * 3f;
                        rock.in = 0.05f;
                        rock.out = 0.2f;
                        FxEngine.add(rock);
                    }
                } else { // other hazards — standing spikes
                    for (int i = 0; i < 7; i++) {
                        // Each spike is a small cube tilted 45 degrees in yaw and pitch, placed
                        // within r of the centre on each horizontal axis.
                        Fx.MeshFx sp = new Fx.MeshFx(Fx.Mesh.CUBE, at.method_1031(FxEngine.rs() * r, 0.05, FxEngine.rs() * r), 200);
                        sp.color = m.col;
                        sp.scale1 = sp.scale0 = 0.12f; sp.yaw = 45f; sp.pitch = 45f; sp.in = 0.05f; sp.out = 0.2f;
                        FxEngine.add(sp);
                    }
                }
                Kit.debris(at, 6, 0.3f, 6);
                Sfx.type(m.type, at, 0.9f, 1f);
            }
            default -> { // explode / dig eruption / nova: blast + body pose + big shake + bits
                class_1297 c = em.caster;
                Kit.dustRing(at, 12, 0.5f * r, 0.12f, 0xD8D0C0);
                FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.06, 0)), 0.4f, r * 1.2f, m.col, 12).strength(0.9f));
                // DIG landings repeat the vanish style of their release: ghost/dark smoke, a water
                // splash, or a dirt eruption with a crack decal.
                if (m.shape == Move.Shape.DIG && m.typed("ghost", "dark")) {
                    Kit.smoke(at.method_1031(0, 0.6, 0), 14, 0.6f, 1f, m.col, 0.8f, 0.05f, 26);
                    Sfx.at("t_ghost", at, 1f, 0.7f);
                } else if (m.shape == Move.Shape.DIG && m.typed("water")) {
                    spray("water", m.col, at.method_1031(0, 0.2, 0), 26, 0.3f, 0.6f, 0.3f);
                    Sfx.at("splash", at, 1f, 0.8f);
                } else {
                    Kit.decal(at.method_1031(0, 0.04, 0), Tex.CRACK, false, r * 1.3f, 0xFFFFFF, 50).fades(0.02f, 0.5f);
                    Kit.debris(at, 6, 0.4f, 10);
                    Sfx.at(m.shape == Move.Shape.DIG ? "dig_erupt" : "heavy", at, 1f, 0.95f);
                }
                spray(m.type, m.col, at.method_1031(0, 0.3, 0), 10, 0.3f, 0.5f, 0.08f);
                // The extra shock ring appears only for ultimates or power above 1.2.
                if (m.ult || m.pw > 1.2f) FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.3, 0)), 0.4f, r * 2f,
                        0xFFFFFF, 10).normal(new class_243(0, 1, 0)).tex(Tex.SHOCK_RING, true));
                if (c != null) BodyFx.pose(c, 5, 6, 0.3f); // recover from the slam
                Shake.at(at, 1.1f * s, 12);
                Sfx.type(m.type, at, 0.7f, 0.9f);
            }
        }
    }

    private static void end(Info m, MoveFx.E em) {
        // PROJECTILES first: fizzle dust the instant they stop, no lingering visuals
        boolean shot = m.shape == Move.Shape.PROJ || m.shape == Move.Shape.MULTI || m.shape == Move.Shape.SWITCH;
        if (shot) {
            if (em.cast > 0) FxEngine.kill(em.cast, em.flags); // dies WITH the shot
            Kit.smoke(em.pos, 2, 0.15f, 0.35f, 0xDDDDDD, 0.35f, 0.01f, 10); // small puff, gone fast
            return;
        }
        // other moves: stop trails, drop beams, emitters and meshes of this cast
        if (em.cast > 0) {
            // Dropping the BEAMS entry first stops the beam's feed emitter even before the loop
            // reaches it. Trails are stopped rather than killed, while beams, emitters and meshes
            // of the cast are marked dead. Rings, decals, flashes and shells are left to expire on
            // their own.
            BEAMS.remove(em.cast);
            for (Fx f : FxEngine.ofCast(em.cast)) {
                if (f instanceof Fx.Trail t) t.stop();
                else if (f instanceof Extra.Beam || f instanceof Extra.Emitter || f instanceof Fx.MeshFx) f.dead = true;
            }
        }
        // The caster's body effects are stopped with 2 once the move ends.
        if (em.caster != null) BodyFx.stop(em.caster, 2);
    }

    /** The cast ended early: forget its tracked beam. */
    static void cancelled(int cast) {
        // Only the BEAMS entry is dropped. The beam itself is left alone, but its feed emitter
        // stops because its lookup now fails, and tick can no longer re-aim it.
        BEAMS.remove(cast);
    }

    static void clear() {
        // Empties both shared collections, so later casts start with no tracked beams and no
        // remembered hits.
        BEAMS.clear();
        SEEN.clear();
    }
}
