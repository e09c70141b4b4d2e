/*
 * Keeps server updates from overriding an entity that passes Pred.holds; HEAD hooks cancel vanilla
 * handling for such entities. Movement and teleport packets still report the server position to
 * Pred.serverAt without moving the entity. Velocity and head packets are dropped, and data packets
 * lose only their pose entry. Every hook first needs class_310.method_1551() to be non-null and
 * method_18854() to be true; otherwise nothing is intercepted.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.client.Pred;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2684;
import net.minecraft.class_2726;
import net.minecraft.class_2739;
import net.minecraft.class_2743;
import net.minecraft.class_2777;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7422;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {

    /** Our predicted entity with this id, else null. */
    private static class_1297 ccb$ours(int id) {
        class_310 mc = class_310.method_1551();
        // Any missing piece (no instance, method_18854() false, or no field_1687) yields null,
        // which every caller treats as not ours.
        if (mc == null || !mc.method_18854() || mc.field_1687 == null) return null;
        class_1297 e = mc.field_1687.method_8469(id);
        return Pred.holds(e) ? e : null;
    }

    /**
     * Entity variant for hooks that resolve the entity from the packet themselves. It skips the
     * field_1687 check because those callers have already made it.
     */
    private static boolean ccb$ours(class_1297 e) {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_18854() && Pred.holds(e);
    }

    /** Server movement updates never override the locally predicted entity. */
    @Inject(method = "method_11155", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$move(class_2684 packet, CallbackInfo cb) {
        class_310 mc = class_310.method_1551();
        if (mc == null || !mc.method_18854() || mc.field_1687 == null) return;
        class_1297 e = packet.method_11645(mc.field_1687);
        if (!ccb$ours(e)) return;
        // Only when method_22826() is true are the packet's three values combined with c into v. v
        // is written back into c and recorded with Pred.serverAt, while the entity stays where it
        // is.
        if (packet.method_22826()) {
            class_7422 c = e.method_43389();
            class_243 v = c.method_43489(packet.method_36150(),
                    packet.method_36151(), packet.method_36152());
            c.method_43494(v);
            Pred.serverAt(v.field_1352, v.field_1351, v.field_1350); // remember, don't move
        }
        cb.cancel(); // drop the whole packet
    }

    @Inject(method = "method_11086", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$teleport(class_2777 packet, CallbackInfo cb) {
        class_1297 e = ccb$ours(packet.method_11916());
        if (e == null) return;
        // The server position reaches only method_43391 and Pred.serverAt; the cancel below keeps
        // the vanilla handler from moving the entity.
        e.method_43391(packet.method_11917(), packet.method_11919(), packet.method_11918());
        Pred.serverAt(packet.method_11917(), packet.method_11919(), packet.method_11918());
        cb.cancel();
    }

    /** Server velocity is ignored; the client integrates its own motion. */
    @Inject(method = "method_11132", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$motion(class_2743 packet, CallbackInfo cb) {
        if (ccb$ours(packet.method_11818()) != null) cb.cancel();
    }

    @Inject(method = "method_11139", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$head(class_2726 packet, CallbackInfo cb) {
        class_310 mc = class_310.method_1551();
        if (mc == null || !mc.method_18854() || mc.field_1687 == null) return;
        if (ccb$ours(packet.method_11786(mc.field_1687))) cb.cancel();
    }

    /** Strips the pose entry from data updates for our entity and applies the rest directly. */
    @Inject(method = "method_11093", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$data(class_2739 packet, CallbackInfo cb) {
        class_1297 e = ccb$ours(packet.comp_1127());
        if (e == null) return;
        int poseId = Cobble.poseDataId();
        if (poseId < 0) return; // pose id unknown

        // Example: with three entries, one of them with id poseId, keep ends up with two, so the
        // packet is cancelled and the two are applied directly. If the pose entry was the only
        // one, keep is empty and nothing is applied.
        List<class_2945.class_7834<?>> all = packet.comp_1128();
        List<class_2945.class_7834<?>> keep = new ArrayList<>(all.size());
        for (class_2945.class_7834<?> entry : all) {
            if (entry.comp_1115() != poseId) keep.add(entry);
        }
        if (keep.size() == all.size()) return; // no pose change — leave the packet alone
        cb.cancel();
        if (!keep.isEmpty()) e.method_5841().method_12779(keep); // apply the remaining entries
    }
}
