package com.ralverix.townextend.client.armor3d;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

/**
 * Namespace de assets armor3d: el oficial {@value #NS} y el legacy
 * {@value #NS_LEGACY}, leido por compatibilidad. El oficial primero,
 * legacy como respaldo, y el oficial cuando no hay manager.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DAssets {
    public static final String NS = "townextend";
    public static final String NS_LEGACY = "hubextend";

    private Armor3DAssets() {}

    public static class_2960 main(String path) {
        return class_2960.method_60655(NS, path);
    }

    public static class_2960 legacy(String path) {
        return class_2960.method_60655(NS_LEGACY, path);
    }

    /** Primer namespace (oficial > legacy) donde existe el recurso; si no
     *  existe en ninguno o no hay manager, el oficial. */
    public static class_2960 resolve(class_3300 mgr, String path) {
        class_2960 preferred = main(path);
        // Without a manager nothing can be checked, so the official id is returned.
        if (mgr == null) return preferred;
        if (mgr.method_14486(preferred).isPresent()) return preferred;
        class_2960 fallback = legacy(path);
        if (mgr.method_14486(fallback).isPresent()) return fallback;
        // If the resource exists in neither namespace, callers get the official id and any later
        // read fails under that name.
        return preferred;
    }

    public static boolean exists(class_3300 mgr, String path) {
        // Unlike resolve, a missing manager gives false here.
        if (mgr == null) return false;
        return mgr.method_14486(main(path)).isPresent()
                || mgr.method_14486(legacy(path)).isPresent();
    }
}
