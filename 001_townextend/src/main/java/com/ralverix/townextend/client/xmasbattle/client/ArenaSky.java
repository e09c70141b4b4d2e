package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.client.fx.ArenaFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_5294;

// Dimension effects for the arena: the fog colour follows the arena palette
// from ArenaFx.
@Environment(EnvType.CLIENT)
public final class ArenaSky extends class_5294 {
    public ArenaSky() {
        // NaN cloud height: no cloud layer.
        super(Float.NaN, false, class_5294.class_5401.field_25639, false, false);
    }

    @Override
    public class_243 method_28112(class_243 fogColor, float brightness) {
        // The incoming fog colour and brightness are ignored. The palette int is read as 0xRRGGBB,
        // so 0xFF8000 gives (1.0, about 0.502, 0.0).
        int c = ArenaFx.fogColor();
        return new class_243(((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0);
    }

    @Override
    public boolean method_28110(int x, int y) {
        return false;
    }
}
