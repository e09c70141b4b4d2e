/*
 * Post-processes the box returned by method_5830, widening it by an extent from Armor3DCulling.
 * This only happens for class_1309 entities whose level returns true from method_8608. The extent
 * is cached on the entity and recomputed only when the tick counter field_6012 or the
 * Armor3DModels generation changes, so repeated calls within one tick reuse a single result. A
 * null extent, whether because no extent applies or because computing it threw, leaves the box
 * untouched.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DCulling;
import com.ralverix.townextend.client.armor3d.Armor3DModels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityCullingArmor3DMixin {

    /**
     * The field_6012 value when the cached extent was computed; together with townextend$cullGen
     * it forms the cache key.
     */
    @Unique
    private int townextend$cullTick;
    /**
     * The Armor3DModels generation seen at compute time, so a generation change forces
     * recomputation even within the same tick.
     */
    @Unique
    private int townextend$cullGen;
    /**
     * The cached extent, where null means the box is returned unchanged.
     */
    @Unique
    private float[] townextend$cullExt;

    @Inject(method = "method_5830", at = @At("RETURN"), cancellable = true, require = 0)
    private void townextend$armor3dCullingBox(CallbackInfoReturnable<class_238> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (!(self instanceof class_1309 living) || !self.method_37908().method_8608()) {
            return;
        }
        int gen = Armor3DModels.generation();
        // Example: three calls at field_6012 = 40 with generation 2 compute the extent once, and
        // the first call at 41, or after the generation becomes 3, recomputes it. Both fields
        // start at 0, so a first call at tick 0 with generation 0 keeps the initial null extent.
        if (townextend$cullTick != self.field_6012 || townextend$cullGen != gen) {
            townextend$cullTick = self.field_6012;
            townextend$cullGen = gen;
            float[] ext = null;
            // A throw is swallowed and cached as null, so a failing entity is retried once per
            // tick instead of on every call.
            try {
                ext = Armor3DCulling.extent(living);
            } catch (Throwable ignored) {
            }
            townextend$cullExt = ext;
        }
        float[] ext = townextend$cullExt;
        if (ext == null) {
            return;
        }
        class_238 box = cir.getReturnValue();
        // A null box from the original method is passed through untouched.
        if (box != null) {
            cir.setReturnValue(Armor3DCulling.expand(box, ext));
        }
    }
}
