// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

/** Level: the entities in it and its game time. */
public class class_1937 {
    protected final List<class_1297> entities = new ArrayList<>();
    private final boolean client;
    private long gameTime;

    public class_1937(boolean client) {
        this.client = client;
    }

    public boolean method_8608() { return client; }
    public long method_8510() { return gameTime; }
    public void tickTime() { gameTime++; }
    public MinecraftServer method_8503() { return null; }

    public boolean method_8649(class_1297 entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public List<class_1297> entities() {
        entities.removeIf(class_1297::method_31481);
        return entities;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities()) {
            if (e != except && e.method_5829().method_994(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 e : entities()) if (e.method_5628() == id) return e;
        return null;
    }
}
