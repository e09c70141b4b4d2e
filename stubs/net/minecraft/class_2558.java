// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClickEvent: an action and its value. */
public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    public class_2559 method_10845() { return action; }

    public String method_10844() { return value; }

    public enum class_2559 { field_11749, field_11750, field_11745, field_21462 }
}
