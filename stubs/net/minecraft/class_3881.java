// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ArmedModel. */
public interface class_3881 {
    void method_2803(class_1306 arm, class_4587 poseStack);
}
