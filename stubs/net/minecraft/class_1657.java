// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Player: profile, abilities, inventory and open menu. */
public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory;
    public class_1703 field_7512;

    public class_1657(class_1937 level, GameProfile profile) {
        super(class_1299.field_6097, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.name = profile.getName();
        this.inventory = new class_1661(this);
    }

    public GameProfile method_7334() { return profile; }
    public class_1656 method_31549() { return abilities; }
    public class_1661 method_31548() { return inventory; }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_7391() : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.method_5447(inventory.field_7545, stack);
        else super.method_5673(slot, stack);
    }

    public void method_43496(class_2561 message) {}

    public boolean method_7348(class_1664 part) { return true; }

    public void method_7353(class_2561 message, boolean overlay) { method_43496(message); }

    public boolean method_7337() { return false; }

    /** The player's permission level is the host's operator level (townextend.opLevel, default 4). */
    public boolean method_5687(int level) { return Integer.getInteger("townextend.opLevel", 4) >= level; }
}
