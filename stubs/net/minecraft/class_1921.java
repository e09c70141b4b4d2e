// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** RenderType: the kind of draw and its texture. */
public class class_1921 {
    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public class_2960 texture() { return texture; }

    /**
     * Only a name and the texture are kept; the game's render type also carries its shader and
     * draw state, none of which exists here.
     */
    public static class_1921 method_23572(class_2960 texture) { return new class_1921("entity_solid", texture); }

    public static class_1921 method_23576(class_2960 texture) { return new class_1921("entity_cutout", texture); }

    public static class_1921 method_23578(class_2960 texture) { return new class_1921("entity_cutout_no_cull", texture); }

    public static class_1921 method_23580(class_2960 texture) { return new class_1921("entity_translucent", texture); }

    public static class_1921 method_51784() { return new class_1921("gui", null); }

    @Override
    public String toString() { return name + "[" + texture + "]"; }

    public static class_1921 method_23026(class_2960 texture) { return new class_1921("eyes", texture); }

    public static class_1921 method_24469(class_2960 texture) { return new class_1921("entity_shadow", texture); }
}
