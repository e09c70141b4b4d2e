// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Mob: its navigation and target. */
public class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408();
    private class_1309 target;
    private boolean noAi, persistent;

    public class_1308(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    public class_1408 method_5942() { return navigation; }
    public void method_5980(class_1309 target) { this.target = target; }
    public void method_5977(boolean noAi) { this.noAi = noAi; }
    public void method_5971() { this.persistent = true; }
}
