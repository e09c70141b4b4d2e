// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Camera: where it is. */
public class class_4184 {
    protected class_243 position = class_243.field_1353;

    public class_243 method_19326() { return position; }

    public void setPosition(class_243 position) { this.position = position; }

    private float yaw, pitch;
    private boolean detached;
    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    private final org.joml.Vector3f forwards = new org.joml.Vector3f(0f, 0f, -1f);
    private final org.joml.Vector3f up = new org.joml.Vector3f(0f, 1f, 0f);
    private final org.joml.Vector3f left = new org.joml.Vector3f(-1f, 0f, 0f);

    /** setup: placed at the entity's eyes, looking where it looks. */
    public void method_19321(class_1922 level, class_1297 entity, boolean detached, boolean mirrored, float partialTick) {
        this.detached = detached;
        method_19325(entity.method_36454(), entity.method_36455());
        method_19327(entity.method_23317(), entity.method_23318() + entity.method_5751(), entity.method_23321());
    }

    protected void method_19327(double x, double y, double z) { this.position = new class_243(x, y, z); }

    /** setRotation: the quaternion and the three direction vectors follow yaw and pitch. */
    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180f), -pitch * ((float) Math.PI / 180f), 0f);
        forwards.set(0f, 0f, -1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(-1f, 0f, 0f).rotate(rotation);
    }

    public float method_19329() { return pitch; }

    public float method_19330() { return yaw; }

    public boolean method_19333() { return detached; }

    public org.joml.Quaternionf method_23767() { return rotation; }

    public org.joml.Vector3f method_19335() { return forwards; }

    public org.joml.Vector3f method_19336() { return up; }

    public org.joml.Vector3f method_35689() { return left; }
}
