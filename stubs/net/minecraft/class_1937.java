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

    /** The registries: the stand-in's are global (class_7923). */
    public class_7225.class_7874 method_30349() { return new class_7225.class_7874() {}; }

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

    /** The blocks placed in the stand-in world; everywhere else is air. */
    private final java.util.Map<class_2338, class_2680> blocks = new java.util.HashMap<>();
    private final class_5819 random = new class_5819();
    /** The dimension; a stand-in server has only the overworld. */
    private final class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", "overworld"));

    public class_5321<class_1937> method_27983() { return dimension; }
    public class_5819 method_8409() { return random; }
    public class_2338 method_43126() { return new class_2338(0, 64, 0); }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    /** True when no placed block overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        for (class_2338 p : blocks.keySet()) {
            if (box.method_994(new class_238(p.method_10263(), p.method_10264(), p.method_10260(), p.method_10263() + 1, p.method_10264() + 1, p.method_10260() + 1))) return false;
        }
        return true;
    }

    /** A ray through the placed blocks, in steps of 1/16 block: the first block met, else a miss at the end. */
    public class_3965 method_17742(class_3959 ray) {
        class_243 d = ray.to.method_1020(ray.from);
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() * 16));
        for (int i = 0; i <= steps; i++) {
            class_243 at = ray.from.method_1019(d.method_1021((double) i / steps));
            class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351, at.field_1350);
            if (blocks.containsKey(pos)) return new class_3965(at, false, pos, i == 0);
        }
        return new class_3965(ray.to, true, class_2338.method_49637(ray.to.field_1352, ray.to.field_1351, ray.to.field_1350), false);
    }

    /** Sounds and level events are not played by the stand-in. */
    public void method_8465(class_1657 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 source, float volume, float pitch, long seed) {}
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch) {}
    public void method_20290(int event, class_2338 pos, int data) {}
}
