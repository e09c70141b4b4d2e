// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** InventoryScreen: the entity preview it draws (nothing here). */
public class class_490 {
    public static void method_2486(class_332 graphics, int x1, int y1, int x2, int y2, int scale, float yOffset,
            float mouseX, float mouseY, class_1309 entity) {}

    public static void method_48472(class_332 graphics, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, class_1309 entity) {}
}
