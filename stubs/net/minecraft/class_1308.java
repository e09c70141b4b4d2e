// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mob: its navigation and target, and its server AI step. */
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

    /** Host side: the handlers the mod's mixins put at the head of serverAiStep, in order. */
    public static final java.util.List<java.util.function.BiConsumer<class_1308, CallbackInfo>> serverAiStepHead = new java.util.ArrayList<>();

    /** serverAiStep: the handlers at its head run first, and one may cancel it; the mob has no goals. */
    @Override
    protected void method_6023() {
        CallbackInfo info = new CallbackInfo("method_6023", true);
        for (java.util.function.BiConsumer<class_1308, CallbackInfo> head : serverAiStepHead) {
            head.accept(this, info);
            if (info.isCancelled()) return;
        }
    }
}
