/*
 * Turns each incoming effect packet into client-side visuals, sounds, screen shake and body poses.
 * on() decodes the packet into an E record and sets shared static flags (FxEngine.noAura,
 * FxEngine.policy, Pow.quiet) for the duration of the work. body() then runs a fixed sequence of
 * stages: melee rush, per-move dispatch, a generic hit accent, ground dig, then the ComboFx and
 * Puppet hooks, each in its own try so one failure does not stop the rest. dispatch() picks a
 * choreography by move id, falling back to ComboFx, ArenaFx or Arch. Each choreography switches on
 * the packet's phase number. Several rely on an earlier phase having tagged effects with the cast
 * id, or stored them in the DOLLS and BEAMS maps, so that a later phase can find, stop or kill
 * them.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.hud.Pops;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/** Bridges the FxS2C packet into choreographed FxEngine timelines. */
@Environment(EnvType.CLIENT)
public final class MoveFx {
	private MoveFx() {}

	/** A decoded effect packet. */
	static final class E {
		/**
		 * The raw packet is kept so later code such as fail() can read the move id again. The
		 * other fields copy or resolve its values once in on(), so choreography code never touches
		 * the packet directly.
		 */
		Packets.FxS2C p;
		int phase;
		int cast;
		int dur;
		/**
		 * Bit set read all through the file. 32 (0x20) is the bit miss() tests. 0x40 makes
		 * impactElectric and impactPhysical skip their visuals. 0x01 and 0x02 enlarge and thicken
		 * the accent. Bit 20 on phase 3 marks a cancelled cast. On ~stat and ~status packets the
		 * field carries the stat, stage or status value instead.
		 */
		int flags;
		int seed;
		/**
		 * Either entity can be null when FxEngine.entity resolves no entity for the packet's id,
		 * so the methods below test before using them.
		 */
		@Nullable class_1297 caster;
		@Nullable class_1297 target;
		/**
		 * Both vectors are always set by on(). Depending on the move, vec serves as a direction,
		 * an end point, a beam aim or, through its field_1352 component, a radius.
		 */
		class_243 pos;
		class_243 vec;
		/**
		 * Default 1 is replaced in on() by Kit.size of the caster. Most effect sizes below
		 * multiply by it, so larger casters get proportionally larger effects.
		 */
		float s = 1f;
		/**
		 * Set only when dispatch hands the move to Arch.play. body() reads it afterwards so the
		 * generic accent is not added on top of Arch's handling.
		 */
		boolean arch;
		boolean miss() { return (flags & 32) != 0; }
		/**
		 * Prefers the live centre of the target, so hit effects land on the entity even if it has
		 * moved since the packet position was computed; without a target it falls back to pos.
		 */
		class_243 hitPos() { return target != null ? Kit.center(target, 1f) : pos; }
	}

	// live substitute dolls by entity id
	private static final Map<Integer, Fx.MeshFx> DOLLS = new HashMap<>();
	// live beams by cast id
	private static final Map<Integer, Extra.Beam> BEAMS = new HashMap<>();

	/** Entry point for an incoming effect packet. */
	public static void on(Packets.FxS2C p) {
		// While the client's field_1687 is null the packet is dropped before any decoding, so
		// nothing below ever runs in that state.
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		if (mc.field_1687 == null) return;
		// A fresh E is built for every packet. Only the static maps and the accent memory carry
		// anything from one packet to the next.
		E e = new E();
		e.p = p;
		e.phase = p.phase();
		e.cast = p.cast();
		e.dur = p.dur();
		e.flags = p.flags();
		e.seed = p.seed();
		e.caster = FxEngine.entity(p.caster());
		e.target = FxEngine.entity(p.target());
		e.pos = new class_243(p.x(), p.y(), p.z());
		e.vec = new class_243(p.vx(), p.vy(), p.vz());
		// Kit.size is called even when the caster could not be resolved, so it receives null in
		// that case.
		e.s = Kit.size(e.caster);
		// Real moves (not "~" markers, except "~g:") cast by a foe hide the aura.
		String mv = p.move();
		// Example: "thunderbolt" or "~g:fire:0:x" cast by a foe turns the flag on. "~stat" or
		// "~dodge" from anyone, or any move from a non-foe, leaves it off.
		FxEngine.noAura = (mv.startsWith("~g:") || !mv.startsWith("~"))
				&& Ctrl.foe(e.caster);
		// The finally block resets the flag even when body throws, so it can never leak into
		// effects spawned by a later packet.
		try { body(p, e); } finally { FxEngine.noAura = false; }
	}

	private static void body(Packets.FxS2C p, E e) {
		// The policy value stays visible to FxEngine while rush and dispatch spawn effects. The
		// finally block resets it to 0 before the accent and later stages run, so those stages
		// always see policy 0.
		FxEngine.policy = policy(p.move());
		// rush runs before dispatch so the melee lunge starts alongside the move's phase-1
		// visuals. Its own try means a failure here never blocks the choreography.
		try { rush(p.move(), e); } catch (Throwable ignored) {}
		try { dispatch(p.move(), e); }
		catch (Throwable ignored) {}
		finally { FxEngine.policy = 0; }
		// Generic hit accent, unless the move was handed to Arch.
		if (!e.arch) { try { accent(p.move(), e); } catch (Throwable ignored) {} }
		// Ground dig and chunks for real moves that hit the ground, not a target.
		try {
			String mv = p.move();
			// This is the same real-move test used in on(): "~g:" generic ids count as real, and
			// every other id starting with "~" is a marker.
			boolean real = mv.startsWith("~g:") || !mv.startsWith("~");
			// Only real moves with no target, no miss bit, on phase 2 or 8 get ground damage.
			// Phase 8 calls Mc.dig(pos, 14, .7f) and Mc.chunks with 7; phase 2 calls dig(pos, 7,
			// .3f) and chunks with 2.
			if (real && e.target == null && e.pos != null
					&& (e.flags & 32) == 0
					&& (e.phase == 2 || e.phase == 8)) {
				Mc.dig(e.pos, e.phase == 8 ? 14 : 7,
						e.phase == 8 ? .7f : .3f);
				Mc.chunks(e.pos, e.phase == 8 ? 7 : 2,
					.38f, .22f, 0);
			}
		} catch (Throwable ignored) {}
		// These two hooks run last for every packet, whichever choreography ran and even if it
		// threw. Each is guarded separately so a failure in ComboFx.after does not skip
		// Puppet.onFx.
		try { ComboFx.after(p.move(), e); }
		catch (Throwable ignored) {}
		try { Puppet.onFx(p.move(), e); }
		catch (Throwable ignored) {}
	}

	/** Generic type-colored hit accent on impact against a target. */
	private static void accent(String id, E e) {
		// Accents exist only for phase 2; every other phase returns here.
		if (e.phase != 2) return;
		// Markers are skipped, except generic "~g:" ids, which are treated as real moves.
		if (id.startsWith("~") && !id.startsWith("~g:")) return;
		// 0x68 is 0x40 | 0x20 | 0x08. Any of those bits cancels the accent, including the miss bit
		// that miss() tests.
		if ((e.flags & 0x68) != 0) return;
		if (e.target == null) return;
		String type; int power;
		// For a generic id the type is the second ":" segment (for example "~g:ice:1" gives
		// "ice"), defaulting to "normal". Power is fixed at 60. Generic ids in Feel.genericCat
		// category 2 get no accent.
		if (id.startsWith("~g:")) {
			if (Feel.genericCat(id) == 2) return;
			String[] k = id.split(":");
			type = k.length > 1 ? k[1] : "normal";
			power = 60;
		} else {
			// Ids unknown to MoveBook, and book moves of category 2, get no accent.
			Move m = MoveBook.get(id);
			if (m == null || m.cat == 2) return;
			type = m.type; power = m.power;
		}
		// Power scale is clamped to [0.6, 1.6] and target size to [0.7, 1.5]. Example: power 90
		// gives 1.125; a target of size 2.0 clamps to 1.5; s = 1.6875. Power 40 with size 0.5
		// gives 0.6 × 0.7 = 0.42.
		float s = Math.max(0.6f, Math.min(1.6f, power / 80f))
				* Math.max(0.7f, Math.min(1.5f, Kit.size(e.target)));
		// Flag 0x01 enlarges the accent by 30%, for example 1.6875 becomes about 2.19. The
		// multi-hit halving below applies after this.
		if ((e.flags & 0x01) != 0) s *= 1.3f;
		// Multi-hit control: the first hit of each cast on a given target
		// keeps full impact; follow-up hits are dampened.
		if (e.cast > 0 && !firstAccent(e.cast, e.target.method_5628()))
			s *= 0.5f;
		// The final flag argument is true only when bit 0x02 is set and s is still at least 0.6,
		// so a halved follow-up hit never gets the heavier variant.
		Kit.impactAccent(e.pos, Types.color(type), s,
				(e.flags & 0x02) != 0 && s >= 0.6f);
		// Count: 10 with flag 0x02, otherwise 6, when s ≥ 0.6; 3 below that. The last argument
		// scales with s, e.g. s = 1.0 gives 0.20.
		Mc.type(e.pos, type, s >= 0.6f
				? ((e.flags & 0x02) != 0 ? 10 : 6) : 3, 0.20f * s);
	}

	// first-hit memory for accent(), last 96 cast/target keys
	private static final java.util.ArrayDeque<Long> ACCENTED =
			new java.util.ArrayDeque<>();
	// time of the last local dodge, so its echo packet is skipped
	private static long ownDodgeAt;
	/**
	 * Returns true the first time a cast/target pair is seen and false on repeats, so only the
	 * first hit of a multi-hit cast keeps full accent scale. accent() calls it only when cast > 0.
	 */
	private static boolean firstAccent(int cast, int target) {
		// Cast fills the high 32 bits and target the low 32. The mask stops a negative target id
		// from sign-extending into the cast half. Example: cast 5, target 12 gives
		// 0x0000000500000012 (decimal 21474836498); target -1 gives low half 0xffffffff.
		long k = ((long) cast << 32) ^ (target & 0xffffffffL);
		// contains is a linear scan, bounded by the 96-entry cap below.
		if (ACCENTED.contains(k)) return false;
		ACCENTED.add(k);
		// FIFO cap: the 97th key is appended, then the oldest is polled from the head. A pair
		// older than the last 96 is treated as new again and gets full scale.
		if (ACCENTED.size() > 96) ACCENTED.poll();
		return true;
	}

	/** Arch policy for a move id while it is dispatched. */
	static int policy(String id) {
		// A null id gets the default policy 1, the same value as an unlisted move.
		if (id == null) return 1;
		// Ids claimed by ComboFx or ArenaFx get 0 before the switch, so that check wins even for
		// ids also listed below.
		if (ComboFx.handles(id) || ArenaFx.handles(id)) return 0;
		// Result: 2 for the listed moves plus "~stat" and "~status"; 0 for the five listed
		// markers; 1 for everything else, including "~guard", "~clash" and bespoke moves such as
		// thunder or swift.
		return switch (id) {
			case "thundershock", "thunderbolt", "nuzzle", "thunderpunch", "charge",
					"growl", "tailwhip", "doubleteam", "endure", "protect",
					"lightscreen", "reflect", "agility", "nastyplot", "brickbreak",
					"playrough", "fakeout", "facade", "quickattack", "spark",
					"volttackle", "wildcharge", "trailblaze", "skullbash",
					"~stat", "~status" -> 2;
			case "~faint", "~start", "~dodge", "~poof", "~subbreak" -> 0;
			default -> 1;
		};
	}

	// ═════════════════════════════════════════════════════════════════
	// DISPATCH
	// ═════════════════════════════════════════════════════════════════

