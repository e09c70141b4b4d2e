// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClipContext: a ray through the blocks. */
public class class_3959 {
    final class_243 from, to;

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_3726 context) {
        this.from = from;
        this.to = to;
    }

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        this.from = from;
        this.to = to;
    }

    /** Block: which block shapes the ray meets. */
    public enum class_3960 { field_17558, field_17559, field_23142, field_36338 }

    /** Fluid: which fluids the ray meets. */
    public enum class_242 { field_1348, field_1345, field_1347, field_36338 }
}
