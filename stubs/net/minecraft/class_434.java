// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ReceivingLevelScreen: the loading screen shown while the level arrives. */
public class class_434 extends class_437 {
    public class_434() {
        super(class_2561.method_43473());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {}
}
