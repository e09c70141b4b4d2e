// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientLevel: the level as the client holds it. */
public class class_638 extends class_1937 {
    public final class_5819 field_9229 = new class_5819();
    /** Particles added, oldest first. */
    public final java.util.List<class_2394> particles = new java.util.ArrayList<>();

    /** The server's level: in a singleplayer game the client level mirrors its entities by id. */
    private final class_1937 server;

    public class_638(class_1937 server) {
        super(true);
        this.server = server;
    }

    /** Its own entities, then the server level's; players are the client's own (the local player). */
    @Override
    public java.util.List<class_1297> entities() {
        java.util.List<class_1297> out = new java.util.ArrayList<>(super.entities());
        for (class_1297 e : server.entities()) if (!(e instanceof class_1657)) out.add(e);
        return out;
    }

    /** A player in this level by UUID; the local player counts as in it. */
    public class_1657 method_18470(java.util.UUID id) {
        for (class_1297 e : entities()) {
            if (e instanceof class_1657 p && p.method_5667().equals(id)) return p;
        }
        class_746 local = class_310.method_1551().field_1724;
        return local != null && local.method_5667().equals(id) ? local : null;
    }

    public void method_8406(class_2394 particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle);
    }

    private static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", "overworld"));
    private final class_631 chunks = new class_631();
    private float rain, thunder;
    private long dayTime;
    private int lightningTicks;

    public class_5321<class_1937> method_27983() { return OVERWORLD; }

    public class_631 method_2935() { return chunks; }

    /** No fluids, and every ray misses; the blocks are the level's placed ones. */
    public class_3610 method_8316(class_2338 pos) { return class_3610.EMPTY; }

    public class_3965 method_17742(class_3959 ray) {
        return new class_3965(ray.to, true, class_2338.method_49637(ray.to.field_1352, ray.to.field_1351, ray.to.field_1350), false);
    }

    public boolean method_18026(class_238 box) { return true; }

    public int method_18120() { return entities().size(); }

    public void method_8466(class_2394 particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle);
    }

    public float method_8430(float partialTick) { return rain; }
    public void method_8519(float rain) { this.rain = rain; }
    public float method_8478(float partialTick) { return thunder * rain; }
    public void method_8496(float thunder) { this.thunder = thunder; }
    public long method_8532() { return dayTime; }
    public void method_8435(long dayTime) { this.dayTime = dayTime; }
    public void method_8509(int ticks) { this.lightningTicks = ticks; }


    /** isLoaded: the whole stand-in level is loaded. */
    public boolean method_8477(class_2338 pos) { return true; }

    /** playLocalSound: the host plays no sound. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean distanceDelay) {}
}
