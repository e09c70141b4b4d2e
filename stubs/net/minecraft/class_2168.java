// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** CommandSourceStack: who runs a command (a player or the server console) and at what level. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int permission;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_1297 entity, int permission, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.permission = permission;
        this.silent = silent;
    }

    public MinecraftServer method_9211() { return server; }
    public class_1297 method_9228() { return entity; }
    public class_3222 method_44023() { return entity instanceof class_3222 p ? p : null; }
    public boolean method_43737() { return entity instanceof class_3222; }
    public String method_9214() { return entity == null ? "Server" : entity.method_5477().getString(); }
    public class_2561 method_9223() { return class_2561.method_43470(method_9214()); }
    public boolean method_9259(int level) { return permission >= level; }
    public int permissionLevel() { return permission; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public class_2168 method_9206(int level) { return new class_2168(server, entity, level, silent); }
    public class_2168 method_9217() { return new class_2168(server, entity, permission, true); }

    /**
     * The broadcast flag is ignored here; in Minecraft a true value also tells other operators and
     * the server log.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcast) {
        if (!silent) method_45068(message.get());
    }

    /**
     * Sent in plain style, while Minecraft shows failure messages in red.
     */
    public void method_9213(class_2561 message) {
        if (!silent) method_45068(message);
    }

    public void method_45068(class_2561 message) {
        if (entity instanceof class_3222 p) p.method_43496(message);
        else if (server != null) server.console(message);
    }
}
