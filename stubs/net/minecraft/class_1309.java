// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** LivingEntity: health and equipment. */
public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health = 20f;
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
    public boolean method_6128() { return fallFlying; }
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }
}
