/*
 * Links Minecraft players to Discord accounts with the OAuth2 authorization-code flow. /discord
 * link stores a random state mapped to the player's UUID and sends a clickable authorize URL.
 * Discord then redirects the browser to the embedded HTTP server's /callback, which consumes the
 * state, trades the code for a token, fetches the Discord user, and records the id and name for
 * that UUID in memory and in config/discord-links.json. After replying to the browser, it switches
 * to the server thread to message the player and post an optional webhook. init needs Main's
 * config to be loaded, and shutdown stops the HTTP server and its threads.
 */
package com.ralverix.townextend.commands;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ralverix.townextend.Main;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;

public class DiscordLinkService {

    /**
     * Shared by the token exchange, the user lookup and the webhook, with a 5 second connect
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Maps each state string to a player UUID. The command fills it and the HTTP handler threads
     * empty it, so both maps are concurrent.
     */
    private static final Map<String, UUID> pendingStates = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to an object holding discord_id and discord_name, mirrored to saveFile by
     * saveLinks.
     */
    private static final Map<UUID, JsonObject> links = new ConcurrentHashMap<>();
    /**
     * Set by startHttpServer. httpServer stays null when the port cannot be opened, and pool is
     * only created after the callback context is registered.
     */
    private static HttpServer httpServer;
    private static ExecutorService pool;
    private static Path saveFile;

    /**
     * saveFile must be set before loadLinks reads it, and links are loaded before the server
     * starts accepting callbacks.
     */
    public static void init() {
        saveFile = Path.of("config", "discord-links.json");
        loadLinks();
        startHttpServer();
        registerCommand();
    }

    /**
     * The null checks cover a server that failed to start; stop(0) closes it without waiting for
     * open exchanges to finish.
     */
    public static void shutdown() {
        if (httpServer != null) httpServer.stop(0);
        if (pool != null) pool.shutdown();
    }

    public static boolean isLinked(UUID uuid) { return links.containsKey(uuid); }
    /**
     * Returns null for an unlinked player.
     */
    public static String getDiscordId(UUID uuid) {
        JsonObject data = links.get(uuid);
        return data != null ? data.get("discord_id").getAsString() : null;
    }

