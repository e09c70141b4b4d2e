// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityModelSet: the baked model parts by layer. */
public class class_5599 {
    public class_630 method_32072(class_5601 layer) { return new class_630(class_5603.method_22918(0f, 0f, 0f)); }
}
