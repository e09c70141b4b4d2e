package com.ralverix.townextend.cosmeticv2;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Where a cosmetic is drawn: offset in blocks (+y up), rotation in degrees and a uniform scale.
 */
public record CosmeticV2Transform(float x, float y, float z, float rotX, float rotY, float rotZ, float scale) {

    public static final CosmeticV2Transform DEFAULT = new CosmeticV2Transform(0f, 0f, 0f, 0f, 0f, 0f, 1f);

    /**
     * Seven floats in component order.
     */
    public static final class_9139<class_9129, CosmeticV2Transform> STREAM_CODEC = class_9139.method_56437(
            (buf, t) -> {
                buf.method_52941(t.x);
                buf.method_52941(t.y);
                buf.method_52941(t.z);
                buf.method_52941(t.rotX);
                buf.method_52941(t.rotY);
                buf.method_52941(t.rotZ);
                buf.method_52941(t.scale);
            },
            buf -> new CosmeticV2Transform(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
}
