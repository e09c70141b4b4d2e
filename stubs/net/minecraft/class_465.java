// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** AbstractContainerScreen: a panel over a menu; background, then labels in panel coordinates. */
public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected final T field_2797;
    protected final class_1661 field_29347;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;

    protected class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = menu;
        this.field_29347 = inventory;
    }

    @Override
    public T method_17577() { return field_2797; }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    /**
     * Draws the background and the labels only; Minecraft's version also draws the widgets, the
     * slots with their items and the carried item.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_2389(graphics, partialTick, mouseX, mouseY);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(field_2776, field_2800, 0f);
        method_2388(graphics, mouseX, mouseY);
        graphics.method_51448().method_22909();
    }

    protected abstract void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY);

    /**
     * Only the title is drawn; Minecraft's version also draws the player inventory's title.
     */
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51439(field_22793, field_22785, 8, 6, 0x404040, false);
    }

    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {}
}
