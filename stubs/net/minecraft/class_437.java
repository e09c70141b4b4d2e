// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Screen: title, size, input and lifecycle; it draws nothing of its own. */
public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    /** Opened (or resized): takes the client and size, then init(). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {}

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    /** The blurred world behind the screen: nothing is drawn. */
    protected void method_57734(float partialTick) {}

    public void method_25393() {}

    public boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Escape closes the screen when it allows it. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean method_25400(char chr, int modifiers) { return false; }

    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}

    public boolean method_25421() { return true; }

    /** Ctrl+V: the host presses one key at a time with no modifier held, so never. */
    public static boolean method_25437(int keyCode) { return false; }

    public void method_16014(double mouseX, double mouseY) {}
}
