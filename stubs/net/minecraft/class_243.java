// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Vec3. */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public double method_10216() { return field_1352; }
    public double method_10214() { return field_1351; }
    public double method_10215() { return field_1350; }

    public class_243 method_1020(class_243 o) { return new class_243(field_1352 - o.field_1352, field_1351 - o.field_1351, field_1350 - o.field_1350); }
    public class_243 method_1019(class_243 o) { return new class_243(field_1352 + o.field_1352, field_1351 + o.field_1351, field_1350 + o.field_1350); }
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }
    public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public double method_1027() { return method_1026(this); }
    public double method_1022(class_243 o) { return method_1020(o).method_1033(); }
    public double method_1025(class_243 o) { return method_1020(o).method_1027(); }

    public class_243 method_1029() {
        double l = method_1033();
        return l < 1.0E-4 ? field_1353 : new class_243(field_1352 / l, field_1351 / l, field_1350 / l);
    }

    @Override
    public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }

    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }

    /** The look direction of a pitch and yaw, in degrees. */
    public static class_243 method_1030(float pitch, float yaw) {
        // Exact Math.cos and Math.sin are used where Minecraft reads its sine lookup table, so
        // results can differ from the game's in the last digits.
        float f = (float) Math.cos(-yaw * 0.017453292f - (float) Math.PI);
        float g = (float) Math.sin(-yaw * 0.017453292f - (float) Math.PI);
        float h = (float) -Math.cos(-pitch * 0.017453292f);
        float i = (float) Math.sin(-pitch * 0.017453292f);
        return new class_243(g * h, i, f * h);
    }

    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351, field_1350 * o.field_1352 - field_1352 * o.field_1350, field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); }

    public double method_1028(double x, double y, double z) {
        double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_243(org.joml.Vector3f v) { this(v.x, v.y, v.z); }
}
