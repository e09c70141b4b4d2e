// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ChatScreen. */
public class class_408 extends class_437 {
    public class_408(String initial) { super(class_2561.method_43470("Chat")); }
}
