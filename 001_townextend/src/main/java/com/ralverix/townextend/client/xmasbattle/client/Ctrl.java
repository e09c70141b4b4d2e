package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.client.fx.GuardFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.MoveFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Sfx;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_744;
import net.minecraft.class_8710;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Client side of battle control: key polling, aiming, casts, input stream and a mirror of the server state. */
@Environment(EnvType.CLIENT) public final class Ctrl {
	private Ctrl() {}

	/** One move slot, parsed from a '|'-separated server string. */
	@Environment(EnvType.CLIENT) public record Slot(String id, String name, String type, int cat, int power, int cdSec,
						 String desc, int range, int windup, String style, boolean ult, int hold) {
		@Nullable static Slot parse(String w) {
			if (w == null || w.isEmpty()) return null;
			// The -1 limit keeps trailing empty fields, so field positions stay aligned even when
			// the last fields are blank.
			String[] p = w.split("\\|", -1);
			// Fewer than five fields means the string is not a slot. Missing later fields default
			// to cdSec 0, desc "", range 0, windup 6, style "", ult false and hold 0.
			if (p.length < 5) return null;
			return new Slot(p[0], Names.move(p[0], p[1]), p[2], num(p[3]), num(p[4]),
				p.length > 5 ? num(p[5]) : 0, p.length > 6 ? p[6] : "", p.length > 7 ? num(p[7]) : 0,
				p.length > 8 ? num(p[8]) : 6, p.length > 9 ? p[9] : "",
				p.length > 10 && "1".equals(p[10]), p.length > 11 ? Math.max(0, num(p[11])) : 0);
		}
	}

