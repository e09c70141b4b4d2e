// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Axis: rotations about the six axis directions. */
@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = angle -> new Quaternionf().rotationX(-angle);
    class_7833 field_40714 = angle -> new Quaternionf().rotationX(angle);
    class_7833 field_40715 = angle -> new Quaternionf().rotationY(-angle);
    class_7833 field_40716 = angle -> new Quaternionf().rotationY(angle);
    class_7833 field_40717 = angle -> new Quaternionf().rotationZ(-angle);
    class_7833 field_40718 = angle -> new Quaternionf().rotationZ(angle);

    static class_7833 method_46356(Vector3f axis) {
        return angle -> new Quaternionf().rotationAxis(angle, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
