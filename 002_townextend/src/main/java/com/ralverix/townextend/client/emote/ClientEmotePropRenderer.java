/*
 * Draws the props of every running third-person emote after entities are rendered, reading the
 * entries ClientEmoteManager keeps for each player and skipping any that have expired. For each
 * one the prop track's position is sampled at the clip time and turned from model units into a
 * world point, relative to the yaw captured when the emote started. The prop is then drawn either
 * as a baked quad model, facing its direction of travel, or as the emote's prop block state.
 * register must be called once for anything to be drawn.
 */
package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

/**
 * Renders the props of active emotes: either a baked prop model turned to its travel heading, or
 * the prop block state, placed along the emote's {@code prop} position track. Registered on
 * {@link WorldRenderEvents#AFTER_ENTITIES}.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmotePropRenderer {

	/** Yaw added when turning a prop model. */
	private static final float MODEL_YAW_OFFSET = 180.0F;

    private ClientEmotePropRenderer() {
    }

    /**
     * Each call adds another listener, so calling it twice draws every prop twice.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(ClientEmotePropRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        // This is the live map shared with ClientEmoteManager: entries are read here but never
        // removed, and expired ones are only skipped.
        Map<UUID, ClientEmoteManager.ActiveEmote> actives = ClientEmoteManager.activeEmotes();
        if (actives.isEmpty()) {
            return;
        }
        class_638 level = class_310.method_1551().field_1687;
        class_4597 consumers = context.consumers();
        if (level == null || consumers == null) {
            return;
        }
        float partialTick = context.tickCounter().method_60637(false);
        class_4587 poseStack = context.matrixStack();
        class_243 camera = context.camera().method_19326();

        for (Map.Entry<UUID, ClientEmoteManager.ActiveEmote> entry : actives.entrySet()) {
            ClientEmoteManager.ActiveEmote active = entry.getValue();
            EmoteAnimation animation = active.animation();
            if (animation.propBlock() == null && animation.propModel() == null) {
                continue;
            }
            EmoteAnimation.Track propTrack = animation.track("prop");
            if (propTrack == null || propTrack.position.isEmpty()) {
                continue;
            }
            class_1657 player = level.method_18470(entry.getKey());
            if (player == null) {
                continue;
            }
            // Same expiry rule ClientEmoteManager.apply uses, so the prop disappears on the frame
            // the pose does.
            float elapsed = active.elapsed(level, partialTick);
            if (elapsed < 0.0F || elapsed >= active.durationTicks()) {
                continue;
            }
            float seconds = elapsed / 20.0F;
            // Looping clips wrap, so 5 s into a 2 s loop samples 1 s; other clips hold their last
            // frame.
            float time = animation.loop() ? seconds % animation.length() : Math.min(seconds, animation.length());
            float[] values = new float[3];
            if (!animation.sampleChannel(propTrack.position, time, values)) {
                continue;
            }
            // Offsets are in the frame of the yaw captured at emote start, so the prop stays put
            // when the player turns mid-emote.
            float yaw = active.ensureYaw(player) * 0.017453292F;
            // Forward is the horizontal look direction at the captured yaw; right is forward
            // turned a quarter turn, so yaw 0 gives forward (0, 1) and right (-1, 0).
            float forwardX = -class_3532.method_15374(yaw);
            float forwardZ = class_3532.method_15362(yaw);
            float rightX = -forwardZ;
            float rightZ = forwardX;
            // Track values are sixteenths of a block; positive Z points backward, hence the -bbZ
            // below.
            double bbX = values[0] / 16.0;
            double bbY = values[1] / 16.0;
            double bbZ = values[2] / 16.0;
            class_243 base = player.method_30950(partialTick);
            // Example at yaw 0 with values (16, 0, -32): bbX 1 and bbZ -2 put the prop at base.x -
            // 1 and base.z + 2.
            double worldX = base.field_1352 + rightX * bbX + forwardX * -bbZ;
            double worldY = base.field_1351 + bbY;
            double worldZ = base.field_1350 + rightZ * bbX + forwardZ * -bbZ;
            // Light is sampled half a block above the point, so a prop resting on a surface does
            // not read the light of the block it sits in.
            int light = class_761.method_23794(level, class_2338.method_49637(worldX, worldY + 0.5, worldZ));
            if (animation.propModel() != null) {
                ClientPropModels.Baked baked = ClientPropModels.get(animation.propModel());
                // A model that is not loaded yet skips the prop rather than falling back to the
                // block.
                if (baked == null) {
                    continue;
                }
                // Turn the model to face the prop's travel heading.
                float renderYaw = travelYaw(animation, propTrack, time,
                        active.ensureYaw(player), forwardX, forwardZ, rightX, rightZ);
                poseStack.method_22903();
                // The pose stack works relative to the camera, so the world point has the camera
                // position subtracted.
                poseStack.method_22904(worldX - camera.field_1352, worldY - camera.field_1351, worldZ - camera.field_1350);
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(-renderYaw + MODEL_YAW_OFFSET));
                renderQuads(baked, poseStack, consumers, light);
                poseStack.method_22909();
            } else {
                poseStack.method_22903();
                // The block renderer draws a unit cube from its corner, so shifting by half a
                // block in X and Z centres the block on the track point.
                poseStack.method_22904(worldX - camera.field_1352 - 0.5, worldY - camera.field_1351, worldZ - camera.field_1350 - 0.5);
                class_310.method_1551().method_1541().method_3353(active.propState(), poseStack, consumers, light, class_4608.field_21444);
                poseStack.method_22909();
            }
        }
	}

	/**
	 * Facing for a model prop: the direction the prop track moves over the next 0.1 s (clamped to
	 * the clip end), or the captured yaw when it barely moves.
	 */
	private static float travelYaw(EmoteAnimation animation, EmoteAnimation.Track track, float time,
			float capturedYaw, float forwardX, float forwardZ, float rightX, float rightZ) {
		float[] now = new float[3];
		float[] ahead = new float[3];
		// The look-ahead time is clamped to the clip length, so at the very end both samples match
		// and the captured yaw is used instead.
		if (animation.sampleChannel(track.position, time, now)
				&& animation.sampleChannel(track.position, Math.min(time + 0.1F, animation.length()), ahead)) {
			double dRight = (ahead[0] - now[0]) / 16.0;
			// Converted the same way as the prop position: X goes along right, and negated Z goes
			// along forward.
			double dForward = -(ahead[2] - now[2]) / 16.0;
			double dx = rightX * dRight + forwardX * dForward;
			double dz = rightZ * dRight + forwardZ * dForward;
			// Needs about 0.003 blocks of movement in 0.1 s; below that, the heading would be
			// noise.
			if (dx * dx + dz * dz > 1.0e-5) {
				// Motion purely along +Z gives atan2 of 90 degrees, so the result is 0.
				return (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90.0F;
			}
		}
		return capturedYaw;
	}

    private static void renderQuads(ClientPropModels.Baked baked, class_4587 poseStack, class_4597 consumers, int light) {
        class_4588 consumer = consumers.getBuffer(baked.renderType());
        class_4587.class_4665 pose = poseStack.method_23760();
        // Each quad holds four vertices of five floats (x, y, z, u, v), so a quad has 20 values.
        for (float[] q : baked.quads()) {
            // Face normal from two edges of the quad.
            float ax = q[5] - q[0];
            float ay = q[6] - q[1];
            float az = q[7] - q[2];
            float bx = q[15] - q[0];
            float by = q[16] - q[1];
            float bz = q[17] - q[2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float len = class_3532.method_15355(nx * nx + ny * ny + nz * nz);
            // A degenerate quad with collinear edges gets an up-facing normal, so normalising
            // never divides by zero.
            if (len < 1.0e-6F) {
                nx = 0.0F; ny = 1.0F; nz = 0.0F;
            } else {
                nx /= len; ny /= len; nz /= len;
            }
            for (int v = 0; v < 4; v++) {
                int o = v * 5;
                consumer.method_56824(pose, q[o], q[o + 1], q[o + 2])
                        .method_1336(255, 255, 255, 255)
                        .method_22913(q[o + 3], q[o + 4])
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_60831(pose, nx, ny, nz);
            }
        }
    }

}
