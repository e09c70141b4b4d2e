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
    private final class_1041 window = new class_1041();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    private class_310() {}

    public static class_310 method_1551() { return INSTANCE; }

    /** Closes the open screen (removed) and opens the new one (init at the window's GUI size). */
    public void method_1507(class_437 screen) {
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

    public class_1060 method_1531() { return textureManager; }

    public class_1041 method_22683() { return window; }
}
