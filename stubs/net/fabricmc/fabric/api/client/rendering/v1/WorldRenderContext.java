// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9779;
import org.joml.Matrix4f;

/** What a world render listener gets: the pose stack, the camera and the frame's tick counter. */
public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4184 camera();

    class_9779 tickCounter();

    class_4597 consumers();

    Matrix4f projectionMatrix();

    Matrix4f positionMatrix();
}
