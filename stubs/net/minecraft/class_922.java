// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** LivingEntityRenderer: its model and its layers. */
public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected M field_4737;
    protected final java.util.List<class_3887<T, M>> field_4738 = new java.util.ArrayList<>();

    protected class_922(M model) {
        this.field_4737 = model;
    }

    @Override
    public M method_4038() { return field_4737; }

    protected final boolean method_4046(class_3887<T, M> layer) { return field_4738.add(layer); }
}
