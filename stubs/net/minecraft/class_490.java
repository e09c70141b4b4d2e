// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** InventoryScreen: the player's inventory panel and the entity preview it draws (nothing here). */
public class class_490 extends class_465<class_1723> {
    public class_490(class_1657 player) {
        super(new class_1723(), player.method_31548(), class_2561.method_43471("container.crafting"));
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {}

    public static void method_2486(class_332 graphics, int x1, int y1, int x2, int y2, int scale, float yOffset,
            float mouseX, float mouseY, class_1309 entity) {}

    public static void method_48472(class_332 graphics, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, class_1309 entity) {}
}
