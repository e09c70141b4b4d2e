package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side state of the emotes players are playing, keyed by player UUID and driven by
 * {@link EmotePlayPacket}s, and the posing of player models from them.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteManager {

	/**
	 * One playing emote, clocked by the level's method_8510 ticks. Yaw and prop state are filled
	 * in on first use and then stay fixed for the life of the object.
	 */
	@Environment(EnvType.CLIENT)
	static final class ActiveEmote {
		private final EmoteAnimation animation;
		private final long startGameTime;
		private final int durationTicks;
		private Float capturedYaw;
		private class_2680 propState;

		ActiveEmote(EmoteAnimation animation, long startGameTime, int durationTicks) {
			this.animation = animation;
			this.startGameTime = startGameTime;
			this.durationTicks = durationTicks;
		}

		EmoteAnimation animation() {
			return animation;
		}

		int durationTicks() {
			return durationTicks;
		}

		/**
		 * Ticks since the start plus the partial tick. This is negative when the start lies ahead
		 * of the level clock, and callers treat that as not playing.
		 */
		float elapsed(class_638 level, float partialTick) {
			return (level.method_8510() - startGameTime) + partialTick;
		}

		/**
		 * Only the first call reads the player. Later turns don't change the value, so root motion
		 * and props keep the facing the emote started with.
		 */
		float ensureYaw(class_1309 player) {
			if (capturedYaw == null) {
				capturedYaw = player.field_6283;
			}
			return capturedYaw;
		}

		/** The prop block's state: {@code prop_block} if it resolves to a non-air block, else a fallback block. */
		class_2680 propState() {
			// Resolved once and cached. A missing or air prop_block, or any exception while
			// resolving the id, leaves the fallback block.
			if (propState == null) {
				class_2680 state = class_2246.field_10360.method_9564();
				try {
					if (animation.propBlock() != null) {
						class_2248 block = class_7923.field_41175.method_10223(class_2960.method_60654(animation.propBlock()));
						class_2680 parsed = block.method_9564();
						if (!parsed.method_26215()) {
							state = parsed;
						}
					}
				} catch (Exception ignored) {
				}
				propState = state;
			}
			return propState;
		}
	}

	/**
	 * Read by apply and the prop renderer and written by the packet handlers. Entries expire
	 * lazily in apply, not on a timer.
	 */
	private static final Map<UUID, ActiveEmote> ACTIVE = new HashMap<>();
	/**
	 * Identity set: models are tracked as instances, whatever their equals says.
	 */
	private static final Set<class_591<?>> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());

	static Map<UUID, ActiveEmote> activeEmotes() {
		return ACTIVE;
	}

	private ClientEmoteManager() {
	}

	public static void play(EmotePlayPacket packet) {
		// Without a level there is no clock to start from, so the packet is dropped.
		class_638 level = class_310.method_1551().field_1687;
		if (level == null) {
			return;
		}
		// If the data fails to decode, or anything else throws here, the current emotes stay as
		// they were.
		try {
			EmoteAnimation animation = EmoteAnimation.fromWire(packet.data());
			long now = level.method_8510();
			// First-person emotes use their own slot, separate from the per-player map.
			if (packet.firstPerson()) {
				firstPerson = continueOrStart(firstPerson, animation, now, packet.durationTicks());
			} else {
				ACTIVE.put(packet.playerId(), continueOrStart(ACTIVE.get(packet.playerId()), animation, now, packet.durationTicks()));
			}
		} catch (Exception ignored) {
		}
	}

	// A packet for the same looping animation (matched by name) that still overlaps the running
	// clip continues it: the original clock is kept and the deadline extended, so the loop doesn't
	// snap back to its start. Captured yaw and prop state carry over.
	private static ActiveEmote continueOrStart(ActiveEmote current, EmoteAnimation animation, long now, int durationTicks) {
		if (current != null
				&& animation.loop()
				&& current.animation().name().equals(animation.name())) {
			long elapsed = now - current.startGameTime;
			// Continues only while the running clip hasn't expired. A packet after the deadline,
			// or one whose clock is behind the start, restarts the emote.
			if (elapsed >= 0 && elapsed < current.durationTicks()) {
				long start = current.startGameTime;
				float periodTicks = animation.length() * 20.0F;
				// Deep into a long loop, move the clock start forward by whole periods so the
				// pose stays seamless while the elapsed time stays small.
				if (elapsed > 12000L && periodTicks >= 1.0F) {
					// For example, a 2.5 s loop is 50 ticks. At elapsed 12030, 240 cycles move the
					// start by 12000 ticks and elapsed becomes 30, which is the same phase.
					long cycles = (long) Math.floor(elapsed / periodTicks);
					start += (long) Math.round(cycles * periodTicks);
					elapsed = now - start;
				}
				// The new deadline counts from the kept start: elapsed so far plus the packet's
				// duration, capped at Integer.MAX_VALUE.
				int total = (int) Math.min(Integer.MAX_VALUE, elapsed + durationTicks);
				ActiveEmote extended = new ActiveEmote(animation, start, total);
				extended.capturedYaw = current.capturedYaw;
				extended.propState = current.propState;
				return extended;
			}
		}
		return new ActiveEmote(animation, now, durationTicks);
	}

	/**
	 * Also clears the first-person slot when the id is the local player's.
	 */
	public static void stop(UUID playerId) {
		ACTIVE.remove(playerId);
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 != null && minecraft.field_1724.method_5667().equals(playerId)) {
			firstPerson = null;
		}
	}

	public static void clear() {
		ACTIVE.clear();
		firstPerson = null;
	}

	/**
	 * Stops one scope of the player's emote: the first-person slot when it is the local player's,
	 * or the third-person entry.
	 */
	public static void stopScope(UUID playerId, boolean firstPersonScope) {
		if (!firstPersonScope) {
			ACTIVE.remove(playerId);
			return;
		}
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 != null && minecraft.field_1724.method_5667().equals(playerId)) {
			firstPerson = null;
		}
	}

	/**
	 * The third-person emote the entity plays at this moment, or null when it has none or it has
	 * expired.
	 */
	public static EmoteAnimation playing(class_1309 entity, float partialTick) {
		ActiveEmote active = ACTIVE.get(entity.method_5667());
		class_638 level = class_310.method_1551().field_1687;
		if (active == null || level == null) {
			return null;
		}
		float elapsed = active.elapsed(level, partialTick);
		return elapsed < 0.0F || elapsed >= active.durationTicks() ? null : active.animation();
	}

	/**
	 * Poses the model straight from an animation at a time already wrapped to the clip, with no
	 * root motion and no playing entry.
	 */
	public static void poseModel(EmoteAnimation animation, float time, float weight, class_591<?> model) {
		applyBone(animation, "head", time, weight, model.field_3398, model.field_3394, 0.0F, 0.0F, 0.0F);
		applyBone(animation, "body", time, weight, model.field_3391, model.field_3483, 0.0F, 0.0F, 0.0F);
		applyBone(animation, "right_arm", time, weight, model.field_3401, model.field_3486, 0.0F, 0.0F, 0.0F);
		applyBone(animation, "left_arm", time, weight, model.field_27433, model.field_3484, 0.0F, 0.0F, 0.0F);
		applyBone(animation, "right_leg", time, weight, model.field_3392, model.field_3479, 0.0F, 0.0F, 0.0F);
		applyBone(animation, "left_leg", time, weight, model.field_3397, model.field_3482, 0.0F, 0.0F, 0.0F);
	}

	/**
	 * The pose apply left on each model it posed: 9 values (position, rotation, scale) for each of
	 * the 12 parts.
	 */
	private static final Map<class_591<?>, float[]> POSED = new IdentityHashMap<>();

	/**
	 * Puts the emote pose apply computed back on the model about to render, in case anything
	 * changed its parts in between. Models apply did not pose are left alone.
	 */
	public static void reassert(Object model) {
		if (!(model instanceof class_591<?> playerModel) || !DIRTY.contains(playerModel)) {
			return;
		}
		float[] pose = POSED.get(playerModel);
		if (pose == null) {
			return;
		}
		class_630[] parts = parts(playerModel);
		for (int i = 0; i < parts.length; i++) {
			class_630 part = parts[i];
			int o = i * 9;
			part.field_3657 = pose[o]; part.field_3656 = pose[o + 1]; part.field_3655 = pose[o + 2];
			part.field_3654 = pose[o + 3]; part.field_3675 = pose[o + 4]; part.field_3674 = pose[o + 5];
			part.field_37938 = pose[o + 6]; part.field_37939 = pose[o + 7]; part.field_37940 = pose[o + 8];
		}
	}

	private static void remember(class_591<?> model) {
		class_630[] parts = parts(model);
		float[] pose = new float[parts.length * 9];
		for (int i = 0; i < parts.length; i++) {
			class_630 part = parts[i];
			int o = i * 9;
			pose[o] = part.field_3657; pose[o + 1] = part.field_3656; pose[o + 2] = part.field_3655;
			pose[o + 3] = part.field_3654; pose[o + 4] = part.field_3675; pose[o + 5] = part.field_3674;
			pose[o + 6] = part.field_37938; pose[o + 7] = part.field_37939; pose[o + 8] = part.field_37940;
		}
		POSED.put(model, pose);
	}

	private static class_630[] parts(class_591<?> model) {
		return new class_630[]{model.field_3398, model.field_3391, model.field_3401, model.field_27433, model.field_3392,
				model.field_3397, model.field_3394, model.field_3483, model.field_3486, model.field_3484, model.field_3479,
				model.field_3482};
	}

	private static final float FADE_TICKS = 3.0F;

	// Per-axis signs applied to authored rotations.
	private static float SIGN_X = -1.0F;
	private static float SIGN_Y = -1.0F;
	private static float SIGN_Z = 1.0F;

	/**
	 * Returns a fresh array, so changing it doesn't change the signs.
	 */
	public static float[] signs() {
		return new float[]{SIGN_X, SIGN_Y, SIGN_Z};
	}

	/**
	 * Affects every later pose for all players, including bend bones and composed chains.
	 */
	public static void setSigns(float x, float y, float z) {
		SIGN_X = x;
		SIGN_Y = y;
		SIGN_Z = z;
	}

	static ActiveEmote firstPersonEmote() {
		return firstPerson;
	}

	/** The local player's first-person emote, or null when there is none. */
	private static ActiveEmote firstPerson;

	public static void stopFirstPerson() {
		firstPerson = null;
	}

	public static void apply(class_742 player, class_591<?> model, float ageInTicks) {
		ClientEmoteBend.invalidate(model);

		ActiveEmote active = ACTIVE.isEmpty() ? null : ACTIVE.get(player.method_5667());
		if (active == null) {
			// A model left posed by a finished emote gets its vanilla pose back.
			neutralizeIfDirty(model);
			return;
		}
		class_310 minecraft = class_310.method_1551();
		// For the local player, when method_31034 holds on the option from method_31044, no emote
		// pose is applied and a posed model is restored.
		if (player == minecraft.field_1724 && minecraft.field_1690.method_31044().method_31034()) {
			neutralizeIfDirty(model);
			return;
		}
		class_638 level = minecraft.field_1687;
		if (level == null) {
			neutralizeIfDirty(model);
			return;
		}
		// Fractional part of ageInTicks; 105.25 gives 0.25.
		float partial = ageInTicks - (float) Math.floor(ageInTicks);
		float elapsed = active.elapsed(level, partial);
		// Expiry is checked here. The map entry lives until its player is posed again.
		if (elapsed < 0.0F || elapsed >= active.durationTicks()) {
			// Expired: drop it now and restore the model.
			ACTIVE.remove(player.method_5667());
			neutralizeIfDirty(model);
			return;
		}
		active.ensureYaw(player);
		// Mark the model as posed so it is restored once the emote ends.
		DIRTY.add(model);
		// Fades in and out over FADE_TICKS. With a 20 tick duration the weight is 0.5 at 1.5, 1 in
		// the middle, and 0.25 at 19.25.
		float weight = Math.min(1.0F, Math.min(elapsed / FADE_TICKS, (active.durationTicks() - elapsed) / FADE_TICKS));
		EmoteAnimation animation = active.animation();
		float seconds = elapsed / 20.0F;
		// Looping clips wrap and others hold their last frame. A 2 s clip at 2.5 s samples 0.5
		// when looping and 2.0 when not.
		float time = animation.loop() ? seconds % animation.length() : Math.min(seconds, animation.length());

		// Root translation, turned from the yaw captured at emote start into the current body yaw.
		float rootX = 0.0F;
		float rootY = 0.0F;
		float rootZ = 0.0F;
		EmoteAnimation.Track rootTrack = animation.track("root");
		if (rootTrack != null) {
			float[] rootPos = new float[3];
			if (animation.sampleChannel(rootTrack.position, time, rootPos)) {
				float bodyYaw = class_3532.method_17821(partial, player.field_6220, player.field_6283);
				// Degrees to radians. phi is how far the body has turned since the yaw was
				// captured, so root motion stays in the starting frame.
				float phi = (bodyYaw - active.ensureYaw(player)) * 0.017453292F;
				float cos = class_3532.method_15362(phi);
				float sin = class_3532.method_15374(phi);
				rootX = -weight * (rootPos[0] * cos + rootPos[2] * sin);
				// X and Y are negated and Z is kept, as for bone positions in applyBone.
				rootY = -weight * rootPos[1];
				rootZ = weight * (rootPos[2] * cos - rootPos[0] * sin);
			}
		}

		applyBone(animation, "head", time, weight, model.field_3398, model.field_3394, rootX, rootY, rootZ);
		applyBone(animation, "body", time, weight, model.field_3391, model.field_3483, rootX, rootY, rootZ);
		applyBone(animation, "right_arm", time, weight, model.field_3401, model.field_3486, rootX, rootY, rootZ);
		applyBone(animation, "left_arm", time, weight, model.field_27433, model.field_3484, rootX, rootY, rootZ);
		applyBone(animation, "right_leg", time, weight, model.field_3392, model.field_3479, rootX, rootY, rootZ);
		applyBone(animation, "left_leg", time, weight, model.field_3397, model.field_3482, rootX, rootY, rootZ);
		remember(model);

		// Bend bones: their sampled rotation goes to the bend renderer.
		float[] bendValues = new float[3];
		// Bend bones pass on only their rotation, through method_15393, scaled by weight and the
		// axis signs.
		for (Map.Entry<String, EmoteAnimation.Track> entry : animation.bones().entrySet()) {
			if (!ClientEmoteBend.isBendBone(entry.getKey())
					|| !animation.sampleChannel(entry.getValue().rotation, time, bendValues)) {
				continue;
			}
			ClientEmoteBend.submit(model, player, entry.getKey(),
					weight * SIGN_X * class_3532.method_15393(bendValues[0]),
					weight * SIGN_Y * class_3532.method_15393(bendValues[1]),
					weight * SIGN_Z * class_3532.method_15393(bendValues[2]));
		}
	}

	/**
	 * Blends from the vanilla angle toward the emote's (radians) the shortest way around the circle.
	 */
	private static float blendAngle(float weight, float from, float to) {
		// delta is brought into roughly [-π, π]. From 3.0 to -3.0 the raw delta is -6.0 and
		// becomes about 0.283, so the part turns the short way.
		float delta = to - from;
		delta -= 6.2831855F * Math.round(delta / 6.2831855F);
		return from + weight * delta;
	}

	/**
	 * Multiplies the scale keyframes of the bone and its ancestors up to {@code root}.
	 *
	 * @param out set to the product, or the identity when nothing in the chain scales
	 * @return whether any bone in the chain scales
	 */
	static boolean chainScale(EmoteAnimation animation, String bone, float time, float[] out) {
		// Walks at most 8 levels, which also ends a cycle in the parent links. A parent scale of 2
		// and a bone scale of 0.5 on X give 1.0.
		out[0] = 1.0F;
		out[1] = 1.0F;
		out[2] = 1.0F;
		boolean any = false;
		float[] values = new float[3];
		String current = bone;
		int guard = 0;
		while (current != null && !current.equals("root") && guard++ < 8) {
			EmoteAnimation.Track track = animation.track(current);
			if (track == null) {
				break;
			}
			if (animation.sampleChannel(track.scale, time, values)) {
				out[0] *= values[0];
				out[1] *= values[1];
				out[2] *= values[2];
				any = true;
			}
			current = track.parent;
		}
		return any;
	}

	private static void applyBone(
			EmoteAnimation animation,
			String bone,
			float time,
			float weight,
			class_630 part,
			class_630 overlay,
			float rootX,
			float rootY,
			float rootZ
	) {
		// Reset the part to its default pose but keep the vanilla rotation.
		float vanillaXRot = part.field_3654, vanillaYRot = part.field_3675, vanillaZRot = part.field_3674;
		part.method_41923();
		part.field_3654 = vanillaXRot;
		part.field_3675 = vanillaYRot;
		if (!bone.equals("head") && !bone.equals("body")) {
			part.field_3674 = vanillaZRot; // limbs keep the vanilla roll
		} // head/body keep the reset roll

		// The rest pivot is read before the root offset. The nested branch rebuilds the position
		// from it and adds the root offset again.
		float restX = part.field_3657, restY = part.field_3656, restZ = part.field_3655;

		// Applied before the track check, so bones without a track still follow root motion.
		part.field_3657 += rootX;
		part.field_3656 += rootY;
		part.field_3655 += rootZ;

		EmoteAnimation.Track track = animation.track(bone);
		if (track == null) {
			// No track: only copy the pose onto the overlay.
			if (overlay != null) {
				overlay.method_17138(part);
			}
			return;
		}

		if (isNested(animation, bone, track)) {
			Quaternionf q = new Quaternionf();
			Vector3f t = new Vector3f();
			composeChain(animation, bone, time, q, t);
			// The rest pivot moved by the composed chain transform.
			Vector3f pivot = q.transform(new Vector3f(restX, restY, restZ)).add(t);
			Vector3f euler = q.getEulerAnglesZYX(new Vector3f());
			part.field_3654 = blendAngle(weight, part.field_3654, euler.x);
			part.field_3675 = blendAngle(weight, part.field_3675, euler.y);
			part.field_3674 = blendAngle(weight, part.field_3674, euler.z);
			// Pivot lerped by weight. Weight 0.5, rest 0 and composed 4 give 2, before the root
			// offset.
			part.field_3657 = class_3532.method_16439(weight, restX, pivot.x) + rootX;
			part.field_3656 = class_3532.method_16439(weight, restY, pivot.y) + rootY;
			part.field_3655 = class_3532.method_16439(weight, restZ, pivot.z) + rootZ;
		} else {
			// Free bone: a local rotation and position offset on top of the vanilla pose.
			float[] values = new float[3];
			if (animation.sampleChannel(track.rotation, time, values)) {
				part.field_3654 = blendAngle(weight, part.field_3654, SIGN_X * values[0] * 0.017453292F);
				part.field_3675 = blendAngle(weight, part.field_3675, SIGN_Y * values[1] * 0.017453292F);
				part.field_3674 = blendAngle(weight, part.field_3674, SIGN_Z * values[2] * 0.017453292F);
			}
			if (animation.sampleChannel(track.position, time, values)) {
				// Added on top of the root-shifted position, with X and Y negated.
				part.field_3657 -= weight * values[0];
				part.field_3656 -= weight * values[1];
				part.field_3655 += weight * values[2];
			}
		}

		// Scale composed over the whole ancestor chain, or the identity.
		float[] scale = new float[3];
		// Weight blends the scale from 1; weight 0.5 and scale 2 give 1.5.
		if (chainScale(animation, bone, time, scale)) {
			part.field_37938 = class_3532.method_16439(weight, 1.0F, scale[0]);
			part.field_37939 = class_3532.method_16439(weight, 1.0F, scale[1]);
			part.field_37940 = class_3532.method_16439(weight, 1.0F, scale[2]);
		} else {
			part.field_37938 = 1.0F;
			part.field_37939 = 1.0F;
			part.field_37940 = 1.0F;
		}
		if (overlay != null) {
			overlay.method_17138(part);
		}
	}

	/**
	 * A bone with a rest origin is nested when an ancestor is animated, or when it is animated itself
	 * and has children other than {@code fx_} bones.
	 */
	private static boolean isNested(EmoteAnimation animation, String bone, EmoteAnimation.Track track) {
		// A bone without a rest origin is always treated as free.
		if (track.origin == null) {
			return false;
		}
		if (findActiveParent(animation, track) != null) {
			return true;
		}
		if (!track.rotation.isEmpty() || !track.position.isEmpty()) {
			for (Map.Entry<String, EmoteAnimation.Track> entry : animation.bones().entrySet()) {
				// fx_ children don't make their parent nested.
				if (bone.equals(entry.getValue().parent) && !entry.getKey().startsWith("fx_")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The nearest ancestor with a rest origin and rotation or position keyframes; {@code null} when
	 * the walk reaches {@code root}, a bone without a track, or the depth limit.
	 */
	private static EmoteAnimation.Track findActiveParent(EmoteAnimation animation, EmoteAnimation.Track track) {
		String parent = track.parent;
		int guard = 0;
		// The depth limit of 8 also ends a cycle in the parent links.
		while (parent != null && !parent.equals("root") && guard++ < 8) {
			EmoteAnimation.Track parentTrack = animation.track(parent);
			if (parentTrack == null) {
				return null;
			}
			if (parentTrack.origin != null && (!parentTrack.rotation.isEmpty() || !parentTrack.position.isEmpty())) {
				return parentTrack;
			}
			parent = parentTrack.parent;
		}
		return null;
	}

	/**
	 * Composes the bone→root chain from each bone's rest origin and animated offset into
	 * {@code outQ}/{@code outT}.
	 */
	static void composeBone(EmoteAnimation animation, String bone, float time, Quaternionf outQ, Vector3f outT) {
		composeChain(animation, bone, time, outQ, outT);
	}

	private static void composeChain(EmoteAnimation animation, String bone, float time, Quaternionf outQ, Vector3f outT) {
		// Holds at most 8 bones, child first. Ancestors beyond that are left out of the
		// composition.
		String[] chain = new String[8];
		int count = 0;
		String current = bone;
		while (current != null && !current.equals("root") && count < chain.length) {
			EmoteAnimation.Track track = animation.track(current);
			if (track == null) {
				break;
			}
			chain[count++] = current;
			current = track.parent;
		}

		float[] values = new float[3];
		Quaternionf boneQ = new Quaternionf();
		Vector3f boneT = new Vector3f();
		// Applied root-first, so each bone's transform sits inside its parent's.
		for (int i = count - 1; i >= 0; i--) {
			EmoteAnimation.Track track = animation.track(chain[i]);
			float ox = 0.0F, oy = 0.0F, oz = 0.0F;
			if (track.origin != null) {
				// Origin into model space: X is negated and Y is measured from 24. An origin Y of
				// 12 gives 12, and 30 gives -6.
				ox = -track.origin[0];
				oy = 24.0F - track.origin[1];
				oz = track.origin[2];
			}

			boneQ.identity();
			if (animation.sampleChannel(track.rotation, time, values)) {
				// rotationZYX takes its angles in Z, Y, X order, hence the reversed arguments.
				boneQ.rotationZYX(SIGN_Z * values[2] * 0.017453292F, SIGN_Y * values[1] * 0.017453292F, SIGN_X * values[0] * 0.017453292F);
			}
			// Position offset with X and Y negated.
			float px = 0.0F, py = 0.0F, pz = 0.0F;
			if (animation.sampleChannel(track.position, time, values)) {
				px = -values[0];
				py = -values[1];
				pz = values[2];
			}
			// boneT = origin + R_bone(origin·(-1)) + pos; outT' = outT + outQ·boneT; outQ' = outQ·boneQ.
			boneT.set(-ox, -oy, -oz);
			boneQ.transform(boneT);
			boneT.add(ox + px, oy + py, oz + pz);
			outQ.transform(boneT);
			boneT.add(outT);
			outT.set(boneT);
			outQ.mul(boneQ);
		}
	}

	/** Restore the vanilla pose for `model` if an emote posed it. */
	public static void neutralizeIfDirty(class_591<?> model) {
		// Only models posed since their last restore are reset. Removing the entry makes the
		// restore happen once.
		if (DIRTY.remove(model)) {
			POSED.remove(model);
			neutralize(model);
		}
	}

	/**
	 * Resets the parts an emote posed: head, body and legs keep their vanilla rotation, the arms only
	 * lose their scale, and every overlay copies its part again.
	 */
	private static void neutralize(class_591<?> model) {
		keepVanilla(model.field_3398, true);
		keepVanilla(model.field_3391, true);
		unscale(model.field_3401);
		unscale(model.field_27433);
		keepVanilla(model.field_3392, false);
		keepVanilla(model.field_3397, false);
		model.field_3394.method_17138(model.field_3398);
		model.field_3483.method_17138(model.field_3391);
		model.field_3486.method_17138(model.field_3401);
		model.field_3484.method_17138(model.field_27433);
		model.field_3479.method_17138(model.field_3392);
		model.field_3482.method_17138(model.field_3397);
	}

	private static void keepVanilla(class_630 part, boolean headOrBody) {
		// Every part keeps its X/Y rotation and Y position. Head and body also drop their roll and
		// Z position to what method_41923 leaves.
		float xRot = part.field_3654, yRot = part.field_3675, zRot = part.field_3674, y = part.field_3656, z = part.field_3655;
		part.method_41923();
		part.field_3654 = xRot;
		part.field_3675 = yRot;
		part.field_3656 = y;
		if (!headOrBody) {
			part.field_3674 = zRot;
			part.field_3655 = z;
		}
		unscale(part);
	}

	private static void unscale(class_630 part) {
		part.field_37938 = 1.0F;
		part.field_37939 = 1.0F;
		part.field_37940 = 1.0F;
	}
}
