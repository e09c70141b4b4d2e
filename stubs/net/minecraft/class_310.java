// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/** Minecraft (the client): player, level, open screen, font, window, sounds, textures and its task queue. */
public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309();
    public final class_329 field_1705 = new class_329();
    public final class_315 field_1690 = new class_315();
    private final class_918 itemRenderer = new class_918();
    private final class_776 blockRenderer = new class_776();
    private final class_898 entityRenderers = new class_898();
    /** The client's resources: the folder townextend.resources (default ./resources), then the classpath. */
    private final class_3300 resources = id -> {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        java.nio.file.Path file = java.nio.file.Path.of(System.getProperty("townextend.resources", "resources")).resolve(path);
        if (java.nio.file.Files.isRegularFile(file)) {
            return java.util.Optional.of(new class_3298(() -> java.nio.file.Files.newInputStream(file)));
        }
        if (class_310.class.getClassLoader().getResource(path) == null) return java.util.Optional.empty();
        return java.util.Optional.of(new class_3298(() -> class_310.class.getClassLoader().getResourceAsStream(path)));
    };
    private final class_1041 window = new class_1041();
    private final class_1144 soundManager = new class_1144();
    private final class_634 connection = new class_634();
    private final class_1071 skinManager = new class_1071();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    private class_310() {}

    public static class_310 method_1551() { return INSTANCE; }

    /** Host side: what the mixins put at the HEAD of setScreen, each given the client and the screen, returning the screen to open. */
    public static final java.util.List<java.util.function.BiFunction<class_310, class_437, class_437>> setScreenHead = new java.util.ArrayList<>();

    /** Closes the open screen (removed) and opens the new one (init at the window's GUI size). */
    public void method_1507(class_437 screen) {
        for (java.util.function.BiFunction<class_310, class_437, class_437> head : setScreenHead) screen = head.apply(this, screen);
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Runs the task on the client thread: queued until the host runs the client's tasks. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs the queued tasks, in order (a task that queues more leaves them to this same run). */
    public void runTasks() {
        if (running) return;
        running = true;
        try {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
        } finally {
            running = false;
        }
    }

    public class_1144 method_1483() { return soundManager; }

    /** The connection to the server while a player is in the game. */
    public class_634 method_1562() { return field_1724 == null ? null : connection; }

    public class_1071 method_1582() { return skinManager; }

    public class_1060 method_1531() { return textureManager; }

    public class_3300 method_1478() { return resources; }

    public class_918 method_1480() { return itemRenderer; }

    public class_776 method_1541() { return blockRenderer; }

    public class_898 method_1561() { return entityRenderers; }

    /** The frame's partial tick: the host draws on whole ticks. */
    public class_9779 method_60646() { return ignoreFrozen -> 0f; }

    public class_1041 method_22683() { return window; }

    private final class_276 mainTarget = new class_276();
    private final class_4599 renderBuffers = new class_4599();
    private final class_5599 entityModels = new class_5599();

    public class_276 method_1522() { return mainTarget; }

    public class_4599 method_22940() { return renderBuffers; }

    public class_5599 method_31974() { return entityModels; }

    /** isPaused: the host never pauses the game. */
    public boolean method_1493() { return false; }

    /** isSameThread: the host runs the client on one thread. */
    public boolean method_18854() { return true; }

    private class_1297 cameraEntity;

    /** The entity the camera follows: the player unless set. */
    public class_1297 method_1560() { return cameraEntity != null ? cameraEntity : field_1724; }

    public void method_1504(class_1297 entity) { this.cameraEntity = entity; }

    private final class_1142 musicManager = new class_1142();

    public class_1142 method_1538() { return musicManager; }
}
