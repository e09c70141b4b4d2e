// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Entity: id, UUID, name, position, level, riding. */
public class class_1297 {
    private static int nextId = 1;

    public boolean field_6037;
    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    protected String name;
    protected final class_1299<?> type;
    protected class_1937 level;
    private double x, y, z;
    private float yRot, xRot;
    private class_243 deltaMovement = class_243.field_1353;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private boolean removed;
    private boolean onGround = true;
    private boolean shiftKeyDown, sprinting, swimming, inWater;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
        this.name = type == null ? "entity" : type.method_5882();
    }

    public UUID method_5667() { return uuid; }
    public int method_5628() { return id; }
    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public class_2561 method_5476() { return method_5477(); }
    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return level; }
    public void setLevel(class_1937 level) { this.level = level; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public float method_36454() { return yRot; }
    public float method_36455() { return xRot; }
    public void method_36456(float yRot) { this.yRot = yRot; }
    public void method_36457(float xRot) { this.xRot = xRot; }
    public float method_5751() { return 1.62f; }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_243 method_33571() { return new class_243(x, y + method_5751(), z); }

    /** The look vector from yaw and pitch, in degrees. */
    public class_243 method_5720() {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new class_243(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public double method_5858(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float method_5739(class_1297 o) { return (float) Math.sqrt(method_5858(o)); }

    public class_243 method_18798() { return deltaMovement; }
    public void method_18799(class_243 v) { this.deltaMovement = v; }

    public boolean method_5805() { return !removed; }
    public boolean method_31481() { return removed; }
    public void method_31472() { removed = true; }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5715() { return shiftKeyDown; }
    public void method_5660(boolean down) { this.shiftKeyDown = down; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5681() { return swimming; }
    public void method_5796(boolean swimming) { this.swimming = swimming; }
    public boolean method_5799() { return inWater; }

    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public List<class_1297> method_5685() { return List.copyOf(passengers); }

    public boolean method_5873(class_1297 vehicle, boolean force) {
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void method_5772() {
        for (class_1297 p : List.copyOf(passengers)) p.method_5848();
    }

    public class_2487 method_5647(class_2487 tag) {
        tag.method_10582("id", type == null ? "" : String.valueOf(class_1299.method_5890(type)));
        tag.method_10582("UUID", uuid.toString());
        tag.method_10582("Pos", "[" + x + "," + y + "," + z + "]");
        return tag;
    }
}