	private static void dispatch(String id, E e) {
		// Pow.quiet is set from the foe check on every dispatched packet and is not reset
		// afterwards. It keeps the value of the last packet that reached this line.
		Pow.quiet = Ctrl.foe(e.caster);

		// Cancelled cast: drop everything still tied to it.
		if (e.phase == 3 && e.cast > 0
				&& (e.flags & (1 << 20)) != 0) {
			// A cancelled cast (phase 3, positive cast id, flag bit 20) kills every effect tagged
			// with its id. It also drops its beam so a later phase 4 cannot re-aim it, notifies
			// Arch and ComboFx, and stops the BodyFx channels posed in this file: 2 by dashTrail,
			// 7 and 3 by dig, 9 by tailWhip, charm, brickBreak and surf. The return skips all
			// other handling.
			FxEngine.kill(e.cast, -1);
			BEAMS.remove(e.cast);
			Arch.cancelled(e.cast);
			ComboFx.cancelled(e.cast);
			if (e.caster != null) {
				BodyFx.stop(e.caster, 2);
				BodyFx.stop(e.caster, 7);
				BodyFx.stop(e.caster, 3);
				BodyFx.stop(e.caster, 9);
			}
			return;
		}

		// Combo and arena ids are checked before the "~g:" test, the projectile release and the
		// phase-6 failure. Any phase for these ids, including 6, is left to those classes.
		if (ComboFx.handles(id)) { ComboFx.play(id, e); return; }
		if (ArenaFx.handles(id)) { ArenaFx.play(id, e); return; }

		// Generic "~g:" ids always go to Arch and return early. Their phase-6 failures and
		// projectile releases are therefore never handled here.
		if (id.startsWith("~g:")) { e.arch = true; Arch.play(id, e); return; }

		// Projectile moves release their cast channel on these phases.
		if ((e.phase == 2 || e.phase == 3
				|| e.phase == 8) && e.cast > 0 && isProjectile(id))
			FxEngine.kill(e.cast, e.phase == 3 ? e.flags : e.dur);

		// Just above, projectile ids free their cast channel on phases 2, 3 and 8, using flags on
		// phase 3 and dur otherwise. Phase 6 then goes to fail() for every id that gets this far,
		// so the per-move methods never see phase 6.
		if (e.phase == 6) { fail(e); return; }

		switch (id) {
			// Low nibble is the stat index; the next nibble minus 8 is a signed stage in -8..7.
			// Example: flags 0x0A3 gives stat 3 and stage 0xA - 8 = +2; flags 0x051 gives stat 1
			// and stage -3.
			case "~stat" -> {
				int stat = e.flags & 0x0F, stage = ((e.flags >> 4) & 0x0F) - 8;
				// Bit 0x100 hides only the on-body arrows; the stat popup is shown either way.
				if ((e.flags & 0x100) == 0) Kit.statArrows(e.caster, stat, stage);
				Pops.stat(e.caster, stat, stage);
			}
			case "~faint" -> faint(e);
			case "~start" -> start(e);
			case "~dodge" -> dodge(e);
			case "~guard" -> GuardFx.play(e);
			case "~clash" -> GuardFx.clash(e);
			case "~poof"  -> poof(e.pos, 1f);
			// The whole flags value goes to both StatusFx and the popup as the status value.
			case "~status"-> { StatusFx.applied(e.caster, e.flags);
				Pops.status(e.caster, e.flags); }
			case "~subbreak" -> subBreak(e);

			// Each move method switches on e.phase. Phases a move does not list fall through and
			// produce nothing.
			case "thundershock" -> thunderShock(e);
			case "thunderbolt"  -> thunderbolt(e);
			case "thunder"      -> thunder(e);
			// electricDash(scale, color, big): volttackle uses 1.35 and the big variant,
			// wildcharge 1.15 and big, spark 0.85 and the small variant.
			case "volttackle"   -> electricDash(e, 1.35f, 0xFFE24A, true);
			case "wildcharge"   -> electricDash(e, 1.15f, 0xFFC020, true);
			case "spark"        -> electricDash(e, .85f, 0xFFE24A, false);
			case "nuzzle"       -> nuzzle(e);
			case "thunderwave"  -> thunderWave(e);
			case "discharge"    -> discharge(e);
			case "voltswitch"   -> voltSwitch(e);
			case "electroweb"   -> electroweb(e);
			case "chargebeam"   -> chargeBeam(e);
			case "thunderpunch" -> thunderPunch(e);

			case "charge"    -> charge(e);
			case "growl"     -> growl(e);
			case "quickattack" -> quickAttack(e);
			case "tailwhip"  -> tailWhip(e);
			case "swift"     -> swift(e);
			case "bodyslam"  -> bodySlam(e);
			case "doubleteam"-> doubleTeam(e);
			case "endure"    -> endure(e);
			case "facade"    -> facade(e);
			case "fakeout"   -> fakeOut(e);
			case "skullbash" -> skullBash(e);

			case "protect"   -> protect(e);
			case "substitute"-> substitute(e);
			// Both screens share the "screen" sound: lightscreen uses the HEX texture, a yellow
			// tint and pitch 1.0; reflect uses GLASS, a blue tint and pitch 0.85.
			case "lightscreen"-> screen(e, Tex.HEX, 0xFFE27A, "screen", 1.0f);
			case "reflect"   -> screen(e, Tex.GLASS, 0xA6C8FF, "screen", 0.85f);
			case "agility"   -> agility(e);
			case "charm"     -> charm(e);

			case "playrough" -> playRough(e);
			case "brickbreak"-> brickBreak(e);
			case "dig"       -> dig(e);
			case "surf"      -> surf(e);
			case "irontail"  -> ironTail(e);
			case "trailblaze"-> trailblaze(e);
			case "nastyplot" -> nastyPlot(e);

			// Any id without a bespoke case is handed to Arch, and e.arch tells body() to skip the
			// generic accent.
			default -> { e.arch = true; Arch.play(id, e); }
		}
	}

	// ═════════════════════════════════════════════════════════════════
	// SHARED CHOREOGRAPHY HELPERS
	// ═════════════════════════════════════════════════════════════════

	private static boolean isProjectile(String id) {
		// Each of these five ids spawns an Extra.Proj in its phase 1. dispatch uses this list to
		// close their cast channel once the projectile lands, misses or is cancelled.
		return switch (id) {
			case "thunderwave", "voltswitch", "electroweb", "swift", "charm" -> true;
			default -> false;
		};
	}

	/** Cheek spark buildup shared by the electric moves. */
	private static void cheeksCharge(E e, int dur, float scale, String sound) {
		net.minecraft.class_1297 c = e.caster;
		// Without a caster nothing is drawn, including the optional sound.
		if (c == null) return;
		float s = e.s * scale;
		// The false/true flag picks the two cheek anchors. They are read again inside the emitter
		// below, so the arcs follow the cheeks as the body moves.
		Fx.Anchor l = Kit.cheek(c, false), r = Kit.cheek(c, true);
		// Flash life is at least 4 ticks, so a zero-duration windup still shows, e.g. dur 0 gives
		// 4 and dur 12 gives 12.
		Fx.Flash fl = Kit.flashOn(l, 0.55f * s, 0xFFE24A, Math.max(4, dur));
		// Tagging with the cast id lets FxEngine.kill and FxEngine.ofCast reach these effects when
		// the cast is released, stopped or cancelled.
		fl.castId = e.cast;
		Fx.Flash fr = Kit.flashOn(r, 0.55f * s, 0xFFE24A, Math.max(4, dur));
		fr.castId = e.cast;
		// The emitter runs for at least 2 ticks. Every call draws one arc per cheek; even ages
		// also throw sparks from a random cheek and a short bolt from the left cheek.
		Extra.Emitter em = Extra.every(Math.max(2, dur), 1, age -> {
			net.minecraft.class_243 a = l.get(1), b = r.get(1);
			// tiny wire arcs on each cheek + occasional spark
			Kit.arcs(a, 1, 0.12f * s, 0.32f * s, 0xFFE24A, 3);
			Kit.arcs(b, 1, 0.12f * s, 0.32f * s, 0xFFE24A, 3);
			if (age % 2 == 0) {
				Kit.sparks(FxEngine.rf() < .5 ? a : b, 2, .12f * s, 0xFFF6B0,
						0xFF9A10, .035f * s, 7);
				// tiny local bolt from the cheek
				Kit.bolt(a, a.method_1019(Kit.rndDir().method_1021(.4 * s)),
						.03f * s, 0xFFE24A, 2).branches(0);
			}
		});
		em.castId = e.cast;
		// Pose channel 6 is held for the windup duration.
		BodyFx.pose(c, 6, dur, .5f);
		// The sound is optional: nuzzle and thunderWave pass null and play their own sounds or
		// none.
		if (sound != null) Sfx.at(sound, Kit.center(c, 1f), 0.9f, 1.15f);
	}

	private static void fail(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		// fail() picks its look from the packet's move id, not from the id passed to dispatch,
		// though both come from the same packet.
		if (e.p.move().equals("substitute")) {
			poof(Kit.center(c, 1f), 0.5f);
			Sfx.at("ui_deny", c.method_19538(), 0.6f, 1.0f);
		} else if ("~status".equals(e.p.move())) {
			// A failed status move shows stun stars, a pink impact and a recoil pose instead of
			// the effect itself.
			Kit.stunStars(c, 24);
			Kit.physImpact(Kit.center(c, 1f), .7f * e.s, 0xF85888, 0);
			BodyFx.pose(c, 6, 10, 1.2f);
			Sfx.at("punch", c.method_19538(), 0.8f, 1.25f);
			Sfx.at("status", c.method_19538(), 0.6f, 1.6f);
		} else {
			// paralysis spasm + fizzle
			Kit.paralysis(c);
			Kit.boltBurst(Kit.center(c, 1f), 5, .8f * e.s, .04f, 0xFFE24A, 5);
			Sfx.at("elec_crackle", c.method_19538(), 1.0f, 0.9f);
		}
	}

	/** Shared electric hit payoff; a miss shows a small fizzle instead. */
	private static void impactElectric(E e, float scale) {
		// The miss check comes first, so a miss shows the fizzle even when flag 0x40 is also set.
		// With 0x40 alone nothing is drawn.
		net.minecraft.class_243 at = e.hitPos();
		if (e.miss()) { Kit.sparks(at, 6, .2f, 0xFFF6B0, 0xFF9A10, .05f, 8); Sfx.at("ui_miss", at, .8f, 1f); return; }
		if ((e.flags & 0x40) != 0) return;
		Kit.elecImpact(at, scale, e.flags);
		Shake.at(at, 0.6f * scale, 8);
	}

	/**
	 * Same order as impactElectric: miss first, then the 0x40 skip. Volume grows with scale, for
	 * example scale 1.1 gives 1.33.
	 */
	private static void impactPhysical(E e, float scale, int color, String sound) {
		net.minecraft.class_243 at = e.hitPos();
		if (e.miss()) { Sfx.at("ui_miss", at, .8f, 1f); Kit.smoke(at, 3, .2f, .4f, 0xDDDDDD, .4f, .01f, 12); return; }
		if ((e.flags & 0x40) != 0) return;
		Kit.physImpact(at, scale, color, e.flags);
		Shake.at(at, 0.7f * scale, 8);
		Sfx.at(sound, at, 1f + scale * 0.3f, 1f);
	}

