package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.client.xmasbattle.client.fx.UltShow;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_3675;

/**
 * Client side of the Christmas mode: listens for the server's
 * {@code customchristmas} packets, opens the screen each opcode asks for and
 * reads the mode's keys. Unknown opcodes are ignored.
 */
@Environment(EnvType.CLIENT)
public final class XmasClient {

    /** The last menu state the server sent. */
    static JsonObject menu = new JsonObject();

    private XmasClient() {
    }

    private static net.minecraft.class_304 itemsKey;
    private static net.minecraft.class_304 ultKey;
    private static net.minecraft.class_304 shopKey;

    /** Key states from the previous tick, so a held key acts only once. */
    private static boolean ultWas;
    private static boolean gWas;
    private static boolean hWas;
    private static boolean rWas;

    /** Set once the world is gone, so leaving it resets only once. */
    private static boolean wiped;

    /** Registers the packet receiver, the key bindings and the client events. */
    public static void register() {
        XmasElves.register();
        XmasLanding.register();
        XmasPackets.registerTypes();

        // If registering the receiver throws, the key bindings and events below are still set up.
        // Only incoming packets are lost.
        try {
            ClientPlayNetworking.registerGlobalReceiver(XmasPackets.S2C.TYPE,
                    (payload, context) -> context.client().execute(() -> {
                        try {
                            apply(payload.op(), payload.json());
                        } catch (Throwable t) {
                            // Never let one payload take the client down.
                            System.err.println("[TownExtend] christmas: " + t);
                        }
                    }));
        } catch (Throwable t) {
            System.err.println("[TownExtend] christmas: couldn't listen to customchristmas:menu1: " + t);
        }

        itemsKey = net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.registerKeyBinding(new net.minecraft.class_304("TownExtend: Christmas - defense items",
                class_3675.class_307.field_1668,
                -1,
                "TownExtend"));
        shopKey = net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.registerKeyBinding(new net.minecraft.class_304("TownExtend: Christmas - upgrades",
                class_3675.class_307.field_1668,
                -1,
                "TownExtend"));
        ultKey = net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.registerKeyBinding(new net.minecraft.class_304("TownExtend: Christmas - ultimate",
                class_3675.class_307.field_1668,
                -1,
                "TownExtend"));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            // Reset once when the world goes away.
            if (mc.field_1687 == null) {
                // wiped makes the null-world branch reset once per absence rather than every tick.
                // A world appearing clears it, so the next absence resets again.
                if (!wiped) reset();
                wiped = true;
            } else {
                wiped = false;
            }
            // Runs every tick, with or without a world, before any key is read.
            RiftScreen.keep(mc);

            // Raw key reads instead of the bindings: C ult, G items, H potion, R mega.
            boolean ult = fixedKey(mc, 67); // C
            // Edge detection: "ult" is sent only on the tick C goes from up to down, so holding it
            // sends once. ultWas updates even when the mode is inactive.
            if (ult && !ultWas && XmasHud.active() && mc.field_1755 == null) {
                send(XmasPackets.C_USE, "ult");
            }
            ultWas = ult;

            boolean playing = XmasHud.active() && mc.field_1755 == null;
            if (playing) {
                // Runs every tick while playing, so another binding on these keys is released
                // before it can act.
                mute(mc);
            }
            boolean gNow = fixedKey(mc, 71);
            boolean hNow = fixedKey(mc, 72);
            boolean rNow = fixedKey(mc, 82);
            // Only the first of G, H, R in that order acts on a given tick. All three Was flags
            // still update, so a second key pressed on the same tick is lost rather than deferred.
            if (playing && gNow && !gWas) {
                mc.method_1507(new XmasItemsScreen());
            } else if (playing && hNow && !hWas) {
                send(XmasPackets.C_USE, "potion");
            } else if (playing && rNow && !rWas) {
                send(XmasPackets.C_USE, "mega");
            }
            gWas = gNow;
            hWas = hNow;
            rWas = rNow;
            // Drain the bindings so no clicks stay queued.
            while (ultKey.method_1436()) {}
            while (shopKey.method_1436()) {}
            while (itemsKey.method_1436()) {
                if (XmasHud.active() && mc.field_1755 == null) {
                    mc.method_1507(new XmasItemsScreen());
                }
            }
        });

        HudRenderCallback.EVENT.register((g, delta) -> {
            try {
                XmasHud.render(g);
            } catch (Throwable ignored) {
                // The HUD never takes the world down.
            }
        });

        // Clear everything on leaving a server.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(XmasClient::reset));
        // And again on joining, on the client thread.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // Resets in place when method_18854 is true, otherwise queues the reset through
            // c.execute.
            if (c.method_18854()) reset();
            else c.execute(XmasClient::reset);
        });
    }

    /** Drops all Christmas state and closes its screens. */
    static void reset() {
        menu = new com.google.gson.JsonObject();
        // With the edge flags cleared, a key held through a reset counts as a fresh press on the
        // next tick.
        rWas = hWas = gWas = ultWas = false;
        guard(XmasHud::reset);
        guard(XmasLanding::reset);
        guard(XmasElves::reset);
        guard(RiftScreen::over);
        // Close any Christmas screen still open.
        guard(() -> {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Only Christmas screens are closed. Any other screen stays open.
            if (mc.field_1755 instanceof XmasBaseScreen || mc.field_1755 instanceof RiftScreen) mc.method_1507(null);
        });
        guard(XmasUi::forgetModels);
    }

    /** One reset's failure shouldn't cost the rest. */
    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.err.println("[TownExtend] christmas: reset: " + t);
        }
    }

    /**
     * Whether the ult key is down as bound: a bound keyboard key is read
     * directly, anything else falls back to the binding's own state.
     */
    private static boolean ultDown(net.minecraft.class_310 mc) {
        try {
            // Never while a screen owns the keyboard.
            if (mc.field_1755 != null) return false;
            class_3675.class_306 key = net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.getBoundKeyOf(ultKey);
            // Only a keyboard binding with a positive code is read directly. Other bindings use
            // method_1434.
            if (key.method_1442() == class_3675.class_307.field_1668
                    && key.method_1444() > 0) {
                return class_3675.method_15987(
                        mc.method_22683().method_4490(), key.method_1444());
            }
        } catch (Throwable ignored) {
            // fall through
        }
        // The null check covers a call made before register has created the binding.
        return ultKey != null && ultKey.method_1434();
    }

    /** The ult key's name, for prompts. */
    static String ultKeyName() {
        return "C";
    }

    /** Whether a physical GLFW key is down, only while no screen is open. */
    private static boolean fixedKey(net.minecraft.class_310 mc, int glfw) {
        try {
            // With field_1755 set, the key is never read. Anything thrown reads as not down.
            return mc.field_1755 == null
                    && class_3675.method_15987(
                            mc.method_22683().method_4490(), glfw);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Releases other bindings on the mode's keys (V, Z, X, C, G, H, R) so they
     * don't act while playing; the listed basic bindings and the hotbar keys
     * are left alone.
     */
    private static void mute(net.minecraft.class_310 mc) {
        try {
            net.minecraft.class_315 o = mc.field_1690;
            // The keep set is rebuilt on each call, which is every tick while playing.
            java.util.Set<net.minecraft.class_304> keep = new java.util.HashSet<>(java.util.List.of(
                    o.field_1894, o.field_1881, o.field_1913, o.field_1849, o.field_1903, o.field_1832,
                    o.field_1867, o.field_1886, o.field_1904, o.field_1871, o.field_1869, o.field_1822,
                    o.field_1831, o.field_1890, o.field_1845));
            keep.addAll(java.util.Arrays.asList(o.field_1852));
            for (net.minecraft.class_304 k : o.field_1839) {
                if (keep.contains(k)) continue;
                class_3675.class_306 b =
                        net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.getBoundKeyOf(k);
                if (b.method_1442() != class_3675.class_307.field_1668) continue;
                int v = b.method_1444();
                // Only these seven codes are released. Bindings on other keys keep working.
                if (v != 86 && v != 90 && v != 88 && v != 67 && v != 71 && v != 72 && v != 82) continue;
                // Drop queued presses and release the binding.
                while (k.method_1436()) {}
                k.method_23481(false);
            }
        } catch (Throwable ignored) {
        }
    }

    /** The items key's name, for hint lines. */
    static String itemsKeyName() {
        return "G";
    }

    private static void apply(int op, String json) {
        JsonObject o = parse(json);
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Every screen-changing opcode ends a rift ride.
        if (op == XmasPackets.S_DRAFT || op == XmasPackets.S_CHOICE
                || op == XmasPackets.S_HUD || op == XmasPackets.S_RESULT) RiftScreen.over();
        switch (op) {
            case XmasPackets.S_MENU -> {
                // menu is stored before any screen check, so it holds the latest state even when
                // nothing opens.
                menu = o;
                if (mc.field_1755 instanceof XmasScreen s) {
                    s.refresh(o);
                } else if (XmasUi.bool(o, "open")) {
                    // Don't cover a pick, a choice or a rift ride.
                    boolean mustLand = mc.field_1755 instanceof XmasDraftScreen
                            || mc.field_1755 instanceof XmasChoiceScreen
                            || RiftScreen.flying();
                    // With open set but a pick, choice or rift ride up, the menu is stored but not
                    // shown.
                    if (!mustLand) mc.method_1507(new XmasScreen(o));
                }
            }
            case XmasPackets.S_DRAFT -> mc.method_1507(new XmasDraftScreen(o));
            case XmasPackets.S_CHOICE -> {
                // A choice screen already up is refreshed in place.
                if (mc.field_1755 instanceof XmasChoiceScreen c) {
                    c.refresh(o);
                } else {
                    mc.method_1507(new XmasChoiceScreen(o));
                }
            }
            case XmasPackets.S_HUD -> {
                // The HUD takes every S_HUD. Screens close only on phase "wave", and only these
                // three types.
                XmasHud.update(o);
                // A wave starting closes the pick, choice and shop screens.
                if ("wave".equals(XmasUi.str(o, "phase"))) {
                    if (mc.field_1755 instanceof XmasDraftScreen
                            || mc.field_1755 instanceof XmasChoiceScreen
                            || mc.field_1755 instanceof XmasShopScreen) {
                        mc.method_1507(null);
                    }
                }
            }
            case XmasPackets.S_RESULT -> {
                // The HUD is cleared with an empty object before the result screen opens.
                XmasHud.update(new JsonObject());
                mc.method_1507(new XmasResultScreen(o));
            }
            case XmasPackets.S_CLOSE -> {
                // Any XmasBaseScreen subclass is closed. Other screens stay.
                if (mc.field_1755 instanceof XmasBaseScreen) mc.method_1507(null);
            }
            case 40 -> UltShow.play(o);
            case 41 -> XmasShopScreen.show(o);
            case 42 -> RiftScreen.open(o);
            case 43 -> RiftScreen.result(o);
            case 44 -> XmasElves.update(o);
            case 45 -> XmasElves.shake(o);
            case 46 -> XmasLanding.start(o);
            default -> {
                // Unknown opcodes are ignored.
            }
        }
    }

    /** Send one packet, quietly dropped where the server registered nothing. */
    static void send(int op, String text) {
        try {
            if (ClientPlayNetworking.canSend(XmasPackets.C2S.TYPE)) {
                // A null text goes out as an empty string. When canSend is false the packet is
                // dropped with no retry.
                ClientPlayNetworking.send(new XmasPackets.C2S(op, text == null ? "" : text));
            }
        } catch (Throwable ignored) {
            // Nothing was sent, so nothing was decided.
        }
    }

    static JsonObject parse(String json) {
        try {
            // A null, non-object or unparsable payload gives an empty object, so callers never
            // receive null.
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Throwable t) {
            return new JsonObject();
        }
    }
}
