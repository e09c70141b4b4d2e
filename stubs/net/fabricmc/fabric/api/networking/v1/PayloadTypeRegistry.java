// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Keeps the real registrations: one codec per payload id and direction. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("c2s");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("s2c");

    private final String side;
    private final Map<class_2960, Entry> entries = new LinkedHashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public record Entry(class_8710.class_9154<?> type, class_9139<?, ?> codec) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static PayloadTypeRegistry<class_9129> playC2S() { return (PayloadTypeRegistry) C2S; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static PayloadTypeRegistry<class_9129> playS2C() { return (PayloadTypeRegistry) S2C; }

    public <T extends class_8710> class_8710.class_9154<T> register(class_8710.class_9154<T> type, class_9139<? super B, T> codec) {
        if (entries.containsKey(type.comp_2242())) {
            throw new IllegalArgumentException("Packet type " + type.comp_2242() + " is already registered (" + side + ")");
        }
        entries.put(type.comp_2242(), new Entry(type, codec));
        return type;
    }

    /**
     * Host-side lookup by id; Fabric's public registry exposes no such getter.
     */
    public Entry get(class_2960 id) {
        return entries.get(id);
    }

    public Map<class_2960, Entry> entries() {
        return entries;
    }
}
