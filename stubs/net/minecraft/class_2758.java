// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** IntegerProperty: a number block-state property. */
public class class_2758 extends class_2769<Integer> {
    @Override
    public java.util.Optional<Integer> method_11900(String value) {
        try {
            return java.util.Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return java.util.Optional.empty();
        }
    }
}
