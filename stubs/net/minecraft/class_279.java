// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PostChain: a chain of post-processing shaders (no GL here). */
public class class_279 implements AutoCloseable {
    @Override
    public void close() {}

    private final java.util.Map<String, Float> uniforms = new java.util.HashMap<>();

    /** Loads the chain's JSON (assets/<namespace>/<path>); a chain that is not there throws, as in the game. */
    public class_279(class_1060 textures, class_3300 resources, class_276 target, class_2960 id) throws java.io.IOException {
        if (resources.method_14486(id).isEmpty()) throw new java.io.FileNotFoundException(id.toString());
    }

    public void method_1259(int width, int height) {}

    public void method_1258(float partialTick) {}

    public void method_57799(String name, float value) { uniforms.put(name, value); }

    /** A target the chain declares; the stand-in chain declares none. */
    public class_276 method_1264(String name) { return null; }
}
