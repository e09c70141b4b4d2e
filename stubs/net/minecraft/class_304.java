// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** KeyMapping: a named key with its bound code, whether it is down and the clicks not yet consumed. */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final String name;
    private class_3675.class_307 type;
    private int key;
    private final String category;
    private boolean down;
    private int clicks;

    public class_304(String name, int key, String category) {
        this(name, class_3675.class_307.field_1668, key, category);
    }

    public class_304(String name, class_3675.class_307 type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String method_1431() { return name; }

    public String method_1423() { return category; }

    public boolean method_1434() { return down; }

    /** One pending click, consumed. */
    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Host side: the keyboard key with this GLFW code goes down (one click) or up. */
    public static void key(int code, boolean down) {
        class_3675.key(code, down);
        for (class_304 k : ALL) {
            if (k.type != class_3675.class_307.field_1668 || k.key != code) continue;
            if (down) k.clicks++;
            k.down = down;
        }
    }

    /**
     * Host side: the mappings of that name take the key options.txt gives them: `key.keyboard.`
     * and a letter or digit, `key.keyboard.unknown` (none), `key.mouse.left`, `right` or `middle`.
     */
    static void bind(String name, String key) {
        String k = key.replaceFirst("^key\\.(keyboard|mouse)\\.", "");
        boolean mouse = key.startsWith("key.mouse.");
        int code = mouse ? java.util.List.of("left", "right", "middle").indexOf(k)
                : k.matches("[a-z0-9]") ? Character.toUpperCase(k.charAt(0)) : -1;
        if (code < 0 && !k.equals("unknown")) return;
        for (class_304 m : ALL) {
            if (!m.name.equals(name)) continue;
            m.type = mouse ? class_3675.class_307.field_1672 : class_3675.class_307.field_1668;
            m.key = code;
        }
    }

    public void method_23481(boolean down) { this.down = down; }

    /** Host side: the key it is bound to (Fabric reads it through an accessor). */
    public class_3675.class_306 boundKey() { return new class_3675.class_306(type, key); }

    /** isUnbound. */
    public boolean method_1415() { return key == -1; }

    /** The bound key's name as shown in Controls: the letter or digit, else its code. */
    public class_2561 method_16007() {
        if (type == class_3675.class_307.field_1672) return class_2561.method_43470("Button " + (key + 1));
        return class_2561.method_43470(key >= 32 && key < 127 ? String.valueOf((char) key) : key == -1 ? "Not bound" : "Key " + key);
    }
}