	/** Trail hugging the caster while it dashes. */
	private static Fx.Trail dashTrail(E e, float width, int color, int core, int dur) {
		net.minecraft.class_1297 c = e.caster;
		// Returns null without a caster. Callers that chain on the result, as quickAttack does
		// with .tex, must have checked the caster first.
		if (c == null) return null;
		// The trail lives dur + 2 ticks. Pose channel 2 is held for the same time and is what
		// stopDash and the cancel path in dispatch stop.
		Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, 0.45f), 14,
				width * e.s, color, core, dur + 2, 10));
		t.castId = e.cast;
		BodyFx.pose(c, 2, dur + 2, 22f);
		return t;
	}

	private static void stopDash(E e) {
		// Trails are told to stop so they can finish on their own, flashes are kept, and every
		// other effect tagged with this cast is marked dead at once.
		for (Fx f : FxEngine.ofCast(e.cast)) {
			if (f instanceof Fx.Trail tr) tr.stop();
			else if (!(f instanceof Fx.Flash)) f.dead = true;
		}
		// Matches the channel-2 pose started by dashTrail.
		if (e.caster != null) BodyFx.stop(e.caster, 2);
	}

	// ═════════════════════════════════════════════════════════════════
	// ELECTRIC ROSTER
	// ═════════════════════════════════════════════════════════════════

	private static void thunderShock(E e) {
		switch (e.phase) {
			// thunderShock runs a smaller cheek charge; its charge sound plays only when the
			// caster is present.
			case 0 -> cheeksCharge(e, e.dur, 0.8f, "elec_charge_small");
			case 1 -> {
				net.minecraft.class_1297 c = e.caster;
				// The bolt runs from the mouth to the target's body, falling back to pos and vec
				// as fixed points when either entity is missing.
				Fx.Anchor from = c != null ? Kit.mouth(c)
						: Fx.Anchor.at(e.pos);
				Fx.Anchor to = e.target != null ? Fx.Anchor.on(e.target, 0.55f)
						: Fx.Anchor.at(e.vec);
				// A thick yellow bolt and a thin blue one share the same endpoints to give a
				// two-tone strike.
				Kit.bolt(from, to, 0.11f * e.s, 0xFFE24A, 8)
						.branches(2).reroll(1);
				Kit.bolt(from, to, 0.05f * e.s, 0xA8E4FF, 6)
						.branches(1).reroll(1);
				Kit.flashOn(from, 1.0f * e.s, 0xFFE24A, 5);
				Sfx.at("elec_zap", from.get(1), 1.2f, 1.1f);
			}
			case 2 -> {
				impactElectric(e, 0.8f);
				// Scorch decals go only on the ground, when the hit has no target.
				if (e.target == null) Kit.decal(e.pos, Tex.SCORCH,
						false, 0.6f, 0xFFFFFF, 60).alpha(.7f);
			}
		}
	}

	private static void thunderbolt(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				cheeksCharge(e, e.dur, 1.1f, "elec_charge_big");
				// cheeksCharge already returns on a null caster; this break also skips the shell,
				// ring, gather and emitter, which all need c.
				if (c == null) break;
				// energy shell on the body + ground ring
				Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f),
						0.75f * e.s, 0xFFE24A, e.dur + 2).tex(Tex.ENERGY, 2f)
						.scroll(0.09f).pulse(0.25f).strength(0.9f));
				sh.castId = e.cast;
				Fx.Ring rg = FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, 0.02f),
						2.2f * e.s, 0.4f * e.s, 0xFFE24A, e.dur).strength(0.9f));
				rg.castId = e.cast;
				Kit.gather(Kit.center(c, 1f), 40, 2.2f * e.s, 0xFFE24A,
						0.08f * e.s, e.dur);
				// The lambda captures c, which is non-null here. Each call adds crackles on the
				// body and, with probability 0.6, a short bolt to a random ground point within 1.2
				// × s.
				Extra.Emitter em = Extra.every(e.dur, 2, a -> {
					Kit.crackleOn(c, 2, 0xFFE24A, 4);
					if (FxEngine.rf() < .6f) {
						net.minecraft.class_243 g = c.method_19538().method_1031(
								FxEngine.rs() * 1.2 * e.s, .02,
								FxEngine.rs() * 1.2 * e.s);
						Kit.bolt(Kit.center(c, 1f), g, 0.04f * e.s, 0xFFE24A, 3)
								.branches(1);
					}
				});
				em.castId = e.cast;
			}
			case 1 -> {
				// Unlike thunderShock, the bolt starts from 75% of body height rather than from
				// the mouth.
				Fx.Anchor from = c != null ? Fx.Anchor.on(c, 0.75f)
						: Fx.Anchor.at(e.pos);
				Fx.Anchor to = e.target != null ? Fx.Anchor.on(e.target, 0.55f)
						: Fx.Anchor.at(e.vec);
				// THUNDERBOLT: massive branching lightning, thick + bright
				Kit.bolt(from, to, 0.30f * e.s, 0xFFE24A, 13)
						.branches(5).reroll(1).disp(0.26f);
				Kit.bolt(from, to, 0.16f * e.s, 0xFFF6B0, 11)
						.branches(3).reroll(1);
				Kit.bolt(from, to, 0.08f * e.s, 0xA8E4FF, 9)
						.branches(2).reroll(2).disp(0.35f);
				// The flash, sparks, shake and sound all sit at the bolt's origin anchor, not at
				// the target.
				net.minecraft.class_243 o = from.get(1);
				Kit.flash(o, 3.2f * e.s, 0xFFE24A, 8);
				Kit.sparks(o, 20, 0.35f * e.s, 0xFFF6B0, 0xFF9A10, .06f * e.s, 12);
				Shake.at(o, 1.0f, 10);
				Sfx.at("elec_bolt", o, 2.2f, 1.0f);
				if (c != null) Kit.crackleOn(c, 8, 0xFFE24A, 6);
				// The screen flash is added only when the camera is within 24 blocks of the
				// origin.
				flashIfNear(o, 0xFFF4C0, .22f, 6);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				impactElectric(e, 1.45f);
				// Misses and flag 0x40 stop here, after impactElectric has drawn its fizzle or
				// nothing, so no scorch or shell is left behind.
				if (e.miss() || (e.flags & 0x40) != 0) return;
				if (e.target != null) {
					FxEngine.add(new Fx.Shell(Fx.Anchor.on(e.target, 0.5f),
							Kit.size(e.target) * 0.7f, 0xFFE24A, 12)
							.tex(Tex.ENERGY, 2f).scroll(0.15f));
					Kit.decal(Kit.feet(e.target, 1f), Tex.SCORCH, false, 1.4f, 0xFFFFFF, 120).alpha(.8f);
					Kit.decal(Kit.feet(e.target, 1f), Tex.BURST_GROUND, true, 1.8f, 0xFFE24A, 16);
				} else {
					Kit.decal(at, Tex.SCORCH, false, 1.2f, 0xFFFFFF, 100).alpha(.8f);
				}
				Kit.smoke(at, 6, .3f, .7f, 0x8A8A8A, .5f, .03f, 22);
				Shake.at(at, 1.2f, 12);
			}
		}
	}

	private static void thunder(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				cheeksCharge(e, e.dur, 1.0f, "elec_charge_big");
				if (c == null) break;
				// overhead bolt charging + rumble
				Fx.Anchor top = Fx.Anchor.on(c, 1f);
				// A bolt from the top of the body to 9 blocks above it lives dur + 2 ticks,
				// through the whole windup, and is tagged for the cast.
				Fx.Bolt b = Kit.bolt(top, Fx.Anchor.on(c, 1f).off(0, 9, 0, false),
						0.08f * e.s, 0xFFE24A, e.dur + 2).branches(2).reroll(2);
				b.castId = e.cast;
				Sfx.at("elec_rumble", Kit.center(c, 1f), 1.6f, 1f);
			}
			case 1 -> {
				// Phase 1 takes the radius from vec's field_1352 with no minimum, unlike phase 8,
				// which clamps it to at least 1.5.
				float radius = (float) e.vec.field_1352;
				// The storm is given dur and a longer life of dur + 22 ticks, and is tagged with
				// the cast id.
				Extra.Storm st = FxEngine.add(new Extra.Storm(e.pos, radius,
						e.dur, e.dur + 22));
				st.castId = e.cast;
				Sfx.at("elec_rumble", e.pos.method_1031(0, 4, 0), 2.2f, 0.85f);
				if (c != null) Kit.flash(Kit.center(c, 1f).method_1031(0, e.s, 0), 1.6f * e.s, 0xFFE24A, 8);
			}
			case 2 -> { impactElectric(e, 1.1f); }
			case 8 -> {
				net.minecraft.class_243 g = e.pos;
				// Example: field_1352 of 0.8 gives radius 1.5; 3.0 gives 3.0. Ground rings and
				// decals below scale from it.
				float radius = (float) Math.max(1.5, e.vec.field_1352);
				net.minecraft.class_243 top = g.method_1031(0, 9, 0);
				// THE SLAM: one massive forked channel to the ground
				Kit.bolt(top, g, 0.55f, 0xFFE24A, 15).branches(7).reroll(1).disp(0.24f);
				// Side bolts start and end at random offsets scaled by the radius (0.6 and 0.5 for
				// this bolt, 1.0 and 0.7 for the next), so they fork around the main strike.
				Kit.bolt(top.method_1031(FxEngine.rs() * radius * .6, 0, FxEngine.rs() * radius * .6),
						g.method_1031(FxEngine.rs() * radius * .5, 0, FxEngine.rs() * radius * .5),
						0.25f, 0xFFF6B0, 11).branches(3).reroll(1);
				Kit.bolt(top.method_1031(FxEngine.rs() * radius, 0, FxEngine.rs() * radius),
						g.method_1031(FxEngine.rs() * radius * .7, 0, FxEngine.rs() * radius * .7),
						0.15f, 0xA8E4FF, 9).branches(2);
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(g.method_1031(0, .6, 0)), 2f, 7.5f, 0xFFF6B0, 12));
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(g.method_1031(0, 1, 0)), 3f, 9f, 0xFFE24A, 16).tex(Tex.GLOW));
				// ground spread + cracked earth + static
				Kit.groundRing(g, 0.5f, radius * 1.8f, 0xFFE24A, 16);
				Kit.groundRing(g, 0.3f, radius * 1.2f, 0xFFFFFF, 10).strength(0.8f);
				Kit.decal(g, Tex.SCORCH, false, radius * 1.1f, 0xFFFFFF, 200).alpha(.9f);
				Kit.decal(g, Tex.BURST_GROUND, true, radius * 1.6f, 0xFFE24A, 24);
				Kit.decal(g, Tex.CRACK, false, radius * 0.9f, 0xFFFFFF, 200).alpha(.8f);
				Kit.sparks(g.method_1031(0, .3, 0), 50, .55f, 0xFFF6B0, 0xFF9A10, .08f, 18);
				Kit.arcs(g.method_1031(0, .4, 0), 14, radius * 0.8f, .7f, 0xFFE24A, 10);
				Kit.debris(g, 6, .35f, 16);
				Kit.smoke(g, 14, radius * 0.6f, 1.2f, 0x6E6E74, .6f, .05f, 34);
				Kit.dustRing(g, 18, radius, .22f, 0xB8B0A0);
				// glow dots rising along the strike column
				Extra.every(10, 1, a -> Kit.glowDots(g.method_1031(FxEngine.rs() * .4,
						FxEngine.rf() * 8, FxEngine.rs() * .4), 2, .3f,
						0xFFE24A, .25f, 10, .05f));
				Shake.at(g, 2.4f, 18);
				// The screen flash scales down with camera distance, up to alpha 0.5 close by.
				flashIfNear(g, 0xFFFFFF, .5f, 8);
				Sfx.at("elec_thunder", g, 3.5f, 1f);
			}
		}
	}

	private static void electricDash(E e, float scale, int color, boolean big) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				// Both variants need a caster for the windup. The small one gets only the cheek
				// charge; both get the dust ring at the end.
				if (c == null) break;
				if (big) {
					cheeksCharge(e, e.dur, 1.0f, "elec_charge_big");
					// energy shell building around the body
					Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f),
							0.7f * e.s * scale, color, e.dur + 2)
							.tex(Tex.ENERGY, 2f).scroll(0.12f).pulse(0.30f));
					sh.castId = e.cast;
					BodyFx.pose(c, 5, e.dur, .18f);
					Kit.gather(Kit.center(c, 1f), 30, 1.8f * e.s, color, 0.07f * e.s, e.dur);
				} else {
					cheeksCharge(e, e.dur, 0.8f, "elec_charge_small");
				}
				Kit.dustRing(c.method_19538(), 8, .4f * e.s, .08f, 0xC8C0B0);
			}
			case 1 -> {
				if (c == null) break;
				// The dash takes at least 4 ticks; the shell, trail and emitter below all use this
				// value.
				int dur = Math.max(4, e.dur);
				Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f),
						0.75f * e.s * scale, color, dur + 2).tex(Tex.ENERGY, 2.5f)
						.scroll(0.20f).pulse(0.20f).fades(0.05f, 0.1f));
				sh.castId = e.cast;
				if (big) {
					// Big dashes add a second, wider blue shell scrolling the other way at half
					// strength.
					Fx.Shell s2 = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, 0.5f),
							0.95f * e.s * scale, 0xA8E4FF, dur + 2).tex(Tex.ENERGY, 1.5f)
							.scroll(-0.15f).strength(0.5f).fades(0.05f, 0.1f));
					s2.castId = e.cast;
				}
				// Trail width is 0.9 × scale, e.g. volttackle 1.215, spark 0.765.
				dashTrail(e, 0.9f * scale, color, 0xFFF6B0, dur);
				// Runs dur + 1 ticks. Even ages add a ground bolt and sparks, odd ages add an
				// afterimage ghost for big dashes, and every age adds crackles and speed lines.
				Extra.Emitter em = Extra.every(dur + 1, 1, a -> {
					Kit.crackleOn(c, big ? 3 : 2, color, 3);
					net.minecraft.class_243 ctr = Kit.center(c, 1f);
					if (a % 2 == 0) {
						net.minecraft.class_243 g = c.method_19538()
								.method_1031(FxEngine.rs() * 0.8 * e.s, .02,
								FxEngine.rs() * 0.8 * e.s);
						Kit.bolt(ctr, g, 0.05f * e.s * scale, color, 3).branches(1);
						Kit.sparks(c.method_19538().method_1031(0, .1, 0), 3,
								.15f, 0xFFF6B0, color, .04f, 8);
					}
					if (big && a % 2 == 1) BodyFx.ghost(c, 6, 0xFFF080);
					Kit.speedLines(c, Kit.forward(c), 2, color);
				});
				em.castId = e.cast;
				Sfx.at("elec_tackle", Kit.center(c, 1f), big ? 1.8f : 1.2f, big ? 1f : 1.15f);
				Sfx.at("whoosh", Kit.center(c, 1f), 1f, 0.9f);
			}
			case 2 -> {
				// Impact scale is squared-ish for big dashes: volttackle 1.35 × 1.35 ≈ 1.82,
				// wildcharge 1.15 × 1.35 ≈ 1.55, spark stays 0.85.
				impactElectric(e, scale * (big ? 1.35f : 1f));
				// On a miss impactElectric has already shown the fizzle; the ring and bolt burst
				// are skipped.
				if (e.miss()) break;
				net.minecraft.class_243 at = e.hitPos();
				Kit.groundRing(e.target != null ? Kit.feet(e.target, 1f) : at,
						0.4f, 2.6f * scale, color, 12);
				Kit.boltBurst(at, (big ? 7 : 4), 1.8f * scale, .07f, color, 6);
				if (big) {
					Shake.at(at, 1.6f, 14);
					Sfx.at("impact_heavy", at, 1.6f, 1f);
					Sfx.at("elec_bolt", at, 1.4f, 1.15f);
					flashIfNear(at, 0xFFF4C0, .2f, 5);
				} else Sfx.at("impact_medium", at, 1.1f, 1f);
				// Big dashes leave 8 ticks of crackles on the caster. This emitter is not tagged
				// with the cast id.
				if (big && c != null) Extra.every(8, 2, a -> Kit.crackleOn(c, 3, color, 3));
			}
			case 3 -> stopDash(e);
		}
	}

	private static void nuzzle(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				// The windup lasts at least 4 ticks and passes a null sound, so nuzzle's own
				// higher-pitched charge sound below plays instead.
				cheeksCharge(e, Math.max(4, e.dur), 0.7f, null);
				if (c != null) Kit.hearts(Kit.center(c, 1f), 3, .3f, .02f);
				if (c != null) Sfx.at("elec_charge_small", Kit.center(c, 1f), .7f, 1.5f);
			}
			case 1 -> {
				dashTrail(e, 0.45f, 0xFFD0E0, 0xFFF6B0, Math.max(3, e.dur));
				if (c != null) Sfx.at("whoosh", Kit.center(c, 1f), .8f, 1.3f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				// A miss ends quietly here, with no fizzle or miss sound.
				if (e.miss()) break;
				Kit.elecImpact(at, .65f, e.flags);
				Kit.hearts(at, 6, .3f, .04f);
				Kit.arcs(at, 6, .4f, .4f, 0xFFE24A, 8);
				Sfx.at("elec_zap", at, 1f, 1.4f);
				Sfx.at("hearts", at, .6f, 1.4f);
			}
			case 3 -> stopDash(e);
		}
	}

	private static void thunderWave(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				cheeksCharge(e, e.dur, 0.7f, null);
				// Three forward-facing rings with lives of 10, 13 and 16 ticks give a staggered
				// pulse.
				for (int i = 0; i < 3; i++) {
					Fx.Ring r = FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .5f),
							0.2f, 1.4f * e.s, 0xFFE24A, 10 + i * 3)
							.tex(Tex.RING, true).normal(Kit.forward(c)));
					r.castId = e.cast;
				}
				Sfx.at("elec_hum", Kit.center(c, 1f), 1f, 1f);
			}
			case 1 -> {
				// The target entity's id is passed so the projectile can reach it, or -1 when
				// there is no target. pr.sub receives the packet flags.
				Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.RINGS,
						e.pos, e.vec, e.target == null ? -1 : e.target.method_5628(),
						false, 0, e.dur + 2, 0xFFE24A, .45f * e.s));
				pr.castId = e.cast;
				pr.sub = e.flags;
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.target != null) {
					// Four horizontal rings sized to the target with lives of 8, 11, 14 and 17
					// ticks.
					for (int i = 0; i < 4; i++) // momentary paralysis: several squash rings
						FxEngine.add(new Fx.Ring(Fx.Anchor.on(e.target, .5f),
								1.6f * Kit.size(e.target), 0.2f, 0xFFE24A, 8 + i * 3)
								.tex(Tex.RING, true)
								.normal(new net.minecraft.class_243(0, 1, 0)));
				}
				Kit.arcs(at, 10, .6f, .5f, 0xFFE24A, 10);
				Sfx.at("elec_crackle", at, 1.2f, 0.9f);
			}
			// Phase 3 draws a small arc burst where the wave ended.
			case 3 -> Kit.arcs(e.pos, 5, .5f, .4f, 0xFFE24A, 8);
		}
	}

	private static void discharge(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				cheeksCharge(e, e.dur, 1.0f, "elec_charge_small");
				if (c == null) break;
				Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, .5f),
						0.6f * e.s, 0xFFE24A, e.dur + 1).tex(Tex.ENERGY, 2f)
						.scroll(0.15f).pulse(0.4f));
				sh.castId = e.cast;
				Kit.gather(Kit.center(c, 1f), 26, 1.6f * e.s, 0xFFE24A, 0.06f * e.s, e.dur);
				BodyFx.pose(c, 5, e.dur, .15f);
			}
			case 1 -> {
				// The radius is field_1352 of vec, with a minimum of 2. Rings and decals centre on
				// the caster's position g, while the dome and bolts start from pos o.
				float radius = (float) Math.max(2.0, e.vec.field_1352);
				net.minecraft.class_243 o = e.pos;
				net.minecraft.class_243 g = c != null ? c.method_19538() : o;
				// central eruption + expanding dome + slower ground spread
				FxEngine.add(new Fx.Shell(Fx.Anchor.at(o), radius * 0.9f,
						0xFFE24A, 12).tex(Tex.ENERGY, 3f).scroll(0.20f)
						.strength(0.6f).fades(0.02f, 0.7f));
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(g.method_1031(0, .06, 0)),
						0.5f, radius * 1.15f, 0xFFE24A, 14));
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(g.method_1031(0, .07, 0)),
						0.3f, radius * 0.8f, 0xFFFFFF, 10).strength(0.7f));
				// Fourteen bolts spread evenly around the circle: bolt i sits at angle i × 2π/14
				// plus a small random jitter, at a random 0.5 to 1.05 fraction of the radius from
				// g.
				for (int i = 0; i < 14; i++) { // random surrounding strikes
					double a = i * Math.PI * 2 / 14 + FxEngine.rs() * 0.2;
					double d = radius * (0.5 + FxEngine.rf() * 0.55);
					net.minecraft.class_243 end = g.method_1031(Math.cos(a) * d,
							0.05 + FxEngine.rf() * 0.8, Math.sin(a) * d);
					// Bolts 0, 3, 6, 9 and 12 are blue and the rest yellow. Bolt lives vary
					// randomly from 9 to 12 ticks.
					Kit.bolt(o, end, 0.09f * e.s, i % 3 == 0 ? 0xA8E4FF : 0xFFE24A,
							9 + FxEngine.R.nextInt(4)).branches(2).reroll(1);
				}
				Kit.flash(o, 4.5f * e.s, 0xFFE24A, 10);
				Kit.decal(g, Tex.BURST_GROUND, true, radius, 0xFFE24A, 18);
				Kit.decal(g, Tex.SCORCH, false, radius * 0.7f, 0xFFFFFF, 140).alpha(.7f);
				Kit.sparks(o, 40, .5f, 0xFFF6B0, 0xFF9A10, .07f, 16);
				Shake.at(o, 1.3f, 12);
				Sfx.at("elec_discharge", o, 2.2f, 1f);
				flashIfNear(o, 0xFFF4C0, .18f, 6);
			}
			case 2 -> impactElectric(e, .9f);
		}
	}

	private static void voltSwitch(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				cheeksCharge(e, e.dur, 0.8f, "elec_charge_small");
				if (c == null) break;
				// The mouth flash lasts dur + 2 ticks, covering the whole windup.
				Fx.Flash f = Kit.flashOn(Kit.mouth(c), 1.4f * e.s, 0xA8E4FF, e.dur + 2);
				f.castId = e.cast;
			}
			case 1 -> {
				Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.ORB,
						e.pos, e.vec, e.target == null ? -1 : e.target.method_5628(),
						false, 0, e.dur + 2, 0x9FD8FF, .35f * e.s));
				pr.castId = e.cast;
				pr.sub = e.flags;
				Sfx.at("elec_orb", e.pos, 1.3f, 1f);
				Kit.flash(e.pos, 1.6f * e.s, 0xA8E4FF, 6);
			}
			case 2 -> {
				impactElectric(e, 1.1f);
				Kit.groundRing(e.hitPos().method_1031(0, -0.5, 0), .3f, 1.8f, 0xA8E4FF, 10);
			}
			// Phase 4 plays the user's exit: a flash, a trail that lives at least 4 ticks, ghosts
			// every other tick, arcs and sounds.
			case 4 -> {
				// recall: flash + trail as the user leaves
				if (c == null) break;
				Kit.flash(Kit.center(c, 1f), 2.4f * e.s, 0xA8E4FF, 8);
				Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, .5f), 10,
						0.6f * e.s, 0xA8E4FF, 0xFFFFFF, Math.max(4, e.dur), 8));
				t.castId = e.cast;
				Extra.every(Math.max(4, e.dur), 2, a -> BodyFx.ghost(c, 7, 0xA0D8FF));
				Kit.arcs(Kit.center(c, 1f), 6, .5f, .5f, 0xA8E4FF, 8);
				Sfx.at("whoosh_fast", Kit.center(c, 1f), 1f, 1.2f);
				Sfx.at("elec_crackle", Kit.center(c, 1f), .8f, 1.3f);
			}
		}
	}

	private static void electroweb(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> cheeksCharge(e, e.dur, 0.8f, "elec_charge_small");
			case 1 -> {
				// The web projectile is always given -1 as its target id.
				Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.WEB,
						e.pos, e.vec, -1, false, 0, e.dur + 2,
						0xFFE24A, .6f * e.s));
				pr.castId = e.cast;
				pr.sub = e.flags;
				Sfx.at("elec_web", e.pos, 1.3f, 1f);
			}
			case 2 -> {
				// With no target the web only sparks at pos.
				if (e.target == null) {
					Kit.arcs(e.pos, 4, .4f, .4f, 0xFFE24A, 8);
					break;
				}
				net.minecraft.class_1297 t = e.target;
				float ts = Kit.size(t);
				// trap visual wrapping the target, then fading web + crackles
				Fx.Ring web = FxEngine.add(new Fx.Ring(Fx.Anchor.on(t, .5f),
						0.9f * ts, 0.75f * ts, 0xFFE24A, 50).tex(Tex.WEB, true)
						.fades(.05f, .3f).normal(new net.minecraft.class_243(.3, 1, .2)).spin(.02f));
				Fx.Ring web2 = FxEngine.add(new Fx.Ring(Fx.Anchor.on(t, .3f),
						0.8f * ts, 0.7f * ts, 0xFFE24A, 50).tex(Tex.WEB, true)
						.fades(.05f, .3f).normal(new net.minecraft.class_243(-.3, 1, -.4)).spin(-.02f));
				// Crackles keep playing on the target for the web's 50 ticks.
				Extra.every(50, 4, a -> Kit.crackleOn(t, 1, 0xFFE24A, 3));
				Kit.elecImpact(Kit.center(t, 1f), .7f, e.flags);
			}
			case 3 -> Kit.arcs(e.pos, 5, .6f, .5f, 0xFFE24A, 8);
			// Phase 8 leaves a web decal just below pos.
			case 8 -> { // web laid on the ground
				net.minecraft.class_243 g = e.pos;
				Kit.decal(g.method_1031(0, -.4, 0), Tex.WEB, true, 2.4f, 0xFFE24A, 50).fades(.05f, .5f);
				Kit.arcs(g, 10, 1.2f, .5f, 0xFFE24A, 10);
				Kit.flash(g, 2.4f, 0xFFE24A, 8);
				Sfx.at("elec_crackle", g, 1.2f, 1f);
			}
		}
	}

	private static void chargeBeam(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				cheeksCharge(e, e.dur, 0.8f, "elec_charge_small");
				if (c == null) break;
				// The mouth glow lives dur + 2 ticks and is tagged for the cast.
				Fx.Flash f = FxEngine.add(new Fx.Flash(Kit.mouth(c), .2f,
						1.6f * e.s, 0xFFE24A, e.dur + 2).tex(Tex.GLOW_HARD));
				f.castId = e.cast;
				Kit.gather(Kit.mouth(c).get(1), 20, 1.2f * e.s, 0xFFE24A, 0.05f, e.dur);
			}
			case 1 -> {
				Fx.Anchor from = c != null ? Kit.mouth(c) : Fx.Anchor.at(e.pos);
				// The beam is registered in BEAMS under its cast id, replacing any earlier beam
				// with the same id, so phases 3 and 4 of this cast can find it.
				Extra.Beam b = FxEngine.add(new Extra.Beam(from, e.vec,
						0xFFE24A, .22f * e.s, e.dur + 2));
				b.castId = e.cast;
				BEAMS.put(e.cast, b);
				Sfx.at("elec_beam", from.get(1), 1.6f, 1f);
				Shake.at(from.get(1), 0.4f, e.dur);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				// Misses draw nothing at the hit point.
				if (e.miss()) break;
				Kit.flash(at, 1.8f, 0xFFE24A, 6);
				Kit.sparks(at, 10, .3f, 0xFFF6B0, 0xFF9A10, .05f, 10);
				Kit.hitExtras(at, 1f, e.flags);
				Sfx.at("elec_zap", at, .8f, 1.2f);
			}
			case 3 -> { // end — drop the beam
				// Ending shortens the remaining life to at most 4 ticks, so the beam fades.
				// Example: age 10, life 40 gives life 14; a beam already below that keeps its
				// life. Removing the entry also stops later phase-4 packets from re-aiming it.
				Extra.Beam b = BEAMS.remove(e.cast);
				if (b != null) b.life = Math.min(b.life, b.age + 4);
				Kit.flash(e.pos, 2f, 0xFFE24A, 8);
			}
			case 4 -> { // tracking: re-aim the beam
				// A dead or already-removed beam is not re-aimed.
				Extra.Beam b = BEAMS.get(e.cast);
				if (b != null && !b.dead) b.to(e.vec);
			}
		}
	}

	private static void thunderPunch(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				// fist mesh beside the body with arcs along it
				Fx.MeshFx fist = new Fx.MeshFx(Fx.Mesh.FIST,
						Kit.center(c, 1f), e.dur + 12);
				// The fist sits offset to the side and forward from the body at 55% height, scaled
				// by s.
				fist.anchor = Fx.Anchor.on(c, .55f).off(0.25 * e.s, 0, 0.55 * e.s, true);
				fist.add = true;
				fist.color = 0xFFE24A;
				fist.scale0 = 0.2f * e.s;
				fist.scale1 = 0.85f * e.s;
				fist.glow = true;
				fist.glowColor = 0xFFE24A;
				fist.yaw = c instanceof net.minecraft.class_1309 L
						? L.field_6283 : c.method_36454();
				fist.castId = e.cast;
				FxEngine.add(fist);
				// Each call reads the fist's current position for arcs and refreshes its yaw, so
				// it turns with the caster for dur + 10 ticks.
				Extra.Emitter em = Extra.every(e.dur + 10, 1, a -> {
					net.minecraft.class_243 p = fist.at(1);
					Kit.arcs(p, 1, .3f * e.s, .45f * e.s, 0xFFE24A, 3);
					fist.yaw = c instanceof net.minecraft.class_1309 LL
							? LL.field_6283 : c.method_36454();
				});
				em.castId = e.cast;
				Sfx.at("elec_charge_small", Kit.center(c, 1f), .9f, 1.3f);
			}
			case 1 -> {
				if (c != null) Sfx.at("whoosh", Kit.center(c, 1f), .9f, 1.2f);
			}
			case 2 -> {
				// The kill runs before the miss check, so the charging fist and its emitter end
				// whether or not the punch hits.
				FxEngine.kill(e.cast, -1); // the charging fist ends at the hit
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) { Sfx.at("ui_miss", at, .8f, 1f); break; }
				// The impact fist grows from 0.9 × s to 1.6 × s over 9 ticks, facing the caster's
				// yaw, or 0 without a caster.
				Fx.MeshFx big = new Fx.MeshFx(Fx.Mesh.FIST, at, 9);
				big.add = true;
				big.color = 0xFFF6B0;
				big.scale0 = 0.9f * e.s;
				big.scale1 = 1.6f * e.s;
				big.glow = true;
				big.glowColor = 0xFFE24A;
				big.yaw = c != null ? c.method_36454() : 0;
				big.in = 0.01f;
				big.out = 0.8f;
				FxEngine.add(big);
				Kit.elecImpact(at, 1.4f, e.flags);
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1f, 3.2f, 0xFFF6B0, 8)
						.tex(Tex.IMPACT).rot(FxEngine.rf() * 6));
				Kit.boltBurst(at, 7, 1.6f, .07f, 0xFFE24A, 6);
				Shake.at(at, 1.2f, 12);
				Sfx.at("elec_punch", at, 1.6f, 1f);
			}
		}
	}

	private static void charge(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				cheeksCharge(e, e.dur, 1.2f, "elec_charge_big");
				net.minecraft.class_243 ctr = Kit.center(c, 1f);
				// Seventy gathering particles pull in from 3.2 × s around the body.
				Kit.gather(ctr, 70, 3.2f * e.s, 0xFFE24A, 0.09f * e.s, e.dur);
				Fx.Ring rg = FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f),
						3.2f * e.s, 0.3f * e.s, 0xFFE24A, e.dur).strength(1f));
				rg.castId = e.cast;
				Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, .5f),
						0.7f * e.s, 0xFFE24A, e.dur + 2).tex(Tex.ENERGY, 2f)
						.scroll(0.10f).pulse(0.40f));
				sh.castId = e.cast;
				// Every call draws a bolt from a random point on a ring of radius 2.2 × s around
				// the caster's feet inward to its centre.
				Extra.Emitter em = Extra.every(e.dur, 2, a -> {
					double ang = FxEngine.rf() * Math.PI * 2;
					net.minecraft.class_243 g = c.method_19538().method_1031(
							Math.cos(ang) * 2.2 * e.s, .02, Math.sin(ang) * 2.2 * e.s);
					Kit.bolt(g, Kit.center(c, 1f), 0.06f * e.s, 0xFFE24A, 3).branches(1);
				});
				em.castId = e.cast;
				BodyFx.pose(c, 5, e.dur, .12f);
			}
			case 1 -> {
				if (c == null) break;
				net.minecraft.class_243 ctr = Kit.center(c, 1f);
				Kit.flash(ctr, 3.6f * e.s, 0xFFE24A, 10);
				Kit.sparks(ctr, 30, .4f, 0xFFF6B0, 0xFF9A10, .06f, 14);
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 2.8f * e.s, 0xFFE24A, 12));
				Sfx.at("elec_zap", ctr, 1.2f, .8f);
				Shake.at(ctr, .6f, 8);
			}
		}
	}

	// ═════════════════════════════════════════════════════════════════
	// NORMAL ROSTER
	// ═════════════════════════════════════════════════════════════════

	private static void growl(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				// Phase 0 only poses the caster, for at least 4 ticks.
				if (c != null) BodyFx.pose(c, 5, Math.max(4, e.dur), .12f);
			}
			case 1 -> {
				if (c == null) break;
				// cone of pressure emanating forward
				net.minecraft.class_243 dir = e.vec.method_1027() < 1e-4
						? Kit.forward(c) : e.vec.method_1029();
				net.minecraft.class_243 o = Kit.mouth(c).get(1);
				// Ring k sits 0.4 + 0.9k ahead, grows from 0.3 + 0.25k to 1 + 0.65k and lives 14 +
				// 2k ticks. k = 4 gives 4.0 ahead, 1.3 to 3.6, 22 ticks.
				for (int i = 0; i < 5; i++) { // stacked wave rings of the sound
					final int k = i;
					Fx.Ring w = new Fx.Ring(Fx.Anchor.at(o.method_1019(dir.method_1021(0.4 + k * 0.9))),
							0.3f + k * 0.25f, 1f + k * 0.65f, 0xFFB0C8, 14 + k * 2)
							.tex(Tex.SOUND_WAVE, true).normal(dir).fades(.1f, .5f);
					// A negative start age delays ring k by 2k ticks, so the rings appear one
					// after another outward from the mouth.
					w.age = -k * 2; // staggered front-to-back
					FxEngine.add(w);
				}
				// Eight breath particles leave the mouth along the cone direction, with a small
				// random spread and drag.
				for (int i = 0; i < 8; i++) // faint breath particles forward
					FxEngine.part(Tex.SPARK, true)
							.at(o)
							.vel(dir.method_1021(0.25 + FxEngine.rf() * 0.2)
									.method_1031(FxEngine.rs() * 0.08, FxEngine.rf() * 0.06, FxEngine.rs() * 0.08))
							.life(14).size(0.14f, 0).col(0xFFFFFF, 0xFFA0C0).drag(0.92f);
				BodyFx.pose(c, 6, 12, .8f);
				Sfx.at("growl", o, 1.3f, 1.25f);
			}
			case 2 -> {
				// On the target, growl and tailWhip show only a glow.
				if (e.target != null)
					Kit.glowDots(Kit.center(e.target, 1f), 5, .4f, 0xFFA0C0, .15f, 14, .02f);
			}
		}
	}

	private static void quickAttack(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> { if (c != null) Kit.dustRing(c.method_19538(), 6, .3f, .06f, 0xD0C8B8); }
			case 1 -> {
				if (c == null) break;
				// The dash lasts at least 3 ticks. dashTrail cannot return null here because c was
				// checked just above.
				int dur = Math.max(3, e.dur);
				dashTrail(e, 0.55f, 0xFFFFFF, 0xFFFFFF, dur).tex(Tex.STREAK); // quick white streak
				Extra.Emitter em = Extra.every(dur, 1, a -> {
					BodyFx.ghost(c, 5, 0xE8F4FF);
					Kit.speedLines(c, Kit.forward(c), 3, 0xFFFFFF);
					// Every tick adds a ghost and speed lines; dust only on even ages.
					if (a % 2 == 0) Kit.dustRing(c.method_19538(), 2, .2f, .04f, 0xD0C8B8);
				});
				em.castId = e.cast;
				Kit.flash(Kit.center(c, 1f), 1.4f * e.s, 0xFFFFFF, 5);
				Sfx.at("whoosh_fast", Kit.center(c, 1f), 1.3f, 1.05f);
			}
			case 2 -> impactPhysical(e, .9f, 0xFFFFFF, "impact_light");
			case 3 -> stopDash(e);
		}
	}

	private static void tailWhip(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				// The tail glints for at least 3 ticks, re-reading the tail anchor on each call.
				Extra.Emitter em = Extra.every(Math.max(3, e.dur), 1, a -> {
					net.minecraft.class_243 t1 = Kit.tail(c).get(1);
					FxEngine.part(Tex.SPARK, true).at(t1
							.method_1031(FxEngine.rs() * .1, FxEngine.rs() * .1, FxEngine.rs() * .1))
							.life(10).size(.12f, 0).col(0xFFFFFF, 0xFFC0E0);
				});
				em.castId = e.cast;
				BodyFx.pose(c, 9, Math.max(4, e.dur), .15f);
			}
			case 1 -> { // tail sweeps out from the tail anchor
				if (c == null) break;
				// Radius is field_1352 of vec with a minimum of 2.
				float radius = (float) Math.max(2, e.vec.field_1352);
				net.minecraft.class_243 t = Kit.tail(c).get(1);
				net.minecraft.class_243 up = new net.minecraft.class_243(0, 1, 0);
				// Two slashes sweep in opposite directions from the tail, the second starting half
				// a turn round (3.14) with a negative sweep.
				FxEngine.add(new Extra.Slash(t, up, 1.2f * e.s, 0, 2.6f, 0xFFD0E8, 10));
				FxEngine.add(new Extra.Slash(t.method_1031(0, .1, 0), up, 1.0f * e.s, 3.14f, -2.6f, 0xFFFFFF, 12));
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(c.method_19538().method_1031(0, .06, 0)),
						.4f, radius, 0xFFB8D8, 14).strength(0.6f));
				Kit.hearts(t, 4, .3f, .03f);
				Kit.glowDots(t, 10, .5f, 0xFFC0E0, .12f, 16, .02f);
				BodyFx.pose(c, 4, 8, 0);
				Sfx.at("tail_whip", t, 1.1f, 1f);
			}
			case 2 -> {
				if (e.target != null) Kit.glowDots(Kit.center(e.target, 1f), 4, .4f, 0xFFC0E0, .12f, 12, .02f);
			}
		}
	}

	private static void swift(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				net.minecraft.class_243 ctr = Kit.center(c, 1f);
				// Five stars spaced 72° apart around the body follow the caster while they grow
				// over at least 6 ticks.
				for (int i = 0; i < 5; i++) {
					double ang = i * Math.PI * 2 / 5;
					FxEngine.part(Tex.STAR, true).at(ctr
							.method_1031(Math.cos(ang) * .7 * e.s, .4 * e.s, Math.sin(ang) * .7 * e.s))
							.life(Math.max(6, e.dur)).size(.05f, .35f * e.s)
							.col(0xFFFFFF, 0xFFE070).spin(0, .3f).follow(c);
				}
				Kit.glowDots(ctr, 14, .8f, 0xFFE070, .12f, e.dur + 4, .02f);
				Sfx.at("stars", ctr, 1.2f, 1f);
			}
			case 1 -> {
				// Unlike thunderWave and voltSwitch, the star projectile is built with true and
				// 0.22 in place of false and 0.
				Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.STAR,
						e.pos, e.vec, e.target == null ? -1 : e.target.method_5628(),
						true, 0.22f, e.dur + 2, 0xFFD84A, .42f * e.s));
				pr.castId = e.cast;
				pr.sub = e.flags;
				Kit.flash(e.pos, .9f, 0xFFE070, 5);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) break;
				// Seven spinning stars burst out in random directions.
				for (int i = 0; i < 7; i++) { // star burst
					net.minecraft.class_243 d = Kit.rndDir().method_1021(0.18);
					FxEngine.part(Tex.STAR, true).at(at).vel(d).life(12)
							.size(.25f, 0).col(0xFFFFFF, 0xFFD84A).spin(FxEngine.rf() * 6, FxEngine.rs() * .4f).drag(.9f);
				}
				Kit.flash(at, 1.6f, 0xFFE070, 6);
				Kit.hitExtras(at, 0.8f, e.flags);
				Sfx.at("star_hit", at, 1f, .9f + FxEngine.rf() * .3f);
			}
			// Phase 3 sprinkles four stars where the projectile ended.
			case 3 -> { for (int i = 0; i < 4; i++) FxEngine.part(Tex.STAR, true).at(e.pos)
					.vel(Kit.rndDir().method_1021(.08)).life(10).size(.2f, 0).col(0xFFFFFF, 0xFFD84A); }
		}
	}

	private static void bodySlam(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				BodyFx.pose(c, 5, Math.max(4, e.dur), .3f);
				Kit.dustRing(c.method_19538(), 8, .3f, .06f, 0xD0C8B8);
			}
			case 1 -> {
				if (c == null) break;
				// The leap trail is added directly, not through dashTrail, so it uses pose channel
				// 1 rather than 2 and is stopped by phase 8 below.
				int dur = Math.max(6, e.dur);
				Fx.Trail t = FxEngine.add(new Fx.Trail(Fx.Anchor.on(c, .5f), 12,
						0.7f * e.s, 0xFFF0E0, 0xFFFFFF, dur, 8));
				t.castId = e.cast;
				BodyFx.pose(c, 1, dur, 0);
				Sfx.at("jump", Kit.center(c, 1f), 1f, .9f);
				Sfx.at("whoosh", Kit.center(c, 1f), 1f, .8f);
			}
			case 2 -> impactPhysical(e, 1.1f, 0xFFF0D0, "impact_medium");
			case 8 -> {
				// Radius is field_1352 of vec with a minimum of 1.5. The shock ring spreads to 2.2
				// × radius, e.g. 3.3 at the minimum.
				float radius = (float) Math.max(1.5, e.vec.field_1352);
				net.minecraft.class_243 g = e.pos;
				for (Fx f : FxEngine.ofCast(e.cast))
					if (f instanceof Fx.Trail tr) tr.stop();
				Kit.groundRing(g, .4f, radius * 1.6f, 0xFFF0D8, 14);
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(g.method_1031(0, .07, 0)),
						.3f, radius * 2.2f, 0xC8B8A0, 20).tex(Tex.SHOCK_RING, true).strength(.5f));
				Kit.decal(g, Tex.CRACK, false, radius * 1.2f, 0xFFFFFF, 160).alpha(.9f);
				Kit.dustRing(g, 22, radius * .6f, .22f, 0xC8BCA8);
				Kit.debris(g, 9, .38f, 18);
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(g.method_1031(0, .4, 0)),
						1f, 3.6f, 0xFFFFFF, 7).tex(Tex.IMPACT).rot(FxEngine.rf() * 6));
				Shake.at(g, 1.8f, 14);
				Sfx.at("land_heavy", g, 1.8f, 1f);
			}
		}
	}

	private static void doubleTeam(E e) {
		net.minecraft.class_1297 c = e.caster;
		// With no caster both phases do nothing.
		if (c == null) return;
		switch (e.phase) {
			case 0 -> {
				Kit.glowDots(Kit.center(c, 1f), 12, .7f, 0xD8F0FF, .15f, Math.max(6, e.dur + 4), .02f);
				BodyFx.pose(c, 6, Math.max(4, e.dur), .6f);
			}
			case 1 -> { // multiply the body with orbiting ghosts
				// Six ghosts orbit the caster for 70 ticks at 60° spacing, alternating pale blue
				// and white.
				int n = 6;
				for (int i = 0; i < n; i++)
					BodyFx.orbitGhost(c, 70, (i % 2 == 0) ? 0xD8F0FF : 0xFFFFFF,
							1.1f * e.s, (float) (i * Math.PI * 2 / n), .16f);
				// Tangential speed lines appear at random points on a 1.1 × s circle for 60 ticks.
				Extra.every(60, 3, a -> {
					net.minecraft.class_243 ctr = Kit.center(c, 1f);
					double ang = FxEngine.rf() * Math.PI * 2;
					FxEngine.part(Tex.SPEEDLINE, true)
							.at(ctr.method_1031(Math.cos(ang) * 1.1 * e.s, FxEngine.rs() * .3, Math.sin(ang) * 1.1 * e.s))
							.vel(-Math.sin(ang) * .2, 0, Math.cos(ang) * .2)
							.life(6).size(.06f, 0).col(0xFFFFFF, 0xA0D8FF).streak(3);
				});
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.6f * e.s, 0xD8F0FF, 14));
				Sfx.at("double_team", Kit.center(c, 1f), 1.2f, 1f);
			}
		}
	}

	private static void endure(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		switch (e.phase) {
			case 1 -> {
				// Only phase 1 is drawn. The flame aura lasts at least 20 ticks; the shell shares
				// that duration.
				int dur = Math.max(20, e.dur);
				Extra.every(dur, 1, a -> {
					net.minecraft.class_243 b = c.method_30950(1f);
					for (int i = 0; i < 2; i++) {
						double ang = FxEngine.rf() * Math.PI * 2;
						double r = (.25 + FxEngine.rf() * .35) * e.s;
						FxEngine.part(Tex.FLAME, true)
								.at(b.method_1031(Math.cos(ang) * r, FxEngine.rf() * .3, Math.sin(ang) * r))
								.vel(0, .06 + FxEngine.rf() * .05, 0)
								.life(12 + FxEngine.R.nextInt(6)).size(.25f * e.s, .05f)
								.col(0xFFE0A0, 0xFF2010).flip(2, FxEngine.R.nextInt(4), false)
								.alpha(.9f, 0);
					}
				});
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), 1.6f * e.s,
						0.4f * e.s, 0xFF4020, 14));
				FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, .5f), 0.7f * e.s,
						0xFF5020, dur).tex(Tex.ENERGY, 1.5f).scroll(-.06f)
						.strength(.35f).pulse(.5f));
				Kit.flash(Kit.center(c, 1f), 2.2f * e.s, 0xFF6030, 8);
				BodyFx.pose(c, 5, 10, .2f);
				Sfx.at("endure", Kit.center(c, 1f), 1.3f, 1f);
			}
		}
	}

	private static void facade(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				// The anger mark is anchored at head height, offset to one side.
				Fx.Anchor hd = Fx.Anchor.on(c, 1f).off(0.15 * e.s, 0.1, 0, true);
				Fx.Flash f = FxEngine.add(new Fx.Flash(hd, .2f, .5f * e.s, 0xFF3020,
						Math.max(6, e.dur + 4)).tex(Tex.IMPACT));
				f.castId = e.cast;
				Kit.sparks(Kit.center(c, 1f), 10, .2f, 0xFFB080, 0xFF3010, .05f, 10);
				BodyFx.pose(c, 6, Math.max(4, e.dur), 1f);
				Sfx.at("growl", Kit.center(c, 1f), .8f, .8f);
			}
			case 1 -> {
				dashTrail(e, 0.65f, 0xFF5030, 0xFFC090, Math.max(3, e.dur));
				if (c != null) Sfx.at("whoosh", Kit.center(c, 1f), 1f, 1f);
			}
			case 2 -> impactPhysical(e, 1.15f, 0xFF6040, "impact_medium");
			case 3 -> stopDash(e);
		}
	}

	private static void fakeOut(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 1 -> {
				if (c != null) Sfx.at("whoosh_fast", Kit.center(c, 1f), .8f, 1.3f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				// The clap sound plays before the miss check, so it is heard on misses too.
				Sfx.at("clap", at, 1.4f, 1f);
				if (e.miss()) break;
				// clap waves from both sides + flash
				net.minecraft.class_243 f = c != null ? Kit.forward(c) : new net.minecraft.class_243(0, 0, 1);
				// The side vector swaps and negates the forward vector's field_1350 and field_1352
				// components, giving a direction at right angles to forward.
				net.minecraft.class_243 side = new net.minecraft.class_243(-f.field_1350, 0, f.field_1352);
				// Two sound-wave rings sit 0.5 to either side of the hit point, for k = -1 and k =
				// 1.
				for (int k = -1; k <= 1; k += 2)
					FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1019(side.method_1021(.5 * k))),
							.9f, .2f, 0xFFFFFF, 6).tex(Tex.SOUND_WAVE, true).normal(side));
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), .6f, 2.6f, 0xFFFFFF, 7).tex(Tex.IMPACT).rot(FxEngine.rf() * 6));
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), .2f, 2.2f, 0xFFFFFF, 9).tex(Tex.RING, true).normal(f));
				Kit.sparks(at, 12, .3f, 0xFFFFFF, 0xFFE0A0, .05f, 10);
				if (e.target != null) {
					Kit.stunStars(e.target, 18); // dazed
					BodyFx.pose(e.target, 6, 12, 1.4f);
				}
				Kit.hitExtras(at, 1f, e.flags);
				Shake.at(at, .7f, 6);
			}
		}
	}

	private static void skullBash(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> { // lowered-head charge
				if (c == null) break;
				BodyFx.pose(c, 5, e.dur, .22f);
				// The head anchor is at 75% of body height, 0.35 × s forward; the flash, shell and
				// gather all attach to it.
				Fx.Anchor head = Fx.Anchor.on(c, .75f).off(0, 0, 0.35 * e.s, true);
				Fx.Flash f = FxEngine.add(new Fx.Flash(head, .4f, 1.6f * e.s, 0xCFE8FF,
						e.dur + 2).tex(Tex.GLOW_HARD));
				f.castId = e.cast;
				Fx.Shell sh = FxEngine.add(new Fx.Shell(head, 0.45f * e.s, 0xCFE8FF,
						e.dur + 2).tex(Tex.HEX, 2f).strength(.6f).pulse(.3f));
				sh.castId = e.cast;
				Extra.Emitter em = Extra.every(e.dur, 2, a -> {
					Kit.gather(head.get(1), 3, 1.6f * e.s, 0xCFE8FF, .05f, 8);
					Kit.dustRing(c.method_19538(), 2, .4f, .05f, 0xC8C0B0);
				});
				em.castId = e.cast;
				Sfx.at("skull_charge", Kit.center(c, 1f), 1.3f, 1f);
			}
			case 1 -> { // lowered tackle
				if (c == null) break;
				int dur = Math.max(4, e.dur);
				dashTrail(e, 0.95f, 0xCFE8FF, 0xFFFFFF, dur);
				// Pose channel 2 is set again right after dashTrail, with 34 instead of
				// dashTrail's 22.
				BodyFx.pose(c, 2, dur + 2, 34f);
				// Every call adds a forward ring just ahead of the caster and speed lines,
				// re-reading the forward direction each time.
				Extra.Emitter em = Extra.every(dur, 2, a -> {
					net.minecraft.class_243 f1 = Kit.forward(c);
					FxEngine.add(new Fx.Ring(Fx.Anchor.at(Kit.center(c, 1f).method_1019(f1.method_1021(.6 * e.s))),
							.3f, 1.3f * e.s, 0xE8F4FF, 7).tex(Tex.RING, true).normal(f1).strength(.8f));
					Kit.speedLines(c, f1, 3, 0xCFE8FF);
				});
				em.castId = e.cast;
				Sfx.at("whoosh", Kit.center(c, 1f), 1.4f, .8f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) break;
				Kit.physImpact(at, 1.7f, 0xCFE8FF, e.flags);
				Kit.groundRing(e.target != null ? Kit.feet(e.target, 1f) : at, .4f, 3.2f, 0xFFFFFF, 14);
				Kit.debris(e.target != null ? Kit.feet(e.target, 1f) : at, 5, .3f, 10);
				Shake.at(at, 1.9f, 14);
				Sfx.at("skull_bash", at, 1.8f, 1f);
			}
			case 3 -> stopDash(e);
		}
	}

	// ═════════════════════════════════════════════════════════════════
	// SHIELDS & STATUS
	// ═════════════════════════════════════════════════════════════════

	private static void protect(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 1 -> { // shield active for the duration
				if (c == null) break;
				// The shield lasts at least 10 ticks and is tagged for the cast.
				int dur = Math.max(10, e.dur);
				Fx.Shell sh = FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, .5f),
						0.95f * e.s, 0x5CFFB0, dur).tex(Tex.HEX, 3f)
						.scroll(0.01f).pulse(0.15f).fades(.08f, .2f));
				sh.castId = e.cast;
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.4f * e.s, 0x5CFFB0, 12));
				Kit.flash(Kit.center(c, 1f), 2.8f * e.s, 0x9CFFD0, 8);
				Sfx.at("shield", Kit.center(c, 1f), 1.2f, 1f);
			}
			// Phase 7 draws the blocked hit at pos and, when a target is present, briefly whitens
			// a hex shell sized to that entity.
			case 7 -> { // incoming hit blocked
				net.minecraft.class_243 at = e.pos;
				net.minecraft.class_1297 t = e.target;
				if (t != null) { // brief white hex flash on the shield
					FxEngine.add(new Fx.Shell(Fx.Anchor.on(t, .5f),
							1f * Kit.size(t), 0xFFFFFF, 8)
							.tex(Tex.HEX, 3f).strength(1.2f).fades(.01f, .8f));
				}
				Kit.flash(at, 2.2f, 0x9CFFD0, 7);
				Kit.sparks(at, 10, .25f, 0xFFFFFF, 0x5CFFB0, .05f, 10);
				Sfx.at("shield_block", at, 1.2f, 1f);
			}
		}
	}

	private static void substitute(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				// smoke where the body stood
				Kit.smoke(Kit.center(c, 1f), 6, .4f, .5f, 0xFFFFFF, .5f, .02f, Math.max(8, e.dur + 6));
			}
			case 1 -> { // doll appears
				if (c == null) break;
				// A newer doll for the same entity id replaces the old one, which is marked dead,
				// so each entity has at most one tracked doll.
				Fx.MeshFx old = DOLLS.remove(c.method_5628());
				if (old != null) old.dead = true;
				poof(Kit.center(c, 1f).method_1019(Kit.forward(c).method_1021(0.7 * e.s)), 1f);
				// The doll lives at least 40 ticks and sits 0.75 × s in front of the caster's
				// feet.
				Fx.MeshFx doll = new Fx.MeshFx(Fx.Mesh.DOLL, c.method_19538(),
						Math.max(40, e.dur));
				doll.anchor = Fx.Anchor.on(c, 0).off(0, 0, 0.75 * e.s, true);
				doll.tex = Tex.SUBSTITUTE;
				doll.color = 0xFFFFFF;
				doll.scale0 = 0.1f;
				doll.scale1 = 0.75f * e.s;
				doll.in = .005f;
				doll.out = 0.010f;
				FxEngine.add(doll);
				// The map entry is what subBreak later uses to find and pop this doll.
				DOLLS.put(c.method_5628(), doll);
				// living doll: faces with the user, wobbles, shows eyes
				Extra.every(Math.max(40, e.dur), 1, a -> {
					doll.yaw = c instanceof net.minecraft.class_1309 L ? L.field_6283 : c.method_36454();
					doll.roll = (float) Math.sin(a * .15) * 4f;
					if (doll.dead) return;
					if (a % 3 == 0) {
						// two dark eye dots on the doll's head
						net.minecraft.class_243 head = doll.at(1).method_1031(0, .62 * e.s, 0);
						net.minecraft.class_243 f = Kit.forward(c);
						net.minecraft.class_243 side = new net.minecraft.class_243(-f.field_1350, 0, f.field_1352);
						for (int k = -1; k <= 1; k += 2)
							FxEngine.part(Tex.GLOW_HARD, false)
									.at(head.method_1019(f.method_1021(.2 * e.s))
											.method_1019(side.method_1021(.09 * e.s * k)))
									.life(3).size(.035f * e.s, .035f * e.s).col(0x101010).alpha(1, 1).fadeIn(0);
					}
				});
				Sfx.at("substitute", Kit.center(c, 1f), 1.1f, 1f);
			}
		}
	}

	/** Pops the caster's substitute doll into falling pieces. */
	private static void subBreak(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		// The doll is removed from the map and marked dead. Without a tracked doll the burst
		// happens at the caster's centre.
		Fx.MeshFx doll = DOLLS.remove(c.method_5628());
		net.minecraft.class_243 at = doll != null ? doll.at(1).method_1031(0, .4, 0) : Kit.center(c, 1f);
		if (doll != null) doll.dead = true;
		poof(at, 1.3f);
		// debris shards
		for (int i = 0; i < 6; i++) {
			Fx.MeshFx sh = new Fx.MeshFx(Fx.Mesh.CUBE, at, 26);
			sh.vel = Kit.rndDir().method_1021(.18).method_1031(0, .15, 0);
			sh.grav = 0.035f;
			sh.tex = Tex.SUBSTITUTE;
			sh.scale0 = sh.scale1 = 0.12f;
			sh.dyaw = FxEngine.rs() * 20f;
			sh.dpitch = FxEngine.rs() * 20f;
			sh.floorY = c.method_23318();
			FxEngine.add(sh);
		}
		Sfx.at("sub_break", at, 1.2f, 1f);
	}

	/** Floating wall panels around the caster. */
	private static void screen(E e, net.minecraft.class_2960 tex, int color,
							   String sound, float pitch) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		switch (e.phase) {
			// The windup shows glow dots for at least 6 ticks.
			case 0 -> Kit.glowDots(Kit.center(c, 1f), 10, .8f, color, .14f, Math.max(6, e.dur + 4), .03f);
			case 1 -> {
				// Six panels are built around the caster and last at least 20 ticks.
				FxEngine.add(new Extra.Panels(Fx.Anchor.on(c, 0), tex, color,
						0.95f * e.s, 1.4f * e.s, 6, Math.max(20, e.dur)));
				Kit.flash(Kit.center(c, 1f), 2.6f * e.s, color, 8);
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.5f * e.s, color, 12));
				Sfx.at(sound, Kit.center(c, 1f), 1.2f, pitch);
			}
		}
	}

	private static void agility(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		switch (e.phase) {
			case 1 -> { // one orbit
				// A fixed 24-tick orbit, whatever dur the packet carries.
				int dur = 24;
				Extra.every(dur, 1, a -> {
					net.minecraft.class_243 ctr = Kit.center(c, 1f);
					// The angle advances 0.7 rad per tick while the height climbs from -0.5 × s at
					// age 0 to about +0.46 × s at age 23.
					double ang = a * .7, r = 0.8 * e.s;
					net.minecraft.class_243 p = ctr.method_1031(Math.cos(ang) * r,
							(a / 24.0 - .5) * e.s, Math.sin(ang) * r);
					FxEngine.part(Tex.STREAK, true).at(p)
							.vel(-Math.sin(ang) * .25, .02, Math.cos(ang) * .25)
							.life(8).size(.12f * e.s, 0).col(0xFFFFFF, 0x6CB8FF).streak(2.5f);
					if (a % 4 == 0) BodyFx.ghost(c, 8, 0xA0D0FF);
				});
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.8f * e.s, 0x6CB8FF, 14));
				Kit.speedLines(c, Kit.forward(c), 10, 0x6CB8FF);
				Sfx.at("agility", Kit.center(c, 1f), 1.2f, 1f);
			}
		}
	}

	private static void charm(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				Kit.hearts(Kit.center(c, 1f), 6, .5f, .03f);
				// The heart glow lasts dur + 2 ticks and is tagged for the cast.
				Fx.Flash f = Kit.flashOn(Fx.Anchor.on(c, .6f), 1.6f * e.s, 0xFF8AC0, e.dur + 2);
				f.castId = e.cast;
				BodyFx.pose(c, 9, Math.max(4, e.dur), .12f);
				Sfx.at("hearts", Kit.center(c, 1f), 1f, 1f);
			}
			case 1 -> {
				// The heart projectile uses the same true flag as swift, with 0.15 in place of
				// 0.22.
				Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.HEART,
						e.pos, e.vec, e.target == null ? -1 : e.target.method_5628(),
						true, 0.15f, e.dur + 2, 0xFF6FAE, .55f * e.s));
				pr.castId = e.cast;
				pr.sub = e.flags;
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				Kit.hearts(at, 14, .5f, .05f); // several hearts at once
				Kit.flash(at, 2.4f, 0xFF8AC0, 8);
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), .2f, 1.6f, 0xFF8AC0, 10).tex(Tex.RING, true));
				Sfx.at("hearts", at, 1f, 1.25f);
			}
			case 3 -> Kit.hearts(e.pos, 5, .3f, .03f);
		}
	}

	// ═════════════════════════════════════════════════════════════════
	// OTHER TYPES
	// ═════════════════════════════════════════════════════════════════

	private static void playRough(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 1 -> {
				if (c == null) break;
				// Here dur counts as a strike index. Only the phase 1 packets with dur > 0 get a
				// dash trail.
				if (e.dur > 0) dashTrail(e, 0.5f, 0xFFB8D8, 0xFFFFFF, e.dur);
				Sfx.at("whoosh", Kit.center(c, 1f), 1f, 1.2f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) { Sfx.at("ui_miss", at, .8f, 1f); break; }
				// Only strike 0 spawns the 16-tick brawl cloud; later strikes add just the flash
				// and sparks.
				if (e.dur == 0) { // first strike: brawl cloud
					Sfx.at("brawl", at, 1.4f, 1f);
					Extra.every(16, 1, a -> {
						net.minecraft.class_243 p = at.method_1031(FxEngine.rs() * .5, FxEngine.rs() * .3, FxEngine.rs() * .5);
						FxEngine.part(Tex.BRAWL, false).at(p).life(6 + FxEngine.R.nextInt(4))
								.size(.6f, .9f).col(0xFFFFFF).alpha(.95f, .6f)
								.spin(FxEngine.rf() * 6, FxEngine.rs() * .3f).fadeIn(0);
						if (a % 3 == 0) // stars + hearts fly out
							FxEngine.part(FxEngine.rf() < .5 ? Tex.STAR_SOLID : Tex.HEART_SOLID, false)
									.at(p).vel(Kit.rndDir().method_1021(.15)).life(10).size(.14f, .1f)
									.col(0xFFFFFF).spin(FxEngine.rf() * 6, FxEngine.rs() * .4f).grav(.01f);
					});
				}
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(at.method_1031(FxEngine.rs() * .3,
						FxEngine.rs() * .3, FxEngine.rs() * .3)), .4f, 1.4f, 0xFFFFFF, 6)
						.tex(Tex.IMPACT).rot(FxEngine.rf() * 6));
				Kit.sparks(at, 6, .25f, 0xFFFFFF, 0xFF9AC8, .05f, 8);
				Kit.hitExtras(at, 1f, e.flags);
				if (e.target != null) BodyFx.pose(e.target, 6, 6, 1.2f);
				// Pitch rises with the strike index, e.g. strike 0 gives 1.1 and strike 3 gives
				// 1.4.
				Sfx.at("impact_light", at, 1f, 1.1f + e.dur * .1f);
				Shake.at(at, .4f, 5);
			}
			case 3 -> stopDash(e);
		}
	}

	private static void brickBreak(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				BodyFx.pose(c, 9, Math.max(4, e.dur + 4), .35f);
				// The hand anchor sits high on the body, offset sideways and forward; the glow
				// lasts dur + 4 ticks.
				Fx.Anchor hand = Fx.Anchor.on(c, .9f).off(0.25 * e.s, 0.1, 0.2 * e.s, true);
				Fx.Flash f = FxEngine.add(new Fx.Flash(hand, .3f, 1f * e.s, 0xFFB060,
						e.dur + 4).tex(Tex.GLOW_HARD));
				f.castId = e.cast;
				Sfx.at("whoosh", Kit.center(c, 1f), .7f, 1.4f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				net.minecraft.class_243 f = c != null ? Kit.forward(c) : new net.minecraft.class_243(0, 0, 1);
				net.minecraft.class_243 side = new net.minecraft.class_243(-f.field_1350, 0, f.field_1352);
				// chop arc
				FxEngine.add(new Extra.Slash(at.method_1031(0, .3, 0),
						side, 1.4f, 1.2f, -2.2f, 0xFFB060, 9));
				// The chop slash above is drawn before the miss check, so it shows on misses too.
				if (e.miss()) { Sfx.at("ui_miss", at, .8f, 1f); break; }
				Kit.physImpact(at, 1.2f, 0xFFB060, e.flags);
				Kit.decal(e.target != null ? Kit.feet(e.target, 1f) : at,
						Tex.CRACK, false, 1.2f, 0xFFFFFF, 120).alpha(.8f);
				Shake.at(at, 1f, 10);
				Sfx.at("impact_chop", at, 1.4f, 1f);
			}
			// Phase 4 throws 14 glass cubes at the target, randomly tinted with the lightscreen or
			// reflect colours.
			case 4 -> { // glass panels shatter
				net.minecraft.class_243 at = e.target != null ? Kit.center(e.target, 1f) : e.pos;
				for (int i = 0; i < 14; i++) {
					Fx.MeshFx g = new Fx.MeshFx(Fx.Mesh.CUBE, at.method_1019(Kit.rndDir().method_1021(.5)), 24);
					g.vel = Kit.rndDir().method_1021(.2).method_1031(0, .12, 0);
					g.grav = .03f;
					g.add = true;
					g.tex = Tex.GLASS;
					g.color = FxEngine.rf() < .5 ? 0xFFE27A : 0xA6C8FF;
					g.scale0 = g.scale1 = 0.12f;
					g.dyaw = FxEngine.rs() * 30f;
					g.dpitch = FxEngine.rs() * 30f;
					FxEngine.add(g);
				}
				Kit.flash(at, 2.4f, 0xFFFFFF, 6);
				Sfx.at("shield_block", at, 1.3f, .6f);
			}
		}
	}

	private static void dig(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				if (c == null) break;
				int dur = Math.max(4, e.dur);
				// Channel 3 is posed with 1.1 × the caster's method_17682 value; dig's phase 8 and
				// the cancel path in dispatch stop it.
				BodyFx.pose(c, 3, dur + 3, c.method_17682() * 1.1f);
				BodyFx.pose(c, 6, dur, 1f);
				// Debris count is 1 on every third tick and 0 otherwise.
				Extra.Emitter em = Extra.every(dur, 1, a -> Kit.debris(c.method_19538(), a % 3 == 0 ? 1 : 0, .22f, 3));
				em.castId = e.cast;
				Kit.dustRing(c.method_19538(), 12, .4f, .12f, 0xB8A080);
				Sfx.at("dig", c.method_19538(), 1.3f, 1f);
			}
			case 1 -> { // burrowed — tunneling trail
				if (c == null) break;
				int dur = Math.max(6, e.dur);
				// While burrowed, channel 7 holds for dur + 10 ticks, where dur is at least 6.
				BodyFx.pose(c, 7, dur + 10, 0f);
				// Each tick throws dirt. Every third tick adds a crack decal, every second tick
				// smoke, and every sixth tick a quiet dig sound.
				Extra.Emitter em = Extra.every(dur + 10, 1, a -> {
					net.minecraft.class_243 p = c.method_30950(1f);
					FxEngine.part(Tex.DIRT, false).at(p.method_1031(FxEngine.rs() * .3, .1, FxEngine.rs() * .3))
							.vel(FxEngine.rs() * .05, .12 + FxEngine.rf() * .1, FxEngine.rs() * .05)
							.life(14).size(.16f, .1f).col(0xFFFFFF).flip(2, FxEngine.R.nextInt(4), false)
							.grav(.03f).floor(p.field_1351);
					if (a % 3 == 0) Kit.decal(p, Tex.CRACK, false, .5f, 0xFFFFFF, 60).alpha(.55f);
					if (a % 2 == 0) Kit.smoke(p, 1, .2f, .4f, 0xB8A888, .4f, .02f, 14);
					if (a % 6 == 0) Sfx.at("dig", p, .5f, 1.3f);
				});
				em.castId = e.cast;
			}
			case 2 -> impactPhysical(e, 1.0f, 0xD8B880, "impact_medium");
			case 8 -> {
				// Emerging kills everything tagged with the cast, stops the burrow poses on
				// channels 7 and 3, then plays a short channel-1 pose.
				FxEngine.kill(e.cast, -1);
				if (c != null) {
					BodyFx.stop(c, 7);
					BodyFx.stop(c, 3);
					BodyFx.pose(c, 1, 10, 0);
				}
				net.minecraft.class_243 g = e.pos;
				// Radius is field_1352 of vec with a minimum of 1.5.
				float radius = (float) Math.max(1.5, e.vec.field_1352);
				Kit.debris(g, 12, .45f, 30);
				Kit.dustRing(g, 20, radius * .5f, .2f, 0xB8A080);
				Kit.smoke(g, 10, radius * .4f, 1f, 0xB0A080, .6f, .06f, 30);
				Kit.decal(g, Tex.CRACK, false, radius * 1.1f, 0xFFFFFF, 160).alpha(.9f);
				Kit.groundRing(g, .3f, radius * 1.6f, 0xD8C090, 14).strength(.7f);
				FxEngine.add(new Fx.Flash(Fx.Anchor.at(g.method_1031(0, .5, 0)),
						1f, 3f, 0xFFE0A0, 7).tex(Tex.IMPACT).rot(FxEngine.rf() * 6));
				Shake.at(g, 1.5f, 14);
				Sfx.at("dig_erupt", g, 1.7f, 1f);
			}
		}
	}

	private static void surf(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> { // water ring + swirling droplets
				if (c == null) break;
				int dur = Math.max(6, e.dur);
				Extra.Emitter em = Extra.every(dur, 1, a -> {
					net.minecraft.class_243 ctr = c.method_30950(1f);
					for (int i = 0; i < 3; i++) {
						// Three droplets sit 2.1 rad apart on a 0.9 × s circle, rotating 0.5 rad
						// and rising 0.06 per tick.
						double ang = a * .5 + i * 2.1;
						double r = .9 * e.s;
						FxEngine.part(Tex.DROPLET, false)
								.at(ctr.method_1031(Math.cos(ang) * r, a * .06, Math.sin(ang) * r))
								.vel(-Math.sin(ang) * .08, .05, Math.cos(ang) * .08)
								.life(12).size(.08f, .05f).col(0xFFFFFF).grav(.01f);
					}
				});
				em.castId = e.cast;
				FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.8f * e.s,
						0x6FB8FF, dur).tex(Tex.SHOCK_RING, true));
				Sfx.at("splash", Kit.center(c, 1f), 1f, .9f);
			}
			case 1 -> { // large wave moving forward
				// The wave's half-width comes from flags / 10, with a minimum of 1.5. Example:
				// flags 40 gives 4.0; flags 12 gives 1.2, which becomes 1.5.
				float half = Math.max(1.5f, e.flags / 10f);
				int dur = Math.max(10, e.dur);
				float speed = 0.5f;
				Extra.Wave w = FxEngine.add(new Extra.Wave(e.pos, e.vec,
						speed, half, dur, c));
				w.castId = e.cast;
				if (c != null) BodyFx.pose(c, 9, dur, 1.4f);
				Sfx.at("surf", e.pos, 2.4f, 1f);
				Shake.at(e.pos, .8f, dur);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) break;
				for (int i = 0; i < 16; i++) // outward water splash
					FxEngine.part(Tex.DROPLET, false).at(at)
							.vel(Kit.rndDir().method_1021(.2).method_1031(0, .18, 0))
							.life(18).size(.1f, .06f).col(0xFFFFFF).grav(.03f);
				Kit.smoke(at, 5, .3f, .7f, 0xD8F0FF, .6f, .03f, 16);
				FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), .2f, 1.6f, 0x9FD8FF, 10).tex(Tex.RING, true));
				Kit.hitExtras(at, 1f, e.flags);
				Sfx.at("splash", at, 1.2f, 1f);
			}
			case 3 -> {
				// wave dissipates
				net.minecraft.class_243 at = e.pos;
				for (int i = 0; i < 40; i++)
					FxEngine.part(Tex.DROPLET, false).at(at.method_1031(FxEngine.rs() * 2f, .5 + FxEngine.rf(), FxEngine.rs() * 2f))
							.vel(Kit.rndDir().method_1021(.2).method_1031(0, .2, 0)).life(20).size(.1f, .06f).col(0xFFFFFF).grav(.03f);
				Kit.smoke(at, 14, 1.8f, 1.2f, 0xE0F4FF, .6f, .04f, 26);
				Kit.decal(at, Tex.FOAM, false, 2.5f, 0xFFFFFF, 50).alpha(.7f);
				Sfx.at("splash", at, 1.6f, .8f);
				// Stops the channel-9 pose started in phase 1.
				if (c != null) BodyFx.stop(c, 9);
			}
		}
	}

	private static void ironTail(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> { // tail steels (sparks along it)
				if (c == null) break;
				Fx.Anchor tail = Kit.tail(c);
				Fx.Flash f = FxEngine.add(new Fx.Flash(tail, .3f, 1.4f * e.s, 0xE8F0FF,
						e.dur + 4).tex(Tex.SPARK));
				f.castId = e.cast;
				Kit.sparks(tail.get(1), 6, .12f, 0xFFFFFF, 0xB0C0D8, .04f, 8);
				Sfx.at("slash", tail.get(1), .7f, 1.6f);
			}
			case 1 -> {
				if (c == null) break;
				int dur = Math.max(6, e.dur);
				// The trail is anchored on the tail rather than the body, and is stopped by phase
				// 8 below.
				Fx.Trail t = FxEngine.add(new Fx.Trail(Kit.tail(c), 16,
						0.55f * e.s, 0xC8D8F0, 0xFFFFFF, dur, 8));
				t.castId = e.cast;
				BodyFx.pose(c, 1, dur, 0);
				Extra.Emitter em = Extra.every(dur, 1, a -> {
					FxEngine.part(Tex.SPARK, true).at(Kit.tail(c).get(1)).life(6)
							.size(.25f * e.s, 0).col(0xFFFFFF, 0xA8B8D0);
				});
				em.castId = e.cast;
				Sfx.at("jump", Kit.center(c, 1f), .9f, 1.1f);
				Sfx.at("slash", Kit.center(c, 1f), 1.2f, 1f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) break;
				Kit.physImpact(at, 1.2f, 0xD8E4FF, e.flags);
				Kit.sparks(at, 14, .35f, 0xFFFFFF, 0x8898B8, .05f, 12);
			}
			case 8 -> { // steel slam on the ground
				// Trails from phase 1 are told to stop; other effects of the cast are left
				// running.
				for (Fx f : FxEngine.ofCast(e.cast))
					if (f instanceof Fx.Trail tr) tr.stop();
				net.minecraft.class_243 g = e.pos;
				// Radius is field_1352 of vec with a minimum of 1.2; the crack decal and ground
				// ring scale from it.
				float radius = (float) Math.max(1.2, e.vec.field_1352);
				net.minecraft.class_243 f = c != null ? Kit.forward(c) : new net.minecraft.class_243(0, 0, 1);
				net.minecraft.class_243 side = new net.minecraft.class_243(-f.field_1350, 0, f.field_1352);
				FxEngine.add(new Extra.Slash(g.method_1019(f.method_1021(.4)).method_1031(0, .8, 0),
						side, 2.2f * e.s, .4f, 2.4f, 0xD8E4FF, 10));
				FxEngine.add(new Extra.Slash(g.method_1019(f.method_1021(.4)).method_1031(0, .8, 0),
						side, 1.8f * e.s, .2f, 2.6f, 0xFFFFFF, 8));
				Kit.sparks(g.method_1019(f.method_1021(.8)).method_1031(0, .2, 0), 26, .4f,
						0xFFFFFF, 0x8090B0, .06f, 14);
				Kit.decal(g.method_1019(f.method_1021(.8)), Tex.CRACK, false, radius,
						0xFFFFFF, 140).alpha(.85f);
				Kit.groundRing(g, .3f, radius * 1.5f, 0xE0E8FF, 12);
				Kit.dustRing(g, 12, .4f, .15f, 0xC8C0B0);
				Shake.at(g, 1.3f, 12);
				Sfx.at("impact_metal", g, 1.6f, 1f);
			}
		}
	}

	private static void trailblaze(E e) {
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> { if (c != null) Kit.glowDots(Kit.center(c, 1f), 8, .5f, 0x8CE060, .14f, 10, .03f); }
			case 1 -> { // dash leaving a grass trail
				if (c == null) break;
				int dur = Math.max(4, e.dur);
				dashTrail(e, 0.6f, 0x7CD050, 0xE8FFD0, dur);
				// The leaf emitter runs dur + 2 ticks, 3 leaves per tick, with a grass tuft every
				// second tick.
				Extra.Emitter em = Extra.every(dur + 2, 1, a -> {
					net.minecraft.class_243 p = c.method_30950(1f);
					for (int i = 0; i < 3; i++) {
						FxEngine.part(Tex.LEAF, false).at(p.method_1031(FxEngine.rs() * .4,
								.2 + FxEngine.rf() * .5, FxEngine.rs() * .4))
								.vel(FxEngine.rs() * .08, .06 + FxEngine.rf() * .06, FxEngine.rs() * .08)
								.life(24 + FxEngine.R.nextInt(10)).size(.12f, .1f).col(0xFFFFFF)
								.flip(2, FxEngine.R.nextInt(4), false).spin(FxEngine.rf() * 6, FxEngine.rs() * .3f)
								.grav(.006f).drag(.94f);
					}
					if (a % 2 == 0) FxEngine.part(Tex.GRASS, false).at(p.method_1031(FxEngine.rs() * .35, .18, FxEngine.rs() * .35))
							.life(50).size(.05f, .24f).col(0xFFFFFF).alpha(1, 0).fadeIn(.05f).vel(0, 0, 0);
				});
				em.castId = e.cast;
				Sfx.at("leaves", Kit.center(c, 1f), 1.2f, 1f);
			}
			case 2 -> {
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) break;
				Kit.physImpact(at, .9f, 0x9CE070, e.flags);
				for (int i = 0; i < 10; i++) // leaf burst
					FxEngine.part(Tex.LEAF, false).at(at).vel(Kit.rndDir().method_1021(.18))
							.life(20).size(.12f, .08f).col(0xFFFFFF).flip(2, FxEngine.R.nextInt(4), false)
							.spin(FxEngine.rf() * 6, FxEngine.rs() * .4f).grav(.01f).drag(.92f);
				Sfx.at("impact_light", at, 1f, .95f);
			}
			case 3 -> stopDash(e);
		}
	}

	private static void nastyPlot(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		switch (e.phase) {
			case 0 -> { // dark sigil + rising smoke
				int dur = Math.max(6, e.dur);
				Fx.Ring sig = FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .4f,
						1.6f * e.s, 0xB040FF, dur + 16).tex(Tex.SIGIL, true)
						.spin(.06f).fades(.15f, .3f));
				// Cast id 0 keeps the sigil out of the effects collected for the positive cast ids
				// this file uses.
				sig.castId = 0; // not tied to the cast
				// Smoke and glow rise for dur + 10 ticks at random points up to 1.3 × s from the
				// caster.
				Extra.every(dur + 10, 1, a -> {
					net.minecraft.class_243 b = c.method_30950(1f);
					double ang = FxEngine.rf() * Math.PI * 2, r = (.3 + FxEngine.rf() * 1.0) * e.s;
					FxEngine.part(Tex.SMOKE, false).at(b.method_1031(Math.cos(ang) * r, .05, Math.sin(ang) * r))
							.vel(0, .05 + FxEngine.rf() * .04, 0).life(18)
							.size(.2f, .5f).col(0x301040).alpha(.65f, 0).flip(4, FxEngine.R.nextInt(16), false)
							.spin(FxEngine.rf() * 6, .05f);
					if (a % 2 == 0)
						FxEngine.part(Tex.GLOW, true).at(b.method_1031(Math.cos(ang) * r, .1, Math.sin(ang) * r))
								.vel(0, .06, 0).life(14).size(.12f, 0).col(0xE080FF, 0x6010A0);
				});
				Sfx.at("nasty_plot", Kit.center(c, 1f), 1.3f, 1f);
			}
			case 1 -> { // instant: sinister eye-flash
				Fx.Anchor eye = Fx.Anchor.on(c, .82f).off(0.12 * e.s, 0, 0.3 * e.s, true);
				FxEngine.add(new Fx.Flash(eye, .3f, 1.4f * e.s, 0xFF40C0, 10).tex(Tex.SPARK));
				FxEngine.add(new Fx.Flash(eye, .2f, .9f * e.s, 0xFFFFFF, 6).tex(Tex.SPARK).rot(0.785f));
			}
		}
	}

	// ═════════════════════════════════════════════════════════════════
	// GENERIC (custom move, no bespoke choreography)
	// ═════════════════════════════════════════════════════════════════

	private static void generic(String id, E e) {
		// The id is split on ":". Example: "~g:water:2" gives type "water" and category 2;
		// "~g:fire" gives "fire" and the default category 1; a non-numeric third segment also
		// gives 1.
		String[] p = id.split(":");
		String type = p.length > 1 ? p[1] : "normal";
		int cat = p.length > 2 ? parseInt(p[2]) : 1;
		int col = Types.color(type);
		net.minecraft.class_1297 c = e.caster;
		switch (e.phase) {
			case 0 -> {
				Kit.genericWindup(c, col, e.dur);
				if (c != null) Sfx.at(type.equals("electric") ? "elec_charge_small" : "whoosh",
						Kit.center(c, 1f), .7f, 1.2f);
			}
			case 1 -> {
				// Category 0 dashes with a type-coloured trail, 1 fires a type projectile, and any
				// other value glows around the caster.
				if (cat == 0) { // physical rush — wrapped in a type-colored trail
					dashTrail(e, 1.05f, col, 0xFFFFFF, Math.max(3, e.dur));
					if (c != null) {
						Extra.Emitter em = Extra.every(Math.max(3, e.dur), 1, a ->
								Extra.TypeLook.trail(col, Kit.center(c, 1f), Kit.forward(c), .3f));
						em.castId = e.cast;
						Sfx.at("whoosh", Kit.center(c, 1f), 1f, 1f);
					}
				} else if (cat == 1) { // special projectile, type-colored + trail
					Extra.Proj pr = FxEngine.add(new Extra.Proj(Extra.Look.TYPE,
							e.pos, e.vec, e.target == null ? -1 : e.target.method_5628(),
							false, 0, e.dur + 2, col, .57f * e.s));
					pr.castId = e.cast;
					pr.sub = e.flags;
					Kit.flash(e.pos, 1.4f * e.s, col, 6);
					Sfx.at(type.equals("electric") ? "elec_orb" : "whoosh_fast", e.pos, 1.1f, .9f);
				} else { // status: rising self colors
					if (c != null) {
						FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 1.6f * e.s, col, 14));
						FxEngine.add(new Fx.Shell(Fx.Anchor.on(c, .5f), .7f * e.s, col, 16)
								.tex(Tex.ENERGY, 1.5f).strength(.5f));
						Kit.glowDots(Kit.center(c, 1f), 12, .7f, col, .15f, 18, .04f);
						Sfx.at("stat_up", Kit.center(c, 1f), .6f, 1.2f);
					}
				}
			}
			case 2, 8 -> {
				// Only phase 2 closes the cast channel, passing dur; phase 8 leaves it open.
				if (e.phase == 2 && e.cast > 0)
					FxEngine.kill(e.cast, e.dur); // cast channel closes here
				net.minecraft.class_243 at = e.hitPos();
				if (e.miss()) { Sfx.at("ui_miss", at, .7f, 1f); break; }
				if (type.equals("electric")) {
					Kit.elecImpact(at, 1f, e.flags);
				} else {
					Kit.physImpact(at, 1f, col, e.flags);
				}
				for (int i = 0; i < 8; i++)
					Extra.TypeLook.trail(col, at.method_1019(Kit.rndDir().method_1021(.3)),
							Kit.rndDir().method_1021(.2), .35f);
				Shake.at(at, .6f, 8);
				Sfx.at(cat == 0 ? "impact_medium" : "impact_light", at, 1.1f, 1f);
			}
			case 3 -> {
				// Phase 3 kills with the flags value and also stops any dash.
				if (e.cast > 0) FxEngine.kill(e.cast, e.flags);
				stopDash(e);
			}
		}
	}

	private static void faint(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		// The faint pose lasts at least 30 ticks, or dur + 10 if that is longer.
		BodyFx.pose(c, 8, Math.max(30, e.dur + 10), 0);
		Kit.smoke(Kit.center(c, 1f), 6, .4f, .6f, 0xCCCCCC, .5f, .02f, 24);
		Kit.flash(Kit.center(c, 1f), 2f * e.s, 0xFF6060, 8);
		Sfx.at("ui_faint", Kit.center(c, 1f), 1f, 1f);
	}

	private static void start(E e) {
		net.minecraft.class_1297 c = e.caster;
		// The UI sound, screen flash and camera intro play even without a caster; only the ring
		// and dots need it.
		Sfx.ui("ui_start", .8f, 1f);
		Shake.flash(0xFFFFFF, .35f, 8);
		CamRig.intro(40);
		if (c != null) {
			FxEngine.add(new Fx.Ring(Fx.Anchor.on(c, .02f), .3f, 2.4f * e.s, 0xFFE070, 18));
			Kit.glowDots(Kit.center(c, 1f), 16, .8f, 0xFFE070, .15f, 24, .04f);
		}
	}

	private static void dodge(E e) {
		net.minecraft.class_1297 c = e.caster;
		if (c == null) return;
		// Skip the echo of a dodge this client already played locally.
		if (c.method_5628() == Ctrl.entity
				&& System.currentTimeMillis() - ownDodgeAt < 900) return;
		// Reached when the caster's id differs from Ctrl.entity, or when 900 ms or more have
		// passed since dodgeNow stamped ownDodgeAt. Example: an echo 400 ms later is skipped; one
		// 1200 ms later dashes again.
		Pow.dash(c, e.vec);
	}

	// ═════════════════════════════════════════════════════════════════
	// AUTO-RUSH for melee moves
	// ═════════════════════════════════════════════════════════════════

	private static void rush(String id, E e) {
		// Only phase 1 with a duration of at least 3 ticks and a resolved caster rushes.
		if (e.phase != 1 || e.dur < 3 || e.caster == null
				|| id == null) return;
		String type;
		if (id.startsWith("~g:")) {
			String[] k = id.split(":");
			// Generic ids need at least four segments with "0" as the category. Example:
			// "~g:fire:0:x" rushes with type "fire"; "~g:fire:0" or "~g:fire:1:x" do not.
			if (k.length < 4 || !k[2].equals(Integer.toString(0)))
				return;
			type = k[1];
		} else {
			if (id.startsWith("~")) return;
			// Book moves rush only when their shape is MELEE; unknown ids do nothing.
			Move m = MoveBook.get(id);
			if (m == null
					|| m.shape != Move.Shape.MELEE)
				return;
			type = m.type;
		}
		// The lunge follows vec for dur ticks, coloured by the move's type.
		Pow.rush(e.caster, e.vec, e.dur,
				Types.color(type));
	}

	/** Plays a local dodge right away and remembers it so the echo packet
	 *  is skipped. */
	public static void dodgeNow(net.minecraft.class_1297 c, net.minecraft.class_243 dir) {
		if (c == null) return;
		// The time is stamped before the dash, so the echo is skipped even if Pow.dash throws.
		ownDodgeAt = System.currentTimeMillis();
		try { Pow.dash(c, dir); } catch (Throwable ignored) {}
	}

	static void poof(net.minecraft.class_243 at, float s) {
		// Smoke count is 12 × s truncated: s 1.3 gives 15, s 0.5 gives 6.
		Kit.smoke(at, (int) (12 * s), .4f * s, .8f * s, 0xFFFFFF, .85f, .04f, 20);
		Kit.glowDots(at, 8, .5f * s, 0xFFFFFF, .12f, 14, .03f);
		Sfx.at("substitute", at, .9f, .85f);
	}

	/** Screen flash for events within 24 blocks of the camera, fading with distance. */
	private static void flashIfNear(net.minecraft.class_243 at, int color,
									float a, int life) {
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		// Without field_1773 on the client no flash is shown.
		if (mc.field_1773 == null) return;
		double d = mc.field_1773.method_19418().method_19326().method_1022(at);
		// Alpha falls linearly to zero at 24 blocks. Example: a = 0.22 at 12 blocks gives 0.11; at
		// 24 or more nothing is added.
		if (d < 24) Shake.flash(color, (float) (a * (1 - d / 24)), life);
	}

	/** Persistent status effects around an entity, throttled by the effect clock. */
	public static void statusTick(net.minecraft.class_1297 e, int status) {
		if (e == null) return;
		int t = FxEngine.time();
		// Bit 1 crackles once every 10 ticks, staggered by entity id: id 37 fires when t % 10 ==
		// 7. One in four of those also plays a crackle sound.
		if ((status & 1) != 0 && t % 10 == (e.method_5628() % 10)) {
			Kit.crackleOn(e, 2, 0xFFE24A, 4);
			if (FxEngine.rf() < .25f) Sfx.at("elec_crackle", e.method_19538(),
					.35f, 1.4f);
		}
		// Bit 2 draws a small arc on a random cheek every 4 ticks, sized to the entity.
		if ((status & 2) != 0 && t % 4 == 0) {
			Kit.arcs(Kit.cheek(e, FxEngine.rf() < .5).get(1), 1, .08f,
					.25f * Kit.size(e), 0xFFE24A, 3);
		}
		// Bit 0x100 shows stun stars every 8 ticks.
		if ((status & 0x100) != 0 && t % 8 == 0) Kit.stunStars(e, 8);
		// StatusFx receives every status bit on every call, whichever bits were handled above.
		StatusFx.tick(e, status, t);
	}

	private static int parseInt(String s) {
		// Any unparsable value falls back to 1, which generic() reads as the projectile category.
		try { return Integer.parseInt(s); }
		catch (Exception ex) { return 1; }
	}

	/** Drops all tracked effect state. */
	public static void clear() {
		// Resets the combo state, the doll and beam maps and Arch's state together. Stale entries
		// then cannot be reused by later packets with matching entity or cast ids.
		ComboFx.clear();
		DOLLS.clear();
		BEAMS.clear();
		Arch.clear();
	}
}
