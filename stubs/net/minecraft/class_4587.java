// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** PoseStack: a real stack of transforms (JOML matrices). */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void method_22909() {
        stack.pop();
    }

    public class_4665 method_23760() { return stack.peek(); }

    public boolean method_22911() { return stack.size() == 1; }

    public void method_46416(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /**
     * Only the position matrix is scaled; Minecraft's PoseStack also changes the normal matrix, by
     * the inverse factors for an uneven scale or by their signs for a negative even one.
     */
    public void method_22905(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
    }

    public void method_22907(Quaternionf rotation) {
        class_4665 top = stack.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void method_34425(Matrix4f matrix) {
        class_4665 top = stack.peek();
        top.pose.mul(matrix);
        top.normal.mul(new Matrix3f(matrix));
    }

    public void method_34426() {
        class_4665 top = stack.peek();
        top.pose.identity();
        top.normal.identity();
    }

    /** Pose: the position matrix and the normal matrix. */
    public static final class class_4665 {
        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return pose; }

        public Matrix3f method_23762() { return normal; }
    }
}
