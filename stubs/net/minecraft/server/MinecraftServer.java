// Stand-in for Minecraft's server, written for this project's build: players, commands, a task queue.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_1703;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/** Runs tasks handed to execute on its own thread at the next tick, as the game's server thread does. */
public class MinecraftServer implements Executor {
    private final class_3324 playerList = new class_3324();
    private final class_2170 commands = new class_2170();
    private final class_3218 overworld = new class_3218(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** What the console printed. */
    public final List<String> consoleLog = new ArrayList<>();
    /** The host's listeners: chat lines to players and menus opened for them. */
    public ChatListener chatListener = (p, m) -> {};
    public MenuListener menuListener = (p, menu, title) -> {};
    private int tickCount;

    public interface ChatListener { void chat(class_3222 player, class_2561 message); }

    public interface MenuListener { void opened(class_3222 player, class_1703 menu, class_2561 title); }

    public class_3324 method_3760() { return playerList; }
    public class_2170 method_3734() { return commands; }
    public class_3218 method_30002() { return overworld; }
    public Iterable<class_3218> method_3738() { return List.of(overworld); }
    public int method_3780() { return tickCount; }

    public class_2168 method_3739() { return new class_2168(this, null, 4, false); }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the host calls it every tick, and while waiting for async work). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Host side: one tick of the server: its count, then the level's time and mobs. */
    public void countTick() { tickCount++; overworld.tickTime(); overworld.tickMobs(); }

    public void chat(class_3222 player, class_2561 message) { chatListener.chat(player, message); }

    public void openedMenu(class_3222 player, class_1703 menu, class_2561 title) { menuListener.opened(player, menu, title); }

    public void console(class_2561 message) { consoleLog.add(message.getString()); System.out.println("[console] " + message.getString()); }

    /** The level of a dimension: the overworld, the only one the stand-in has. */
    public class_3218 method_3847(net.minecraft.class_5321<net.minecraft.class_1937> dimension) {
        return overworld.method_27983() == dimension ? overworld : null;
    }
}
