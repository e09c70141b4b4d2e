// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BooleanProperty: a true/false block-state property. */
public class class_2746 extends class_2769<Boolean> {
    @Override
    public java.util.Optional<Boolean> method_11900(String value) {
        return "true".equals(value) || "false".equals(value) ? java.util.Optional.of(Boolean.parseBoolean(value)) : java.util.Optional.empty();
    }
}
