// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SimpleContainer: slots that tell their listeners on every change. */
public class class_1277 implements class_1263 {
    private final class_1799[] items;
    private final List<class_1265> listeners = new ArrayList<>();

    public class_1277(int size) {
        items = new class_1799[size];
        Arrays.fill(items, class_1799.field_8037);
    }

    public void method_5489(class_1265 listener) { listeners.add(listener); }

    @Override
    public int method_5439() { return items.length; }

    @Override
    public class_1799 method_5438(int slot) { return items[slot]; }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items[slot] = stack;
        method_5431();
    }

    @Override
    public void method_5431() {
        for (class_1265 l : List.copyOf(listeners)) l.method_5453(this);
    }
}
