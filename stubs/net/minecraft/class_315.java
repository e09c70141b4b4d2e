// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Options: the camera type, view settings and key mappings (their bindings read from options.txt). */
public class class_315 {
    private class_5498 camera = class_5498.field_26664;

    public class_5498 method_31044() { return camera; }

    public void method_31043(class_5498 camera) { this.camera = camera; }

    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Integer> simulationDistance = new class_7172<>(12);
    private final class_7172<Integer> renderDistance = new class_7172<>(12);

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<Integer> method_42503() { return simulationDistance; }

    /** The view distance in use, in chunks. */
    public int method_38521() { return renderDistance.method_41753(); }

    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1871 = new class_304("key.pickItem", class_3675.class_307.field_1672, 2, "key.categories.gameplay");
    public final class_304 field_1869 = new class_304("key.drop", 81, "key.categories.inventory");
    public final class_304 field_1822 = new class_304("key.inventory", 69, "key.categories.inventory");
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, "key.categories.inventory");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    /** The hotbar keys 1-9. */
    public final class_304[] field_1852 = new class_304[9];
    {
        for (int i = 0; i < 9; i++) field_1852[i] = new class_304("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
    }
    /** hideGui (F1). */
    public boolean field_1842;
    private final class_7172<Double> screenEffectScale = new class_7172<>(1.0);
    private final class_7172<Double> fovEffectScale = new class_7172<>(1.0);
    public class_7172<Double> method_42453() { return screenEffectScale; }
    public class_7172<Double> method_42454() { return fovEffectScale; }

    /** The other vanilla key mappings, on their default keys. */
    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", 47, "key.categories.multiplayer");
    /** All key mappings. */
    public final class_304[] field_1839 = all();

    /**
     * Host side: the key bindings of options.txt in the game folder (lines like
     * `key_key.xmasbattle.toggle:key.keyboard.j`), read once the mods have registered their keys,
     * as the game loads its options after the mods' start.
     */
    public void load(java.nio.file.Path gameDir) {
        java.nio.file.Path file = gameDir.resolve("options.txt");
        if (!java.nio.file.Files.exists(file)) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (line.startsWith("key_") && colon > 0) class_304.bind(line.substring(4, colon), line.substring(colon + 1).trim());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private class_304[] all() {
        java.util.List<class_304> keys = new java.util.ArrayList<>(java.util.List.of(field_1894, field_1881, field_1913, field_1849,
                field_1903, field_1832, field_1867, field_1822, field_1869, field_1886, field_1904, field_1871, field_1890, field_1845, field_1831));
        keys.addAll(java.util.List.of(field_1852));
        return keys.toArray(new class_304[0]);
    }
}
