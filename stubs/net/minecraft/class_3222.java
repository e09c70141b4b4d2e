// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.server.MinecraftServer;

/** ServerPlayer: its server, connection, chat and open menu. */
public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public class_3244 field_13987;
    private boolean disconnected;
    private int nextContainerId;
    /** Payload ids the player's client takes (the channels its mods announced). */
    private final Set<class_2960> channels = new HashSet<>();

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        super(level, profile);
        this.field_13995 = server;
        this.field_13987 = new class_3244(this);
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); }

    public boolean method_14239() { return disconnected; }

    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }

    public Set<class_2960> channels() { return channels; }

    public boolean canReceive(class_2960 id) { return channels.contains(id); }

    @Override
    public void method_43496(class_2561 message) {
        field_13995.chat(this, message);
    }

    /** Opens a menu; the client is told through the server's screen listener. */
    public OptionalInt method_17355(class_3908 provider) {
        if (provider == null) return OptionalInt.empty();
        int id = ++nextContainerId;
        class_1703 menu = provider.createMenu(id, method_31548(), this);
        if (menu == null) return OptionalInt.empty();
        this.field_7512 = menu;
        field_13995.openedMenu(this, menu, provider.method_5476());
        return OptionalInt.of(id);
    }

    public void method_7346() {
        this.field_7512 = null;
    }

    public final class_3225 field_13974 = new class_3225();
    private class_1297 camera = this;

    public boolean method_7336(class_1934 mode) {
        if (field_13974.method_14257() == mode) return false;
        field_13974.setGameMode(mode);
        return true;
    }

    @Override
    public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; }

    @Override
    public boolean method_7337() { return field_13974.method_14257() == class_1934.field_9220; }

    /** The entity the player sees through; null means the player itself. */
    public void method_14224(class_1297 entity) { this.camera = entity == null ? this : entity; }
    public class_1297 method_14242() { return camera; }

    public void method_14251(class_3218 level, double x, double y, double z, float yaw, float pitch) {
        if (level != method_37908()) method_5731(new class_5454(level, new class_243(x, y, z), class_243.field_1353, yaw, pitch, class_5454.field_52245));
        else method_5808(x, y, z, yaw, pitch);
    }

    /** An operator of the level the host gives its players (townextend.opLevel, 4 by default). */
    @Override
    public boolean method_5687(int level) { return Integer.getInteger("townextend.opLevel", 4) >= level; }
}
