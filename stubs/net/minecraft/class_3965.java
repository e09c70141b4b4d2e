// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BlockHitResult. */
public class class_3965 extends class_239 {
    private final boolean miss;
    private final class_2338 pos;
    private final boolean inside;

    public class_3965(class_243 location, boolean miss, class_2338 pos, boolean inside) {
        super(location);
        this.miss = miss;
        this.pos = pos;
        this.inside = inside;
    }

    @Override
    public class_240 method_17783() { return miss ? class_240.field_1333 : class_240.field_1332; }

    public class_2338 method_17777() { return pos; }

    public boolean method_17781() { return inside; }
}
