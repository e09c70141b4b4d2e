// The host stand-in's client part: the local player's game client. It fires the client JOIN event,
// hands server payloads to the client receivers, sends client payloads and commands to the server,
// ticks the client (the inventory key opens the inventory) and renders its open screen, and takes
// the lines `screen`, `hud`, `click <x> <y>`, `esc`, `key <name|glfw code>` and
// `s2c <payload class> <json>` (see the README).
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_1703;
import net.minecraft.class_3264;
import net.minecraft.class_3917;
import net.minecraft.class_3929;
import net.minecraft.class_7157;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9779;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public final class ClientHost {
    static {
        // The spins UI font (SpinsFont.UI): 16 cells of 42x60 per row, from ' ' on.
        class_332.glyphAtlas(class_2960.method_60655("townextend", "textures/gui/spins/spins_ui.png"), 16, 42, 60, ' ');
    }

    private static final class_310 client = class_310.method_1551();
    private static final class_634 connection = new class_634();
    private static final PacketSender toServer = ClientPlayNetworking::send;
    /** Server payloads sent before the client had joined. */
    private static final List<class_8710> early = new ArrayList<>();
    private static boolean joined;
    private static double mouseX = -1;
    private static double mouseY = -1;

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(class_2561.class, (JsonDeserializer<class_2561>) (json, type, ctx) ->
                    class_2561.method_43470(json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString()))
            .registerTypeAdapter(class_1799.class, (JsonDeserializer<class_1799>) (json, type, ctx) -> stack(json))
            .create();

    private ClientHost() {}

    /** The local player's client joins: its player and level, then the client JOIN event. */
    public static void start() {
        // The game loads options.txt (the key bindings among them) after the mods' start.
        client.field_1690.load(net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir());
        class_638 level = new class_638(Launch.player.method_51469());
        client.field_1687 = level;
        client.field_1724 = new class_746(level, Launch.player.method_7334());
        client.field_1724.field_3944 = connection;
        // A command the client sends goes to the server as one typed in chat (client commands first).
        class_634.commands = command -> Launch.run("/" + command);
        ClientPlayNetworking.transport = payload -> Launch.toServer(Launch.player, payload);
        joined = true;
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), new class_7157() {});
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, toServer, client);
        for (class_8710 payload : early) deliver(Launch.player, payload);
        early.clear();
        client.runTasks();
    }

    /** A server payload (already through its codec) to the local player's client receiver, if it has one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(class_3222 to, class_8710 payload) {
        // While the host starts, the first player to join is the local one.
        if (Launch.player != null && to != Launch.player) return;
        if (!joined) {
            early.add(payload);
            return;
        }
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(payload.method_56479().comp_2242());
        if (handler == null) return;
        handler.receive(payload, new ClientPlayNetworking.Context() {
            public class_310 client() { return client; }
            public class_746 player() { return client.field_1724; }
            public PacketSender responseSender() { return toServer; }
        });
        client.runTasks();
    }

    /** One client tick (50 ms pass), then a frame of the world and one of the open screen. */
    public static void tick() {
        if (!joined) return;
        class_156.skip(50);
        // Without a world (the player lost it) the client still ticks, but no world does.
        if (client.field_1687 != null) client.field_1687.tickTime();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        if (client.field_1755 != null) client.field_1755.method_25393();
        // The game's own key: the inventory key opens the player's inventory (through setScreen).
        while (client.field_1690.field_1822.method_1436()) {
            if (client.field_1724 != null) client.method_1507(new class_490(client.field_1724));
        }
        if (client.field_1687 != null) {
            ClientTickEvents.START_WORLD_TICK.invoker().onStartTick(client.field_1687);
            ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(client.field_1687);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        world();
        frame();
    }

    /** Renders one frame of the world: its render events in the game's order, seen from the camera entity's eyes. */
    private static void world() {
        if (client.field_1687 == null || client.method_1560() == null) return;
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(null, client.method_1560(), false, false, 0f);
        class_1041 window = client.method_22683();
        WorldRenderContext context = new WorldRenderContext() {
            public class_4587 matrixStack() { return new class_4587(); }
            public class_4184 camera() { return camera; }
            public class_9779 tickCounter() { return client.method_60646(); }
            public class_4597 consumers() { return client.method_22940().method_23000(); }
            public Matrix4f projectionMatrix() {
                return new Matrix4f().perspective((float) Math.toRadians(client.field_1690.method_41808().method_41753()),
                        (float) window.method_4480() / window.method_4507(), 0.05f, client.field_1773.method_32796());
            }
            public Matrix4f positionMatrix() { return new Matrix4f().rotation(camera.method_23767()).invert(); }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        WorldRenderEvents.LAST.invoker().onLast(context);
    }

    /** A key press: to the open screen, else to the key mappings for one tick. */
    public static void key(String name) {
        int code = keyCode(name);
        if (code == GLFW.GLFW_KEY_UNKNOWN) {
            Launch.print("[host] unknown key: " + name);
            return;
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            frame();
            screen.method_25404(code, 0, 0);
            screen.method_16803(code, 0, 0);
            client.runTasks();
            return;
        }
        class_304.key(code, true);
        tick();
        class_304.key(code, false);
    }

    /**
     * A command typed in chat, if the client has it (client commands go first, as in the game):
     * feedback and errors go to the player's chat. False when no client command has that name.
     */
    public static boolean command(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher();
        if (!joined || dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        String name = client.field_1724.method_7334().getName();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(class_2561 message) { Launch.print("[chat " + name + "] " + message.getString()); }
            public void sendError(class_2561 message) { Launch.print("[chat " + name + "] " + message.getString()); }
            public class_310 getClient() { return client; }
            public class_746 getPlayer() { return client.field_1724; }
        };
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
        client.runTasks();
        return true;
    }

    /** A resource reload: the client's reload listeners read the resources again. */
    public static void reload() {
        ResourceManagerHelper.get(class_3264.field_14188).reload(client.method_1478());
    }

    /** The server opened a menu for a player: the local player's client opens its screen over it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openMenu(class_3222 to, class_1703 menu, class_2561 title) {
        if (!joined || to != Launch.player) return;
        class_3929.method_17541((class_3917) menu.method_17358(), client, menu.field_7763, title);
    }

    /** The client's host lines: screen, hud, click, esc, s2c. */
    public static void line(String line) {
        String[] w = line.trim().split("\\s+", 3);
        client.runTasks();
        switch (w[0]) {
            case "screen" -> screen();
            case "hud" -> hud();
            case "click" -> click(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "esc" -> {
                if (client.field_1755 != null) key("escape");
            }
            case "s2c" -> s2c(w[1], w.length > 2 ? w[2] : "{}");
            default -> Launch.print("[host] unknown line: " + line);
        }
        client.runTasks();
    }

    /** Prints the open screen's class and each text it drew, with its centre (the point to click). */
    private static void screen() {
        class_332 g = frame();
        if (g == null) {
            Launch.print("[screen] none");
            return;
        }
        Launch.print("[screen] " + client.field_1755.getClass().getSimpleName());
        for (class_332.Text t : g.texts()) {
            Launch.print("  " + t.text().trim() + " @" + t.centerX() + "," + t.centerY());
        }
    }

    /** Prints each text the in-game HUD drew (HudRenderCallback), with its centre. */
    private static void hud() {
        class_332 g = new class_332(client);
        HudRenderCallback.EVENT.invoker().onHudRender(g, client.method_60646());
        Launch.print("[hud]");
        for (class_332.Text t : g.texts()) {
            Launch.print("  " + t.text().trim() + " @" + t.centerX() + "," + t.centerY());
        }
    }

    /** A left click at GUI pixel (x, y); the mouse stays there. */
    private static void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        class_437 screen = client.field_1755;
        if (screen == null) {
            Launch.print("[host] no screen is open");
            return;
        }
        frame();
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
    }

    /** A server payload built from JSON, delivered through its codec as the server would send it. */
    private static void s2c(String className, String json) {
        Class<?> type = payloadClass(className);
        if (type == null) {
            Launch.print("[host] no payload class " + className);
            return;
        }
        class_8710 payload = (class_8710) GSON.fromJson(json, type);
        if (PayloadTypeRegistry.playS2C().get(payload.method_56479().comp_2242()) == null) {
            Launch.print("[host] not a server-to-client payload: " + payload.method_56479().comp_2242());
            return;
        }
        Launch.toClient(Launch.player, payload);
    }

    /** Renders one frame of the open screen at the mouse position; null when no screen is open. */
    private static class_332 frame() {
        class_437 screen = client.field_1755;
        if (screen == null) return null;
        class_332 g = new class_332(client);
        screen.method_25394(g, (int) mouseX, (int) mouseY, 0f);
        return g;
    }

    /** A GLFW key code from a number or a key name: a letter, a digit, f1-f12 or one of NAMED. */
    private static int keyCode(String name) {
        if (name.matches("-?\\d{2,}")) return Integer.parseInt(name);
        String n = name.toLowerCase();
        if (n.matches("[a-z0-9]")) return Character.toUpperCase(n.charAt(0));
        if (n.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return NAMED.getOrDefault(n, GLFW.GLFW_KEY_UNKNOWN);
    }

    /** Key names (GLFW's, lower case), read as constants: GLFW's class itself needs its native library. */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("esc", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("tab", GLFW.GLFW_KEY_TAB), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("delete", GLFW.GLFW_KEY_DELETE), Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("left", GLFW.GLFW_KEY_LEFT),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("up", GLFW.GLFW_KEY_UP), Map.entry("page_up", GLFW.GLFW_KEY_PAGE_UP),
            Map.entry("page_down", GLFW.GLFW_KEY_PAGE_DOWN), Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END),
            Map.entry("shift", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("left_shift", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("right_shift", GLFW.GLFW_KEY_RIGHT_SHIFT), Map.entry("left_control", GLFW.GLFW_KEY_LEFT_CONTROL),
            Map.entry("left_alt", GLFW.GLFW_KEY_LEFT_ALT), Map.entry("kp_enter", GLFW.GLFW_KEY_KP_ENTER));

    /** A class by its full name, or by its simple name among the classes the host runs. */
    private static Class<?> payloadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            if (name.contains(".")) return null;
        }
        try {
            Path root = Path.of(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isDirectory(root)) return null;
            try (Stream<Path> files = Files.walk(root)) {
                Path found = files.filter(p -> p.getFileName().toString().equals(name + ".class")).findFirst().orElse(null);
                if (found == null) return null;
                String binary = root.relativize(found).toString().replace(found.getFileSystem().getSeparator(), ".");
                return Class.forName(binary.substring(0, binary.length() - ".class".length()));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** An item stack from "ns:id", or {"id": "ns:id", "count": n}. */
    private static class_1799 stack(JsonElement json) {
        String id = json.isJsonObject() ? json.getAsJsonObject().get("id").getAsString() : json.getAsString();
        JsonObject o = json.isJsonObject() ? json.getAsJsonObject() : null;
        int count = o != null && o.has("count") ? o.get("count").getAsInt() : 1;
        if (id.isEmpty()) return class_1799.field_8037;
        return new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(id)), count);
    }
}
