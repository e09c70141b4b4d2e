// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** LivingEntity: health and equipment. */
public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health = 20f;
    public float field_6283;
    public float field_6220;
    public float field_6241;
    public float field_6259;
    private boolean fallFlying;

    public class_1309(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : method_6079(); }
    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = health; }
    public float method_6063() { return 20f; }
    public class_1306 method_6068() { return class_1306.field_6183; }
    public boolean method_6128() { return fallFlying; }
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }

    /** Movement input: sideways, up, forward. */
    public float field_6212, field_6227, field_6250;
    private boolean jumping;

    public void method_6100(boolean jumping) { this.jumping = jumping; }
    public int method_6096() { return 0; }

    /** Takes the damage from the health; at none left the entity dies. */
    public boolean method_5643(class_1282 source, float amount) {
        if (!method_5805() || amount <= 0) return false;
        method_6033(Math.max(0f, method_6032() - amount));
        if (method_6032() <= 0f) method_31472();
        return true;
    }

    /** lerpTo: the stand-in places the entity there at once. */
    public void method_5759(double x, double y, double z, float yaw, float pitch, int steps) {
        method_5814(x, y, z);
    }

    /** move: the stand-in level has no blocks, so the whole step is taken. */
    public void method_5784(class_1313 type, class_243 v) {
        method_5814(method_23317() + v.field_1352, method_23318() + v.field_1351, method_23321() + v.field_1350);
    }

    /** animateHurt: the red flash, drawn by the renderer. */
    public void method_5879(float yaw) {}

    /**
     * aiStep: on the server the AI step, then the move by the velocity. The stand-in level is flat
     * ground under every entity, which stays on it: the move is the velocity's horizontal part,
     * and the ground's friction slows it down.
     */
    public void method_6007() {
        if (!level.method_8608()) method_6023();
        class_243 v = method_18798();
        method_5784(class_1313.field_6308, new class_243(v.field_1352, 0, v.field_1350));
        method_18800(v.field_1352 * 0.546, 0, v.field_1350 * 0.546);
    }

    /** serverAiStep: the stand-in's living entities have no AI of their own. */
    protected void method_6023() {}
}
