// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientPacketListener: the client's connection to the server in play. */
public class class_634 {
    /** Host side: where the commands the client sends go (the host's chat line). */
    public static java.util.function.Consumer<String> commands = command -> {};

    /** sendCommand: a command as typed in chat, without its slash. */
    public void method_45730(String command) { commands.accept(command); }

    /** The tab list: the stand-in's server sends no player infos, so none is found. */
    public class_640 method_2871(java.util.UUID id) { return null; }

    public class_640 method_2874(String name) { return null; }

    /** The registries: the stand-in's are global (class_7923). */
    public class_7225.class_7874 method_29091() { return new class_7225.class_7874() {}; }
}