    private static void registerCommand() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                    class_2170.method_9247("discord")
                            .then(class_2170.method_9247("link")
                                    .executes(ctx -> {
                                        // A source with no player ends the command with 0 and no
                                        // message.
                                        class_3222 player = ctx.getSource().method_44023();
                                        if (player == null) {
                                            return 0;
                                        }
                                        // An existing link ends the command without creating a
                                        // state.
                                        if (links.containsKey(player.method_5667())) {
                                            player.method_43496(class_2561.method_43470("§aTu cuenta ya está vinculada."));
                                            return 1;
                                        }
                                        // The 24 random bytes become 48 lowercase hex characters.
                                        // Each byte gives exactly two characters, even when
                                        // negative, because %02x formats a byte as 00 to ff; for
                                        // example, the bytes 0x0a and -1 give "0aff".
                                        byte[] bytes = new byte[24];
                                        RANDOM.nextBytes(bytes);
                                        StringBuilder sb = new StringBuilder();
                                        for (byte b : bytes) sb.append(String.format("%02x", b));
                                        String state = sb.toString();
                                        // Each call adds a fresh entry, so several pending states
                                        // can point to one player. An entry is removed only when a
                                        // callback presents it.
                                        pendingStates.put(state, player.method_5667());

                                        String clientId  = Main.instance.getConfig().getString("discord.client-id");
                                        String publicUrl = Main.instance.getConfig().getString("discord.public-url");
                                        // The redirect_uri is publicUrl plus /callback,
                                        // URL-encoded, and the token request rebuilds the same
                                        // value. The state is appended unencoded because it is
                                        // plain hex.
                                        String url = "https://discord.com/oauth2/authorize?client_id=" + clientId
                                                + "&redirect_uri=" + URLEncoder.encode(publicUrl + "/callback", StandardCharsets.UTF_8)
                                                + "&response_type=code&scope=identify&state=" + state;

                                        class_2561 link = class_2561.method_43470("§a§n[Click aquí para vincular tu Discord]")
                                                .method_10862(class_2583.field_24360.method_10958(
                                                        new class_2558(class_2558.class_2559.field_11749, url)));
                                        player.method_43496(class_2561.method_43470("§7Autoriza con tu cuenta de Discord:"));
                                        player.method_43496(link);
                                        return 1;
                                    }))
            );
        });
    }

    private static void startHttpServer() {
        // The port comes from the config; a backlog of 0 lets the system choose its default.
        int port = Main.instance.getConfig().getInt("discord.port");
        try {
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            httpServer.createContext("/callback", exchange -> {
                // Uses the raw query so that parseQuery does the decoding exactly once.
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String code  = params.get("code");
                String state = params.get("state");

                // A missing code or state, or a state that was never issued or was already
                // consumed, gets a 400 page and leaves the map untouched.
                if (code == null || state == null || !pendingStates.containsKey(state)) {
                    respond(exchange, 400, "<h2>❌ Sesión inválida. Usa /discord link de nuevo en el juego.</h2>");
                    return;
                }
                // Removing the state before the exchange makes each state single-use. If anything
                // below fails, the player must run /discord link again.
                UUID playerUuid = pendingStates.remove(state);
                try {
                    // Intercambiar código por token de Discord
                    String clientId     = Main.instance.getConfig().getString("discord.client-id");
                    String clientSecret = Main.instance.getConfig().getString("discord.client-secret");
                    String publicUrl    = Main.instance.getConfig().getString("discord.public-url");
                    // Form body for the code exchange; its redirect_uri must equal the one sent in
                    // the authorize URL.
                    String form = "client_id=" + clientId
                            + "&client_secret=" + clientSecret
                            + "&grant_type=authorization_code"
                            + "&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                            + "&redirect_uri=" + URLEncoder.encode(publicUrl + "/callback", StandardCharsets.UTF_8);

                    HttpRequest tokenReq = HttpRequest.newBuilder()
                            .uri(URI.create("https://discord.com/api/oauth2/token"))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(form))
                            .build();
                    // A blocking call that runs on one of the handler pool threads.
                    HttpResponse<String> tokenRes = HTTP.send(tokenReq, HttpResponse.BodyHandlers.ofString());
                    JsonObject tokenJson = GSON.fromJson(tokenRes.body(), JsonObject.class);

                    // Any token response without access_token, such as an error object, ends with
                    // a 500 page.
                    if (!tokenJson.has("access_token")) {
                        respond(exchange, 500, "<h2>❌ Error obteniendo token de Discord.</h2>");
                        return;
                    }

                    // Obtener usuario de Discord
                    HttpRequest meReq = HttpRequest.newBuilder()
                            .uri(URI.create("https://discord.com/api/users/@me"))
                            .header("Authorization", "Bearer " + tokenJson.get("access_token").getAsString())
                            .GET().build();
                    HttpResponse<String> meRes = HTTP.send(meReq, HttpResponse.BodyHandlers.ofString());
                    JsonObject user = GSON.fromJson(meRes.body(), JsonObject.class);

                    String discordId   = user.get("id").getAsString();
                    String discordName = user.get("username").getAsString();

                    JsonObject data = new JsonObject();
                    data.addProperty("discord_id",   discordId);
                    data.addProperty("discord_name", discordName);
                    // The link is stored and the whole map written to disk before the browser gets
                    // its success page.
                    links.put(playerUuid, data);
                    saveLinks();

                    respond(exchange, 200,
                            "<h2>✅ ¡Cuenta vinculada, " + discordName + "!</h2><p>Ya puedes volver al juego.</p>");

                    // The player lookup and chat go through minecraftServer.execute so they run on
                    // the server thread. An offline player simply gets no message, but the webhook
                    // is still posted.
                    Main.instance.minecraftServer.execute(() -> {
                        class_3222 player = Main.instance.minecraftServer
                                .method_3760().method_14602(playerUuid);
                        if (player != null)
                            player.method_43496(class_2561.method_43470("§a¡Vinculado con Discord: §6" + discordName + "§a!"));
                        sendWebhook("✅ **" + discordName + "** vinculó su cuenta de Minecraft.");
                    });

                } catch (Exception e) {
                    respond(exchange, 500, "<h2>❌ Error interno.</h2>");
                }
            });
            // Two threads, so at most two callbacks are handled at the same time; pool is assigned
            // in the same expression.
            httpServer.setExecutor(pool = Executors.newFixedThreadPool(2));
            httpServer.start();
            System.out.println("[Discord] Servidor OAuth escuchando en puerto " + port);
        } catch (IOException e) {
            // A failed bind is only printed; init still registers the command afterwards.
            System.out.println("[Discord] No se pudo abrir el puerto " + port);
        }
    }

    /**
     * Skipped when no webhook URL is configured. The request is sent asynchronously and its
     * response discarded, so it never delays the server thread.
     */
    private static void sendWebhook(String message) {
        String webhookUrl = Main.instance.getConfig().getString("discord.webhook-url");
        if (webhookUrl == null || webhookUrl.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.addProperty("content", message);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Splits a raw query on '&' and decodes each side as UTF-8. Pairs without '=' or with an empty
     * name are dropped, and a repeated name keeps its last value. For example,
     * "code=a%2Bb&state=9f&x" yields code "a+b" and state "9f".
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) map.put(
                    URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The content length is the UTF-8 byte count, which differs from the character count for emoji
     * and accented text. Closing the body stream completes the exchange.
     */
    private static void respond(HttpExchange exchange, int status, String html) throws IOException {
        byte[] bytes = ("<html><body style='font-family:sans-serif;text-align:center;margin-top:80px'>"
                + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
    }

    /**
     * Each top-level key must parse as a UUID. The first bad entry or a malformed file is logged
     * and stops the load, keeping any entries already added.
     */
    private static void loadLinks() {
        try {
            if (Files.exists(saveFile)) {
                JsonObject root = GSON.fromJson(Files.readString(saveFile), JsonObject.class);
                root.entrySet().forEach(e -> links.put(
                        UUID.fromString(e.getKey()), e.getValue().getAsJsonObject()));
            }
        } catch (Exception e) {
            Main.LOGGER.error("[Discord] Error cargando discord-links.json", e);
        }
    }

    /**
     * Synchronized so that two handler threads saving at once do not interleave writes. Each save
     * rewrites the whole file from the current map.
     */
    private static synchronized void saveLinks() {
        try {
            JsonObject root = new JsonObject();
            links.forEach((uuid, data) -> root.add(uuid.toString(), data));
            Files.createDirectories(saveFile.getParent());
            Files.writeString(saveFile, GSON.toJson(root));
        } catch (IOException e) {
            Main.LOGGER.error("[Discord] Error guardando discord-links.json", e);
        }
    }
}
