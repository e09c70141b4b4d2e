// The host stand-in: plays the part of the game and Fabric's loader for this project's build.
// It reads fabric.mod.json, runs the entrypoints, starts a stand-in server with one local player
// and then reads command lines from standard input (see the README).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3966;
import net.minecraft.class_7157;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Runs everything on one thread. start reads fabric.mod.json, registers the mod, wires chat, menus
 * and payload transport, runs the main and client entrypoints, fires command registration and the
 * server start events, then joins one player and starts its client. main passes each
 * standard-input line to run until quit or the end of input. stop then disconnects every player
 * and fires the stop events.
 */
public final class Launch {
    public static PrintStream out = System.out;
    public static MinecraftServer server;
    public static class_3222 player;
    /** Every line the host printed, for tests. */
    public static final List<String> log = new ArrayList<>();

    private Launch() {}

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!run(line)) break;
        }
        stop();
    }

    /** Runs the entrypoints, starts the server and joins the local player. */
    public static void start() throws Exception {
        JsonObject mod;
        try (InputStream s = Launch.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(s, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader loader = FabricLoader.getInstance();
        Path root = Path.of(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        loader.addMod(new ModContainer(mod.get("id").getAsString(), mod.get("version").getAsString(), List.of(root)));
        // fabric-api and cobblemon are registered with fixed version strings and no paths,
        // whatever is actually on the class path.
        loader.addMod(new ModContainer("fabric-api", "0.100.0", List.of()));
        loader.addMod(new ModContainer("cobblemon", "1.6.0", List.of()));

        server = new MinecraftServer();
        server.chatListener = (p, m) -> print("[chat " + p.method_7334().getName() + "] " + m.getString());
        server.menuListener = (p, menu, title) -> {
            print("[menu " + p.method_7334().getName() + "] " + menu.getClass().getSimpleName() + " \"" + title.getString() + "\"");
            ClientHost.openMenu(p, menu, title);
        };
        ServerPlayNetworking.transport = Launch::toClient;
        Mixins.apply(mod);

        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // The data generator runs, as Fabric runs it, when the setting asks for it.
        if (Boolean.getBoolean("townextend.datagen")) {
            for (JsonElement e : entrypoints.getAsJsonArray("fabric-datagen")) {
                FabricDataGenerator generator = new FabricDataGenerator();
                ((DataGeneratorEntrypoint) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeDataGenerator(generator);
                print("[datagen] " + e.getAsString() + ": " + generator.packs().size() + " pack(s)");
            }
        }

        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157() {}, class_2170.class_5364.field_25419);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        player = join(System.getProperty("townextend.player", "Player"));
        ClientHost.start();
    }

    /** A player joins: its client takes every server-to-client payload the mod registered. */
    public static class_3222 join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 p = new class_3222(server, server.method_30002(), new GameProfile(id, name));
        p.channels().addAll(PayloadTypeRegistry.playS2C().entries().keySet());
        server.method_3760().method_14571().add(p);
        server.method_30002().method_8649(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.field_13987, payload -> toClient(p, payload), server);
        return p;
    }

    public static void leave(class_3222 p) {
        p.setDisconnected(true);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.field_13987, server);
        server.method_3760().method_14571().remove(p);
        p.method_31472();
    }

    public static void stop() {
        for (class_3222 p : List.copyOf(server.method_3760().method_14571())) leave(p);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** One input line; false ends the host. */
    public static boolean run(String line) {
        String l = line.trim();
        if (l.isEmpty()) return true;
        if (l.startsWith("/")) {
            if (!ClientHost.command(l.substring(1))) command(player, l.substring(1));
            server.runTasks();
            return true;
        }
        String[] w = l.split("\\s+");
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "join" -> join(w[1]);
            case "use" -> use(w[1]);
            case "sendout" -> sendout(w[1]);
            case "key" -> key(w[1]);
            case "reload" -> ClientHost.reload();
            case "screen", "hud", "click", "esc", "s2c" -> ClientHost.line(l);
            case "quit" -> {
                if (w.length == 1) return false;
                leave(byName(w[1]));
            }
            default -> print("[host] unknown line: " + l);
        }
        return true;
    }

    public static class_3222 byName(String name) {
        class_3222 p = server.method_3760().method_14566(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** A command typed in chat by a player (an operator unless townextend.opLevel says otherwise). */
    public static void command(class_3222 p, String command) {
        // Every command gets this one permission level, 4 unless the property says otherwise,
        // where the game takes a player's level from the server's operator list.
        int level = Integer.getInteger("townextend.opLevel", 4);
        server.method_3734().method_44252(new class_2168(server, p, level, false), command);
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            server.runTasks();
            server.countTick();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            server.runTasks();
            // The client ticks once after each server tick, on this same thread, where the game
            // runs the client and the integrated server on their own threads.
            ClientHost.tick();
        }
    }

    /** Cobblemon's send-out: the player's Pokémon of that species (added to the party if none) goes out beside them. */
    public static void sendout(String species) {
        var party = com.cobblemon.mod.common.Cobblemon.INSTANCE.getStorage().getParty(player);
        var kind = com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByName(species);
        com.cobblemon.mod.common.pokemon.Pokemon pokemon = null;
        for (var own : party) if (own.getSpecies() == kind) pokemon = own;
        if (pokemon == null) party.add(pokemon = kind.create(50));
        pokemon.sendOut(player.method_51469(), player.method_19538().method_1031(2, 0, 0));
    }

    /** The local player right-clicks the entity of that name: a player first, else any entity of the level. */
    public static void use(String name) {
        net.minecraft.class_1297 target = server.method_3760().method_14566(name);
        if (target == null) target = server.method_30002().entities().stream()
                .filter(e -> e.method_5477().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (target == null) print("[host] no entity " + name);
        else use(player, target);
    }

    /** The player right-clicks an entity: main hand first, the off hand when the main hand passes. */
    public static void use(class_3222 p, net.minecraft.class_1297 target) {
        for (class_1268 hand : class_1268.values()) {
            class_1269 r = UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), hand, target, new class_3966(target));
            if (r != class_1269.field_5811) break;
        }
    }

    /** A key press. Sneak makes a riding player get off, as the game does. */
    public static void key(String name) {
        if (name.equalsIgnoreCase("shift") || name.equals("340")) {
            if (player.method_5765()) player.method_5848();
        }
        ClientHost.key(name);
    }

    /** A payload from a client: through its codec to the server's receiver, else printed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void toServer(class_3222 from, class_8710 payload) {
        PayloadTypeRegistry.Entry entry = PayloadTypeRegistry.playC2S().get(payload.method_56479().comp_2242());
        if (entry == null) throw new IllegalStateException("payload not registered C2S: " + payload.method_56479().comp_2242());
        class_8710 decoded = roundTrip((class_9139) entry.codec(), payload);
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.receiver(decoded.method_56479().comp_2242());
        if (handler == null) {
            print("[to server] " + decoded);
            return;
        }
        handler.receive(decoded, new ServerPlayNetworking.Context() {
            public MinecraftServer server() { return server; }
            public class_3222 player() { return from; }
        });
        server.runTasks();
    }

    /** A payload from the server to a player's client, through its codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void toClient(class_3222 to, class_8710 payload) {
        PayloadTypeRegistry.Entry entry = PayloadTypeRegistry.playS2C().get(payload.method_56479().comp_2242());
        class_8710 decoded = roundTrip((class_9139) entry.codec(), payload);
        print("[to client " + to.method_7334().getName() + "] " + decoded.method_56479().comp_2242());
        received.add(decoded);
        ClientHost.deliver(to, decoded);
    }

    /** What the clients received, oldest first. */
    public static final List<class_8710> received = new ArrayList<>();

    private static class_8710 roundTrip(class_9139<class_9129, class_8710> codec, class_8710 payload) {
        class_9129 buf = new class_9129();
        // The encode and decode stand in for the network, so the receiver gets the decoded object
        // rather than the one that was sent.
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    public static void print(String line) {
        log.add(line);
        out.println(line);
    }
}
