package com.ralverix.townextend.client.roulette;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.packets.roulette.RoulettePackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/**
 * Lado cliente de la ruleta: oye los paquetes {@code customtutorialtown:roulette1} y convierte
 * cada {op, json} en un screen: lo abre o le reaplica el estado si ya está abierto. Todo se
 * despacha al hilo cliente. El receiver va en su propio try para que un fallo al registrarlo
 * no rompa el arranque.
 */
@Environment(EnvType.CLIENT)
public final class RouletteClient {

    /** Último estado conocido; lo usa un resultado que llega sin estado propio. */
    static JsonObject state = new JsonObject();

    private RouletteClient() {
    }

    public static void register() {
        // Only the receiver registration is guarded; a failure in registerTypes reaches the
        // caller.
        RoulettePackets.registerTypes();
        try {
            ClientPlayNetworking.registerGlobalReceiver(RoulettePackets.S2C.TYPE, (packet, context) ->
                    context.client().execute(() -> {
                        // Keeps a malformed packet from throwing on the client thread; the error
                        // is only printed.
                        try {
                            apply(packet.op(), packet.json());
                        } catch (Throwable t) {
                            System.err.println("[TownExtend] roulette: " + t);
                        }
                    }));
        } catch (Throwable t) {
            System.err.println("[TownExtend] roulette: couldn't listen to customtutorialtown:roulette1: " + t);
        }
    }

    /** Despacha cada op del protocolo a su pinta de UI. */
    private static void apply(int op, String json) {
        JsonObject o = parse(json);
        class_310 mc = class_310.method_1551();
        // Only an already open RouletteScreen is reused. Any other open screen is replaced when a
        // roulette screen is opened.
        RouletteScreen open = mc.field_1755 instanceof RouletteScreen rs ? rs : null;
        switch (op) {
            // OP_STATE: refresca el estado y, si el menú no está abierto y el servidor lo pide
            //    abierto, lo abre.
            case RoulettePackets.OP_STATE -> {
                // State is stored even when no screen opens, so a later OP_RESULT without its own
                // state can use it.
                state = o;
                if (open != null) {
                    open.refresh(o);
                } else if (o.has("open") && o.get("open").getAsBoolean()) {
                    mc.method_1507(new RouletteScreen(o));
                }
            }
            // OP_RESULT: el premio de un tiro. Abre el menú si no lo está y le pasa el resultado.
            case RoulettePackets.OP_RESULT -> {
                // A "state" that is not an object falls back to the last known state.
                JsonObject st = o.has("state") && o.get("state").isJsonObject()
                        ? o.getAsJsonObject("state") : state;
                state = st;
                RouletteScreen s = open;
                // OP_RESULT always ends with a screen showing the result, opening one if none is
                // open.
                if (s == null) {
                    s = new RouletteScreen(st);
                    mc.method_1507(s);
                }
                s.result(o);
            }
            // OP_CLOSE: el servidor cerró el menú por su cuenta
            case RoulettePackets.OP_CLOSE -> {
                if (open != null) open.method_25419();
            }
            default -> {}
        }
    }

    /** Manda un op sin payload al servidor; en silencio si el canal no existe. */
    static void send(int op) {
        try {
            // If the server lacks the channel, nothing is sent. The payload is always empty.
            if (ClientPlayNetworking.canSend(RoulettePackets.C2S.TYPE)) {
                ClientPlayNetworking.send(new RoulettePackets.C2S(op, ""));
            }
        } catch (Throwable ignored) {
        }
    }

    /** Parsea el json del paquete; cualquier basura llega como objeto vacío. */
    static JsonObject parse(String json) {
        try {
            // Null is parsed as "{}". Arrays, numbers and strings also become an empty object.
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Throwable t) {
            return new JsonObject();
        }
    }

}
