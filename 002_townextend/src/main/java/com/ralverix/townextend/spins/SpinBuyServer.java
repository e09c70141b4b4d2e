/*
 * Handles an empty client-to-server buy request and runs a configurable list of server commands
 * for the player who sent it. register() declares the payload and its receiver. Each request must
 * first pass a one-second cooldown per player. The command list is then read from the JSON config
 * and each entry is run once, with the player's name substituted. The config is reread on every
 * accepted request, so edits apply without a restart. LAST_CLICK, keyed by player UUID, is the
 * only state shared across requests.
 */
package com.ralverix.townextend.spins;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Canal propio de compra de giros. Al recibir la petición ejecuta, con nivel de
 * permisos 4, los comandos configurables en {@code config/townextend/spins.json}
 * (por defecto un mensaje informativo).
 */
public final class SpinBuyServer {
    private SpinBuyServer() {}

    /** Cooldown anti-spam por jugador entre clics de compra. */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 1000L;

    /**
     * Any failure while registering the payload type is swallowed, so the receiver below is still
     * registered.
     */
    public static void register() {
        try {
            PayloadTypeRegistry.playC2S().register(BuyRequest.TYPE, BuyRequest.CODEC);
        } catch (Throwable ignored) { }

        ServerPlayNetworking.registerGlobalReceiver(BuyRequest.TYPE,
                (payload, context) -> onBuy(context.player()));
    }

    private static void onBuy(class_3222 player) {
        long now = System.currentTimeMillis();
        // The timestamp is stored on every click, including rejected ones, so the window restarts
        // each time. With clicks at 0, 600 and 1400 ms, only the first runs: the gaps are 600 and
        // then 1400-600=800, both under 1000.
        Long last = LAST_CLICK.put(player.method_5667(), now);
        if (last != null && now - last < COOLDOWN_MS) return;

        for (String raw : loadCommands()) {
            // replace swaps every occurrence, so a command may name the player several times.
            String cmd = raw.replace("%player%", player.method_7334().getName());
            // Each command has its own try, so a failing command is logged and the later ones
            // still run.
            try {
                player.field_13995.method_3734().method_44252(
                        player.field_13995.method_3739().method_9206(4).method_9217(), cmd);
            } catch (Throwable e) {
                System.err.println("[Spins] Error ejecutando comando de buy: " + cmd + " -> " + e);
            }
        }
    }

    // ---- Config de comandos de compra ----

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("townextend").resolve("spins.json");
    }

    private static List<String> loadCommands() {
        List<String> out = new ArrayList<>();
        try {
            Path p = file();
            // A missing file is written with the default before it is read, so the first request
            // creates it.
            if (!Files.exists(p)) writeDefault(p);
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            if (root.has("buy_commands")) {
                for (JsonElement e : root.getAsJsonArray("buy_commands")) {
                    String s = e.getAsString();
                    // Blank entries are dropped and one leading slash is stripped, so "/say hi"
                    // and "say hi" run the same.
                    if (!s.isBlank()) out.add(s.startsWith("/") ? s.substring(1) : s);
                }
            }
        } catch (Exception e) {
            // Unreadable JSON, a root that is not an object, or an element that is not a primitive
            // ends the loop. Commands collected before the failure are still returned. A missing
            // buy_commands key gives an empty list.
            System.err.println("[Spins] spins.json ilegible: " + e.getMessage());
        }
        return out;
    }

    private static void writeDefault(Path p) throws Exception {
        // Creates the townextend config folder first so writeString does not fail on a fresh
        // install.
        Files.createDirectories(p.getParent());
        JsonObject root = new JsonObject();
        JsonArray cmds = new JsonArray();
        cmds.add("tellraw %player% {\"text\":\"Compra spins en la tienda del servidor.\",\"color\":\"aqua\"}");
        root.add("buy_commands", cmds);
        Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        System.out.println("[Spins] Config por defecto creado: " + p);
    }

    // ---- Payload C2S vacío ----

    public record BuyRequest() implements class_8710 {
        public static final class_8710.class_9154<BuyRequest> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("townextend", "spin_buy"));
        /**
         * The request carries no data, so the codec writes no bytes and decodes to a fresh
         * instance. Only the townextend:spin_buy id matters.
         */
        public static final class_9139<class_9129, BuyRequest> CODEC =
                class_9139.method_56437((buf, p) -> {}, buf -> new BuyRequest());

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
