// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Entity: id, UUID, name, position, level, riding. */
public class class_1297 {
    private static int nextId = 1;

    public boolean field_6037;
    public int field_6012;
    public boolean field_5960;
    private int id = nextId++;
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
    private final class_2945 entityData = new class_2945();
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
    /**
     * Ignores partialTick and gives the current position; Minecraft interpolates from last tick's
     * position.
     */
    public class_243 method_30950(float partialTick) { return method_19538(); }
    public float method_36454() { return yRot; }
    public float method_36455() { return xRot; }
    public void method_36456(float yRot) { this.yRot = yRot; }
    public void method_36457(float xRot) { this.xRot = xRot; }
    /**
     * Fixed at 1.62 here; in Minecraft eye height depends on the entity's type and pose.
     */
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

    /**
     * Player-sized 1.8 by 0.6 for every entity; Minecraft takes dimensions from the type and pose.
     */
    public float method_17682() { return 1.8f; }
    public float method_17681() { return 0.6f; }
    /** Dimensions are fixed in the stand-in. */
    public void method_18382() {}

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

    public class_2945 method_5841() { return entityData; }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5715() { return shiftKeyDown; }
    public void method_5660(boolean down) { this.shiftKeyDown = down; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5681() { return swimming; }
    public void method_5796(boolean swimming) { this.swimming = swimming; }
    /**
     * Nothing sets this flag here, so it stays false; Minecraft updates it from fluid contact each
     * tick.
     */
    public boolean method_5799() { return inWater; }

    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public List<class_1297> method_5685() { return List.copyOf(passengers); }

    /**
     * force is ignored and no ride check runs; only riding oneself or already riding is refused.
     */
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

    /**
     * Stores UUID and Pos as strings; Minecraft writes an int-array UUID and a list of doubles.
     */
    public class_2487 method_5647(class_2487 tag) {
        tag.method_10582("id", type == null ? "" : String.valueOf(class_1299.method_5890(type)));
        tag.method_10582("UUID", uuid.toString());
        tag.method_10582("Pos", "[" + x + "," + y + "," + z + "]");
        return tag;
    }

    /** Bumped into a wall sideways on the last move. */
    public boolean field_5976;
    /** Velocity changed and must go to clients. */
    public boolean field_6007;
    public int field_6008;

    private final class_5819 random = new class_5819();

    public class_5819 method_59922() { return random; }

    private float headYaw, bodyYaw;

    public float method_5791() { return headYaw; }
    public void method_5636(float yaw) { this.bodyYaw = yaw; }

    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }

    public void method_5762(double x, double y, double z) {
        method_18799(method_18798().method_1031(x, y, z));
        field_6007 = true;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    public double method_5649(double x, double y, double z) {
        double dx = method_23317() - x, dy = method_23318() - y, dz = method_23321() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void method_5768() { method_31472(); }

    public boolean method_7325() { return false; }

    private final java.util.Set<String> tags = new java.util.HashSet<>();

    public java.util.Set<String> method_5752() { return tags; }
    public boolean method_5780(String tag) { return tags.add(tag); }

    public net.minecraft.server.MinecraftServer method_5682() { return level == null ? null : level.method_8503(); }

    /** Goes to the target's level and place. */
    public class_1297 method_5731(class_5454 to) {
        // Moves this same object into the target level; Minecraft copies non-player entities into
        // a new one there.
        if (to.comp_2820() != level) {
            if (level != null) level.entities().remove(this);
            to.comp_2820().method_8649(this);
        }
        method_5808(to.comp_2821().field_1352, to.comp_2821().field_1351, to.comp_2821().field_1350, to.comp_2823(), to.comp_2824());
        method_18799(to.comp_2822());
        to.comp_2826().onTransition(this);
        return this;
    }

    /** blockPosition: the block the entity stands in. */
    public class_2338 method_24515() { return class_2338.method_49637(method_23317(), method_23318(), method_23321()); }

    public class_2338 method_23312() { return class_2338.method_49637(method_23317(), method_23318() - 0.5, method_23321()); }

    public class_3419 method_5634() { return class_3419.field_15254; }

    private float fallDistance;

    public void method_38785() { fallDistance = 0; }

    public boolean method_5687(int level) { return false; }

    public class_8109 method_48923() { return new class_8109(); }

    /** Last tick's rotation, for drawing between ticks. */
    public float field_5982, field_6004;
    private boolean invulnerable, customNameVisible;

    public void method_5838(int id) { this.id = id; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_5836(float partialTick) { return method_33571(); }

    private boolean noGravity, invisible;

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }

    private final class_7422 positionCodec = new class_7422();

    public class_7422 method_43389() { return positionCodec; }

    public void method_43391(double x, double y, double z) { positionCodec.method_43494(new class_243(x, y, z)); }

    /** Position at the start of the tick (xo, yo, zo). */
    public double field_6014, field_6036, field_5969;

    public void method_5847(float yaw) { this.headYaw = yaw; }

    /** isInvisible. */
    public boolean method_5767() { return false; }

    /** The view vector at the partial tick. */
    public class_243 method_5828(float partialTick) { return class_243.method_1030(method_36455(), method_36454()); }
}
