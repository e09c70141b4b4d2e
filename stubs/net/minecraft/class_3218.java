// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** ServerLevel. */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() { return server; }

    private final class_3215 chunks = new class_3215();

    public java.util.List<class_3222> method_18456() {
        java.util.List<class_3222> out = new java.util.ArrayList<>();
        for (class_1297 e : entities()) if (e instanceof class_3222 p) out.add(p);
        return out;
    }

    public class_1297 method_14190(java.util.UUID id) {
        for (class_1297 e : entities()) if (e.method_5667().equals(id)) return e;
        return null;
    }

    public class_3215 method_14178() { return chunks; }

    /** Host side: one tick of the level's mobs, each running its aiStep (the stand-in ticks no other entity). */
    public void tickMobs() {
        for (class_1297 e : java.util.List.copyOf(entities())) if (e instanceof class_1308 m && !m.method_31481()) m.method_6007();
    }
}
