// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityRenderDispatcher: players get the player renderer. */
public class class_898 {
    private final class_1007 player = new class_1007(new class_5617.class_5618(), false);

    /** Other entities get a renderer that draws nothing. */
    private final class_897<class_1297> plain = new class_897<>() {};

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        return entity instanceof class_742 ? (class_897<? super T>) (class_897<?>) player : plain;
    }
}
