/*
 * Wires the battle client into Fabric's lifecycle. Each server-to-client packet type gets a
 * receiver that runs its handler on the client thread. The start and end client ticks drive
 * controls, prediction, animation, effects and bars, and the world and HUD render events draw
 * effects, bars and the HUD. State lives in the static helpers it calls, and reset clears all of
 * them when the world goes away, on disconnect and on join. Most per-tick and reset steps run
 * through guard, so a failing subsystem logs once under its label and the later steps still run.
 */
package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.client.fx.ArenaFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.ComboFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.FxEngine;
import com.ralverix.townextend.client.xmasbattle.client.fx.MoveFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Puppet;
import com.ralverix.townextend.client.xmasbattle.client.hud.Hud;
import com.ralverix.townextend.client.xmasbattle.client.hud.Log;
import com.ralverix.townextend.client.xmasbattle.client.hud.MoveScreen;
import com.ralverix.townextend.client.xmasbattle.client.hud.Proj;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entry: registers receivers, keybinds, tick and render hooks, and resets state when leaving a world. */
@Environment(EnvType.CLIENT)
public final class CcbClient implements ClientModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");
    /**
     * Set on the first world-less tick once reset has run, and cleared on any tick with a world,
     * so each unload triggers exactly one reset.
     */
    private static boolean wiped;

    /**
     * Labels that have already logged a failure; it is never cleared, not even by reset, so each
     * label logs at most once per client session.
     */
    private static final Set<String> WARNED = new HashSet<>();

    @Override
    public void onInitializeClient() {
        CustomCobbleBattle.init();

        // The three bindings are kept in static fields on Ctrl; a key code of -1 gives them no
        // default key.
        Ctrl.toggleKey = KeyBindingHelper.registerKeyBinding(new class_304("key.xmasbattle.toggle", class_3675.class_307.field_1668, -1, "key.categories.xmasbattle"));
        Ctrl.menuKey = KeyBindingHelper.registerKeyBinding(new class_304("key.xmasbattle.moves", class_3675.class_307.field_1668, -1, "key.categories.xmasbattle"));
        Ctrl.healKey = KeyBindingHelper.registerKeyBinding(new class_304("key.xmasbattle.heal", class_3675.class_307.field_1668, -1, "key.categories.xmasbattle"));

        // Each payload is handled on the client thread; on() hops there when needed.
        ClientPlayNetworking.registerGlobalReceiver(Packets.StateS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> Ctrl.apply(pl)));
        // The log and feel handlers each have their own try, so a failure in one still lets the
        // other run; an exception from MoveFx.on leaves the runnable before either is reached.
        ClientPlayNetworking.registerGlobalReceiver(Packets.FxS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> {
                    MoveFx.on(pl);
                    try { Log.fx(pl); } catch (Throwable t) { warnOnce("battle log", t); }
                    try { Feel.fx(pl); } catch (Throwable t) { warnOnce("combat feel", t); }
                }));
        ClientPlayNetworking.registerGlobalReceiver(Packets.HitS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> WorldHud.hit(pl)));
        ClientPlayNetworking.registerGlobalReceiver(Packets.BarsS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> WorldHud.bars(pl)));
        ClientPlayNetworking.registerGlobalReceiver(Packets.MenuS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> MoveScreen.open(pl)));
        // Sync and kick packets go to Pred, which is also ticked first at the end of every client
        // tick.
        ClientPlayNetworking.registerGlobalReceiver(Packets.SyncS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> Pred.onSync(pl)));
        ClientPlayNetworking.registerGlobalReceiver(Packets.KickS2C.TYPE,
                (pl, ctx) -> on(ctx.client(), () -> Pred.onKick(pl)));

        // Reset once when the world goes away.
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            // Without a world, reset runs only on the first such tick, not on every tick spent in
            // menus.
            if (mc.field_1687 == null) {
                if (!wiped) reset();
                wiped = true;
            } else {
                wiped = false;
            }
            // Called on every tick, with or without a world, after any reset for that tick, and
            // not wrapped in guard.
            Ctrl.startTick(mc);
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // These run in this fixed order each tick, prediction first and bars last; because
            // each has its own guard label, a throw in one does not skip the ones after it.
            guard("prediction", Pred::tick);
            guard("controls", () -> Ctrl.endTick(mc));
            guard("stride", () -> Stride.tick(mc));
            guard("bodies", () -> Puppet.tick(mc));
            guard("combat feel", () -> Feel.tick(mc));
            guard("effects", FxEngine::tick);
            guard("hit physics", ComboFx::tick);
            guard("arenas", () -> ArenaFx.tick(mc));
            guard("bars", WorldHud::tick);
        });

        WorldRenderEvents.AFTER_TRANSLUCENT.register(ctx -> {
            // Proj.capture receives the render context before FxEngine and WorldHud render from
            // it.
            Proj.capture(ctx);
            FxEngine.render(ctx);
            WorldHud.render(ctx);
        });
        HudRenderCallback.EVENT.register((g, delta) -> {
            // A HUD failure logs once under the HUD label and the frame goes on.
            try {
                Hud.render(g, delta.method_60637(false));
            } catch (Throwable t) {
                warnOnce("HUD", t);
            }
        });

        // The disconnect reset is queued with execute, so it runs on the client thread rather than
        // the caller's.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(CcbClient::reset));
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> {
            // Same thread check as on(): reset runs at once on the client thread or is queued, so
            // state from a previous server is cleared on joining a new one.
            if (mc.method_18854()) reset(); else mc.execute(CcbClient::reset);
        });
        // If registering the arena sky fails, only that sky is lost; the failure logs once and
        // startup continues.
        try {
            DimensionRenderingRegistry.registerDimensionEffects(
                    class_2960.method_60655("xmasbattle", "arena"), new ArenaSky());
        } catch (Throwable t) {
            warnOnce("arena sky", t);
        }
        LOG.info("[CustomCobbleBattle] client ready");
    }

    /**
     * Each subsystem is cleared under its own guard so one failure does not stop the others;
     * Quiet.off runs last and outside any guard.
     */
    public static void reset() {
        guard("reset controls", Ctrl::clear);
        guard("reset fx", FxEngine::clear);
        guard("reset world hud", WorldHud::clear);
        guard("reset log", Log::clear);
        guard("reset feel", Feel::clear);
        guard("reset hud", Hud::clear);
        guard("reset move fx", MoveFx::clear);
        guard("reset bodies", Puppet::clear);
        guard("reset arena fx", ArenaFx::clear);
        guard("reset music", Music::clear);
        guard("reset camera", CamRig::reset);
        // Only a MoveScreen is closed; any other open screen stays open.
        guard("reset screen", () -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof MoveScreen) {
                mc.method_1507(null);
            }
        });
        Quiet.off();
    }

    /**
     * Runs r at once when already on the client thread, otherwise queues it with execute.
     */
    private static void on(class_310 mc, Runnable r) {
        if (mc.method_18854()) r.run(); else mc.execute(r);
    }

    private static void guard(String what, Runnable r) {
        try { r.run(); } catch (Throwable t) { warnOnce(what, t); }
    }

    private static void warnOnce(String what, Throwable t) {
        // The throwable is passed to the logger, so the first failure per label is logged with its
        // stack trace; later ones are silent.
        if (WARNED.add(what)) LOG.error("[CustomCobbleBattle] {} failed (shown once)", what, t);
    }
}
