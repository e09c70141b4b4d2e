// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** ByteBufCodecs: the primitive codecs over class_2540. */
public final class class_9135 {
    public static final class_9139<class_2540, Boolean> field_48547 = class_9139.method_56437(class_2540::method_52964, class_2540::readBoolean);
    public static final class_9139<class_2540, Integer> field_48550 = class_9139.method_56437(class_2540::method_10804, class_2540::method_10816);
    public static final class_9139<class_2540, Integer> field_49675 = class_9139.method_56437(class_2540::method_53002, class_2540::readInt);
    public static final class_9139<class_2540, Float> field_48552 = class_9139.method_56437(class_2540::method_52941, class_2540::readFloat);
    public static final class_9139<class_2540, Double> field_48553 = class_9139.method_56437(class_2540::method_52940, class_2540::readDouble);
    public static final class_9139<class_2540, Long> field_54505 = class_9139.method_56437(class_2540::method_52974, class_2540::readLong);
    public static final class_9139<class_2540, String> field_48554 = method_56364(32767);
    public static final class_9139<class_2540, byte[]> field_48987 = class_9139.method_56437(class_2540::method_10813, class_2540::method_10795);

    private class_9135() {}

    public static class_9139<class_2540, String> method_56364(int max) {
        return class_9139.method_56437((buf, s) -> buf.method_10788(s, max), buf -> buf.method_10800(max));
    }

    public static <B extends class_2540, V> Function<class_9139<B, V>, class_9139<B, List<V>>> method_56363() {
        return codec -> class_9139.method_56437((buf, list) -> {
            buf.method_10804(list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int n = buf.method_10816();
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }
}
