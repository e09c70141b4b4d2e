/*
 * Handles the BUY button on the server: an empty client-to-server payload triggers the commands
 * listed under buy_commands in config/townextend/spins.json. register installs the payload type
 * and a global receiver. Each request must pass a per-player one-second cooldown. The config is
 * then read fresh from disk, and each command runs with %player% replaced by the sender's profile
 * name. A missing config file is first created with a single tellraw command.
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
 * Botón BUY — el cliente manda un C2S vacío y el server ejecuta los
 * comandos de buy_commands de spins.json.
 */
public final class SpinBuyServer {
    /**
     * Last request time per player UUID. Entries are only ever added or overwritten, one per
     * player who has clicked.
     */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 1000L;
    private static boolean typeRegistered;

    private SpinBuyServer() {
    }

    /** Registrar el canal. Idempotente. */
    public static void registerType() {
        if (typeRegistered) {
            return;
        }
        typeRegistered = true;
        try {
            PayloadTypeRegistry.playC2S().register(BuyRequest.TYPE, BuyRequest.CODEC);
        } catch (Throwable ignored) {
            // ya registrado o no disponible
        }
    }

    public static void register() {
        registerType();
        ServerPlayNetworking.registerGlobalReceiver(BuyRequest.TYPE,
                (request, context) -> onBuy(context.player()));
    }

    private static void onBuy(class_3222 player) {
        long now = System.currentTimeMillis();
        // The timestamp is stored even when the click is then rejected. With clicks at 0, 600 and
        // 1200 ms, only the first runs, because the third is compared with 600, not 0.
        Long last = LAST_CLICK.put(player.method_5667(), now);
        if (last != null && now - last < COOLDOWN_MS) {
            return;
        }

        // Commands are loaded on every accepted click, so edits to spins.json take effect on the
        // next click.
        for (String command : loadCommands()) {
            String parsed = command.replace("%player%", player.method_7334().getName());
            try {
                // source del servidor, nivel de permiso 4 y silencioso
                player.field_13995.method_3734().method_44252(
                        player.field_13995.method_3739().method_9206(4).method_9217(), parsed);
            } catch (Throwable t) {
                // A failing command is logged and the loop goes on, so one bad entry does not
                // block the later ones.
                System.err.println("[Spins] Error ejecutando comando de buy: " + parsed + " -> " + t);
            }
        }
    }

    // ---------- config ----------

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("townextend").resolve("spins.json");
    }

    private static List<String> loadCommands() {
        List<String> commands = new ArrayList<>();
        try {
            Path path = file();
            if (!Files.exists(path)) {
                writeDefault(path);
            }
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // A missing buy_commands key gives an empty list. Blank entries are skipped and one
            // leading slash is stripped, so "/give %player% x" runs as "give %player% x".
            if (root.has("buy_commands")) {
                for (JsonElement e : root.getAsJsonArray("buy_commands")) {
                    String s = e.getAsString();
                    if (!s.isBlank()) {
                        commands.add(s.startsWith("/") ? s.substring(1) : s);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error, such as a non-string entry, stops parsing and returns only
            // the commands collected before it.
            System.err.println("[Spins] spins.json ilegible: " + e.getMessage());
        }
        return commands;
    }

    private static void writeDefault(Path path) throws Exception {
        // Creates the townextend config directory first, so the write also works on a fresh config
        // folder.
        Files.createDirectories(path.getParent());
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.add("tellraw %player% {\"text\":\"Compra spins en la tienda del servidor.\",\"color\":\"aqua\"}");
        root.add("buy_commands", arr);
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        System.out.println("[Spins] Config por defecto creado: " + path);
    }

    // ============================================================
    // C2S BUY
    // ============================================================

    public record BuyRequest() implements class_8710 {
        public static final class_8710.class_9154<BuyRequest> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("townextend", "spin_buy"));

        /**
         * The codec writes and reads nothing, so the payload's arrival alone is the request.
         */
        public static final class_9139<class_9129, BuyRequest> CODEC =
                class_9139.method_56437((buf, request) -> {
                }, buf -> new BuyRequest());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