	static int num(String s) {
		// Any unparsable value, including null (the trim throws and is caught), becomes 0.
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	/** Hostile target: not our own mob and not in the ignore list, only while Quiet is on. */
	public static boolean foe(@Nullable class_1297 x) {
		// Unlike ignored(), this checks membership in IGNORE without the 5 second window after
		// ignoreAt.
		if (x == null || !Quiet.on() || x == mob() || IGNORE.contains(x.method_5628())) return false;
		return true;
	}

	/** Entity ids excluded from aiming; the exclusion lasts 5s after ignoreAt. */
	public static final Set<Integer> IGNORE = ConcurrentHashMap.newKeySet();
	public static volatile long ignoreAt;
	private static boolean ignored(class_1297 x) {
		// Entries are not removed here. Once 5000 ms have passed since ignoreAt they simply stop
		// counting until ignoreAt is set again.
		return !IGNORE.isEmpty() && System.currentTimeMillis() - ignoreAt < 5000
			&& IGNORE.contains(x.method_5628());
	}

	public static int entity = -1;                                // controlled entity (-1 = none)
	public static Packets.StateS2C state;                          // last server state
	public static final Slot[] slots = new Slot[4];                // move slots
	/** Client tick (Ctrl.ticks) at which each slot is ready again. */
	public static final long[] readyAt = new long[4];
	public static final int[] cdTotal = new int[4];                // total cooldown (HUD)
	public static long ticks;                                      // client tick counter
	public static int lock = -1;                                   // locked entity id (-1 = none)
	public static int aimEntity = -1;                              // entity under the crosshair (-1 = none)
	public static class_243 aimPoint = class_243.field_1353;       // crosshair hit point (for aimed moves)
	public static int flashSlot = -1, denySlot = -1;               // press feedback (HUD)
	public static long flashAt, denyAt;

	private static boolean cameraSynced;
	private static int syncTicks;

	private static float lastF, lastS;
	private static float lastYaw, lastPitch;
	private static int lastKeys = -1, sinceSend;
	private static boolean exitSent;
	static class_304 toggleKey, menuKey;
	public static class_304 healKey;
	public static class_304 move4Key;
	public static class_304 dodgeKey;
	public static class_304 guardKeyBinding;

	private static boolean held(class_310 mc, @Nullable class_304 k) {
		if (k == null || mc.field_1755 != null) return false;
		try {
			var key = KeyBindingHelper.getBoundKeyOf(k);
			long w = mc.method_22683().method_4490();
			// Mouse buttons and keyboard keys with a positive code are polled straight from GLFW.
			// Anything else, or a failed poll, falls back to the binding's own state.
			if (key.method_1442() == class_3675.class_307.field_1672) {
				return GLFW.glfwGetMouseButton(w, key.method_1444()) == GLFW.GLFW_PRESS;
			}
			if (key.method_1442() == class_3675.class_307.field_1668 && key.method_1444() > 0) {
				return class_3675.method_15987(w, key.method_1444());
			}
		} catch (Throwable t) { /* fall through */ }
		return k.method_1434(); // fallback: key binding state
	}

	/** Raw GLFW key poll; false while a screen is open. */
	private static boolean key(class_310 mc, int glfw) {
		try { return mc.field_1755 == null && class_3675.method_15987(mc.method_22683().method_4490(), glfw); }
		catch (Throwable t) { return false; }
	}

	/** Whether the key of one of the 4 slots is held (hotbar key or the slot's own key). */
	private static boolean slotDown(class_310 mc, int slot) {
		if (mc.field_1755 != null || slot < 0 || slot > 3) return false;
		var hot = mc.field_1690.field_1852;
		// Hotbar keys 1-4 map to slots 0-3 and are checked before the slot's own key.
		if (slot < hot.length && hot[slot].method_1434()) return true;
		return switch (slot) {
			case 0 -> mc.field_1690.field_1869.method_1434();
			case 1 -> mc.field_1690.field_1822.method_1434();
			case 2 -> mc.field_1690.field_1904.method_1434();
			default -> key(mc, GLFW.GLFW_KEY_V); // V
		};
	}

	/** Label of the slot key for the HUD. */
	public static String slotKeyName(int slot) {
		var mc = class_310.method_1551();
		var k = switch (slot) {
			case 0 -> mc.field_1690.field_1869;
			case 1 -> mc.field_1690.field_1822;
			case 2 -> mc.field_1690.field_1904;
			default -> move4Key;
		};
		String or = slot == 0 ? "Q" : slot == 1 ? "E" : slot == 2 ? "RMB" : "V";
		return keyName(k, or);
	}

	/** Readable label from the current bind, with fallback. */
	public static String keyName(class_304 k, String or) {
		try {
			var key = KeyBindingHelper.getBoundKeyOf(k);
			if (key.method_1442() == class_3675.class_307.field_1672) {
				// Buttons 0-2 get fixed labels. Higher buttons are numbered from one, so button 3
				// shows as "M4".
				return key.method_1444() == 0 ? "LMB" : key.method_1444() == 1 ? "RMB"
					: key.method_1444() == 2 ? "MMB" : "M" + (key.method_1444() + 1);
			}
			return k.method_16007().getString().toUpperCase(Locale.ROOT);
		} catch (Throwable t) { return or; }
	}

	/** Slot currently being charged by holding its key (-1 = none). */
	public static int heldSlot = -1;
	public static long holdFrom;
	private static long basicSentAt = -100L;
	private static int downSlot = -1; // slot whose key is still down since its cast (-1 = none)
	private static long chainOpenAt = -100L, chainSentAt = -100L, healSentAt = -100L;
	private static boolean move4Was;
	private static boolean dodgeWas;
	private static boolean guardKey;     // last sent guard key state
	private static long guardSentAt;

	public static boolean guarding() { return state != null && (state.status() & (1 << 24)) != 0; }

	public static boolean guardHeld() { return guardKey && state != null && (state.status() & (1 << 25)) == 0; }
	/** Whether a hold move is charging past its windup. */
	public static boolean charging() {
		Slot sl = heldSlot >= 0 && heldSlot < 4 ? slots[heldSlot] : null;
		// With the default windup of 6 and holdFrom at tick 100, this becomes true from tick 106.
		return sl != null && sl.hold() > 0 && ticks - holdFrom >= sl.windup();
	}

	public static boolean active() { return entity >= 0; }
	@Nullable public static class_1297 mob() { var mc = class_310.method_1551(); return mc.field_1687 != null && entity >= 0 ? mc.field_1687.method_8469(entity) : null; }

	public static void apply(Packets.StateS2C s) {
		boolean was = entity >= 0;
		if (s.entity() < 0) { clear(); return; }
		// Switching to a different entity resets prediction, camera sync, the exit guard and
		// lastKeys, so nothing carries over from the previous entity.
		boolean changed = !was || s.entity() != entity;
		if (changed) {
			Pred.clear();
			cameraSynced = false; syncTicks = 0; exitSent = false;
			lastKeys = -1;
			var mc = class_310.method_1551();
			// Align the player's look with the new entity.
			var m = mc.field_1687 == null ? null : mc.field_1687.method_8469(s.entity());
			if (m != null && mc.field_1724 != null) {
				float yaw = m.method_36454();
				mc.field_1724.method_36456(yaw); mc.field_1724.field_5982 = yaw;
				mc.field_1724.method_36457(12); mc.field_1724.field_6004 = 12;
			}
		}
		entity = s.entity(); state = s; lock = s.lock();
		for (int i = 0; i < 4; i++) {
			Slot old = slots[i];
			slots[i] = i < s.slots().size() ? Slot.parse(s.slots().get(i)) : null;
			int left = i < s.cdLeft().length ? s.cdLeft()[i] : 0, tot = i < s.cdTotal().length ? s.cdTotal()[i] : 0;
			// This is true while the previous cooldown was still running. The ready sound
			// therefore plays only when a running cooldown is reported at 0 for a slot that
			// existed before and still exists.
			boolean wasReady = readyAt[i] > ticks;
			// The left value is counted in client ticks. cdTotal is never below left, so a total
			// of 0 with 40 left is shown as 40 of 40.
			readyAt[i] = ticks + left; cdTotal[i] = Math.max(tot, left);
			if (old != null && wasReady && left == 0 && slots[i] != null) {
				Sfx.ui("ui_ready", 0.4f, 1.0f);
			}
		}
	}

	public static void clear() {
		boolean was = entity >= 0;
		Pred.clear();
		Stride.clear();
		entity = -1; state = null; lock = -1; aimEntity = -1; heldSlot = -1; downSlot = -1;
		for (int i = 0; i < 4; i++) { slots[i] = null; readyAt[i] = 0; cdTotal[i] = 0; }
		cameraSynced = false;
		// The camera is handed back only when an entity was being controlled.
		if (was) {
			var mc = class_310.method_1551();
			// Give the camera back to the player.
			if (mc.field_1724 != null && mc.method_1560() != mc.field_1724) mc.method_1504(mc.field_1724);
		}
	}

	public static int cooldownLeft(int slot) { return (int)Math.max(0, readyAt[slot] - ticks); }

	// ===== tick =====

	static void startTick(class_310 mc) {
		// The counter advances even without a player, so cooldowns keep running down.
		ticks++;
		var player = mc.field_1724;
		if (player == null) return;

		if (!active()) return;

		// Drain all queued presses of this tick.
		int attack = 0; while (mc.field_1690.field_1886.method_1436()) attack++;
		int use = 0;    while (mc.field_1690.field_1904.method_1436()) use++;
		int pick = 0;   while (mc.field_1690.field_1871.method_1436()) pick++;
		int chain = 0;  while (mc.field_1690.field_1831.method_1436()) chain++;
		// Move slots: hotbar keys 1-4 plus the Q/E/RMB/V keys.
		int cast = -1;
		var hot = mc.field_1690.field_1852;
		// Hotbar keys past the fourth are drained but ignored. Later sources overwrite cast, so
		// use, then V, take priority over the hotbar and the Q/E keys.
		for (int i = 0; i < hot.length; i++) while (hot[i].method_1436()) if (i < 4) cast = i;
		while (mc.field_1690.field_1869.method_1436()) cast = 0;
		while (mc.field_1690.field_1822.method_1436()) cast = 1;
		if (use > 0) cast = 2;
		boolean v4 = key(mc, GLFW.GLFW_KEY_V);
		if (v4 && !move4Was) cast = 3; // V pressed
		move4Was = v4;
		boolean g = key(mc, GLFW.GLFW_KEY_X); // guard key: X
		while (mc.field_1690.field_1869.method_1436()) {}
		// Send guard changes, and resend while held but not yet confirmed.
		if (g != guardKey || (g && !guarding() && ticks - guardSentAt >= 6)) {
			guardKey = g; guardSentAt = ticks; send(Packets.ActionC2S.of(Proto.A_GUARD, g ? 1 : 0));
			if (g && state != null && (state.status() & 0x2800300) == 0) GuardFx.predict(mob());
		}
		if (mc.field_1755 != null) return; // a screen is open: no combat actions
		// This records the last tick the chain window was open, which feeds the 12 and 6 tick
		// grace checks below.
		if (Feel.chainOpen()) chainOpenAt = ticks;
		if (CustomCobbleBattle.config.basic_attacks) {
			// Holding attack repeats the basic attack every 5 ticks. basic() itself allows at most
			// one every 2 ticks.
			if (attack > 0 || (mc.field_1690.field_1886.method_1434() && ticks - basicSentAt >= 5)) basic();
			if (pick > 0) toggleLock(mc);
		} else if (attack > 0 || pick > 0) {
			// Without basic attacks: an attack shortly after the chain window counts as a chain press, anything else toggles the lock.
			if (attack > 0 && ticks - chainOpenAt <= 12) chain++;
			else toggleLock(mc);
		}
		boolean dodgeDown = key(mc, GLFW.GLFW_KEY_Z) || (mc.field_1755 == null && mc.field_1690.field_1832.method_1434());
		if (dodgeDown && !dodgeWas) dodge(mc);
		dodgeWas = dodgeDown;
		if (chain > 0) {
			// A chain press more than 6 ticks after the window closed becomes a heal request, sent
			// at most once every 10 ticks.
			if (!Feel.chainOpen() && ticks - chainOpenAt > 6) { // chain window closed: heal instead
				if (ticks - healSentAt >= 10) { healSentAt = ticks; send(Packets.ActionC2S.of(Proto.A_ITEM, 0)); }
			} else chain();
		}
		// The cast runs last, after guard, lock, dodge and chain have been handled this tick.
		if (cast >= 0) cast(cast);
	}

	/** Basic attack at the current aim. */
	private static void basic() {
		if (ticks - basicSentAt < 2) return;
		basicSentAt = ticks;
		var a = aimPoint == null ? class_243.field_1353 : aimPoint;
		send(new Packets.ActionC2S(Proto.A_BASIC, 0, aimEntity, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, ""));
		if (Feel.chainOpen()) Feel.chainPressed();
	}

	/** Chain press, at most once every 2 ticks. */
	private static void chain() {
		if (ticks - chainSentAt < 2) return;
		chainSentAt = ticks;
		send(Packets.ActionC2S.of(Proto.A_CHAIN, 0));
		if (Feel.chainOpen()) { Feel.chainPressed(); Sfx.ui("ui_select", 0.3f, 1.5f); }
	}

	/** Sends the release of a held move once its key is up or the server stopped casting it. */
	private static void holdTick(class_310 mc) {
		var hot = mc.field_1690.field_1852;
		// Releasing the key re-arms that slot for cast().
		if (downSlot >= 0 && !slotDown(mc, downSlot)) {
			downSlot = -1;
		}
		if (heldSlot < 0) return;
		boolean down = slotDown(mc, heldSlot);
		// For the first 12 ticks only the key state matters. After that, the release is also sent
		// once the server no longer reports this slot as casting.
		boolean gone = ticks - holdFrom > 12 && (state == null || state.casting() != heldSlot);
		if (down && !gone) return; // still held
		var a = aimPoint == null ? class_243.field_1353 : aimPoint;
		send(new Packets.ActionC2S(Proto.A_RELEASE, heldSlot, aimEntity, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, ""));
		heldSlot = -1;
	}

	/** Drops the held move without sending a release. */
	public static void heldGone() { heldSlot = -1; }

	static void endTick(class_310 mc) {
		var player = mc.field_1724;
		if (player == null || mc.field_1687 == null) {
			// Leaving the world drops all control state.
			if (active()) clear();
			return;
		}

		boolean toggle = false, menu = false, heal = false;
		while (toggleKey.method_1436()) toggle = true;
		while (menuKey.method_1436()) menu = true;
		while (healKey != null && healKey.method_1436()) heal = true;
		if (mc.field_1755 == null) {
			if (toggle) toggle(mc);
			if (menu) send(Packets.ActionC2S.of(Proto.A_MENU, 0));
		}
		if (!active()) return;
		if (heal && mc.field_1755 == null) send(Packets.ActionC2S.of(Proto.A_ITEM, 0));

		class_1297 mob = mob();
		if (!cameraSynced) {
			// Wait for the entity to arrive, then move the camera onto it.
			if (mob != null) {
				if (mc.method_1560() != mob) mc.method_1504(mob);
				cameraSynced = true;
			} else if (++syncTicks > 100) { exit(); return; }  // entity never arrived: leave
		} else if (mob == null) {
			// The input sequence keeps advancing, with epoch -1 and no movement.
			send(new Packets.InputC2S(Pred.nextSeq(), -1, 0, 0, player.method_36454(), player.method_36455(), 0, 0, 0, 0, player.method_36454(), 0));
			return; // entity lost: send an empty input only
		}

		if (mob != null && mc.method_1560() != mob) mc.method_1504(mob);

		updateAim(mc, mob);
		holdTick(mc);

		// Input stream, sent every tick.
		class_744 in = player.field_3913;
		// keys is a bitmask of three inputs (1, 2, 4). It and the movement values stay 0 while a
		// screen is open.
		float f = 0, s = 0; int keys = 0;
		if (mc.field_1755 == null && in != null) {
			f = in.field_3905; s = in.field_3907;
			if (in.field_3904) keys |= 1;
			if (mc.field_1690.field_1867.method_1434()) keys |= 2;
			if (mc.field_1690.field_1832.method_1434()) keys |= 4;
		}
		float yaw = player.method_36454(), pitch = player.method_36455();
		// Include the predicted position only while prediction owns the entity.
		boolean ours = Pred.owning && Pred.owns(mob);
		// Epoch -1 with a zero position means no predicted position is included.
		int ep = ours ? Pred.epoch : -1;
		double x = ours ? Pred.pos.field_1352 : 0, y = ours ? Pred.pos.field_1351 : 0, z = ours ? Pred.pos.field_1350 : 0;
		float body = ours && mob instanceof class_1309 le ? le.field_6283 : yaw;
		send(new Packets.InputC2S(Pred.nextSeq(), ep, f, s, yaw, pitch, keys, x, y, z, body,
			ours ? Pred.flags() : 0));
		lastF = f; lastS = s; lastYaw = yaw; lastPitch = pitch; lastKeys = keys; sinceSend = 0;
	}

	/** Mode toggle: enter with the aimed entity; exit with the same key. */
	private static void toggle(class_310 mc) {
		if (!ClientPlayNetworking.canSend(Packets.ActionC2S.TYPE)) {
			// canSend fails when the server has no channel for this action, so only the message is
			// shown.
			if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§7Este servidor no tiene CustomCobbleBattle."), true);
			return;
		}
		if (active()) { exit(); return; }
		var e = pick(mc);
		// With nothing aimed, -1 is sent.
		send(Packets.ActionC2S.of(Proto.A_TOGGLE, e == null ? -1 : e.method_5628()));
	}

	private static void exit() {
		// Only one exit request is sent until apply() switches to a new entity, which resets the
		// flag.
		if (exitSent) return; exitSent = true;
		send(Packets.ActionC2S.of(Proto.A_EXIT, 0));
	}

	/** Casts a slot once per press if it is ready and the entity is not busy or downed. */
	static void cast(int slot) {
		// Repeated presses of the same slot are ignored until holdTick() sees its key released. A
		// different slot can still cast.
		if (slot == downSlot) { return; } // key still down since the last cast
		// This is set before any check, so a denied press also has to be released before that slot
		// can try again.
		downSlot = slot;
		Slot sl = slots[slot];
		if (sl == null) { Sfx.ui("ui_deny", 0.5f, 1.0f); denySlot = slot; denyAt = ticks; return; }
		boolean casting = state != null && (state.status() & (1 << 10)) != 0, floored = state != null && (state.status() & 0xc00000) != 0;
		if (cooldownLeft(slot) > 0 || casting || floored) { Sfx.ui("ui_deny", 0.5f, 1.0f); denySlot = slot; denyAt = ticks; return; }
		flashSlot = slot; flashAt = ticks; // press feedback (HUD flash + sfx)
		// Pitch rises by 0.08 per slot, so slot 3 plays at 1.24.
		Sfx.ui("ui_select", 0.35f, 1.0f + slot * 0.08f);
		var a = aimPoint == null ? class_243.field_1353 : aimPoint;
		send(new Packets.ActionC2S(Proto.A_CAST, slot, aimEntity, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, ""));
		Pred.castPressed(sl.windup(), sl.ult());
		// Hold moves are charged until the key is released (see holdTick).
		if (sl.hold() > 0) {
			heldSlot = slot; holdFrom = ticks;
		} else heldSlot = -1;
	}

	private static void toggleLock(class_310 mc) {
		if (lock >= 0) { lock = -1; send(Packets.ActionC2S.of(Proto.A_LOCK, -1)); Sfx.ui("ui_lock", 0.4f, 0.7f); return; }
		int id = aimEntity;
		// With nothing under the crosshair, the lock falls back to the best entity within 24
		// blocks inside a 50 degree cone.
		if (id < 0) { var best = nearestInFront(mc, 24, 50); id = best == null ? -1 : best.method_5628(); }
		if (id < 0) { Sfx.ui("ui_deny", 0.4f, 1.2f); return; } // nothing to lock
		lock = id; send(Packets.ActionC2S.of(Proto.A_LOCK, id)); Sfx.ui("ui_lock", 0.5f, 1.0f);
	}

	/** Dodge in the WASD direction relative to the player's yaw; without input it dodges backwards. */
	private static void dodge(class_310 mc) {
		var p = mc.field_1724;
		if (p == null) return;
		class_744 in = p.field_3913;
		float f = in == null ? 0 : in.field_3905, s = in == null ? 0 : in.field_3907;
		if (Math.abs(f) < 0.001 && Math.abs(s) < 0.001) f = -1; // no input: backwards
		double rad = Math.toRadians(p.method_36454()), sn = Math.sin(rad), cs = Math.cos(rad);
		// forward/strafe relative to yaw -> absolute horizontal vector
		double dx = s * cs - f * sn, dz = f * cs + s * sn;
		// If prediction refuses the dodge, nothing is sent.
		if (!Pred.tryDodge(new class_243(dx, 0, dz))) { Sfx.ui("ui_deny", 0.3f, 1.3f); return; }
		if (Pred.owning()) MoveFx.dodgeNow(mob(), new class_243(dx, 0, dz));
		send(new Packets.ActionC2S(Proto.A_DODGE, 0, -1, (float) dx, 0, (float) dz, ""));
	}

	/** Raycast from the camera up to 40 blocks; the nearest living entity along the ray becomes the aim target. */
	private static void updateAim(class_310 mc, class_1297 mob) {
		var cam = mc.field_1773.method_19418();
		class_243 o = CamRig.aimPos(cam), d = CamRig.aimLook(cam);
		double range = 40;
		class_243 end = o.method_1019(d.method_1021(range));
		class_3965 hit = mc.field_1687.method_17742(new class_3959(o, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob));
		// On a miss the ray runs the full 40 blocks.
		class_243 to = hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784();
		// The search starts from the block hit distance, so entities behind a block are never
		// chosen.
		double best = o.method_1025(to); class_1297 hitEntity = null; class_243 hitAt = to;
		for (var e : mc.field_1687.method_8333(mob, new class_238(o, to).method_1014(1.5), x -> x instanceof class_1309 && x.method_5805() && x != mc.field_1724 && !ignored(x) && !x.method_7325())) {
			// At 10 blocks the box grows by 0.5. The growth reaches its cap of 0.95 at 40 blocks.
			var bb = e.method_5829().method_1014(0.35 + Math.min(0.6, e.method_5739(mob) * 0.015)); // grows with distance
			var c = bb.method_992(o, to);
			if (c.isEmpty()) continue;
			double dd = o.method_1025(c.get());
			if (dd < best) { best = dd; hitEntity = e; hitAt = c.get(); }
		}
		aimEntity = hitEntity == null ? -1 : hitEntity.method_5628();
		// The aim point is placed at 55% of the target's height rather than at the ray hit.
		aimPoint = hitEntity != null ? hitEntity.method_19538().method_1031(0, hitEntity.method_17682() * 0.55, 0) : hitAt;
	}

	/** Best living entity within range inside the front cone of the given angle. */
	@Nullable private static class_1297 nearestInFront(class_310 mc, double range, double degrees) {
		var mob = mob();
		if (mob == null) return null;
		var cam = mc.field_1773.method_19418();
		class_243 look = CamRig.aimLook(cam);
		class_243 o = mob.method_19538().method_1031(0, mob.method_17682() * 0.5, 0);
		class_1297 best = null; double bestScore = Double.MAX_VALUE;
		double cosMax = Math.cos(Math.toRadians(degrees));
		for (var e : mc.field_1687.method_8333(mob, mob.method_5829().method_1014(range), x -> x instanceof class_1309 && x.method_5805() && x != mc.field_1724 && !ignored(x) && !x.method_7325())) {
			class_243 to = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0).method_1020(o);
			double len = to.method_1033(); if (len < 0.001 || len > range) continue;
			double cos = to.method_1021(1 / len).method_1026(look); if (cos < cosMax) continue;
			// Straight ahead at 10 blocks scores 10. At the 50 degree edge (cos about 0.643) it
			// scores about 13.6.
			double score = len * (2 - cos); // near + centered
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	/** Raycast from the camera entity's eyes, up to 24 blocks, for the nearest living entity. */
	@Nullable private static class_1297 pick(class_310 mc) {
		var cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
		if (cam == null) return null;
		var start = cam.method_5836(1); var dir = cam.method_5828(1);
		var end = start.method_1019(dir.method_1021(24));
		// Distances are compared squared. Unlike aiming, this pick skips the liveness, spectator
		// and ignore filters.
		class_1297 best = null; double bestD = 24 * 24;
		for (var e : mc.field_1687.method_8333(cam, cam.method_5829().method_18804(dir.method_1021(24)).method_1014(1), x -> x instanceof class_1309 && x != mc.field_1724)) {
			var opt = e.method_5829().method_1014(0.3).method_992(start, end);
			if (opt.isEmpty()) continue;
			double d = start.method_1025(opt.get());
			if (d < bestD) { bestD = d; best = e; }
		}
		return best;
	}

	/**
	 * Packets are dropped silently when the channel is not registered or sending throws.
	 */
	static void send(class_8710 p) { try { if (ClientPlayNetworking.canSend(p.method_56479())) ClientPlayNetworking.send(p); } catch (Throwable t) {} }
	public static void sendAction(Packets.ActionC2S a) { send(a); }
}
