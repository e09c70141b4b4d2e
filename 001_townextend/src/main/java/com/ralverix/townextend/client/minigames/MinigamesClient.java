package com.ralverix.townextend.client.minigames;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.packets.minigames.MinigamesInputPacket;
import com.ralverix.townextend.packets.minigames.MinigamesPacket;
import com.ralverix.townextend.packets.minigames.MinigamesPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The minigames menu client: receives the {@code customminigames:menu1}
 * payloads, keeps the state the screen renders, and sends the player's
 * input back to the server.
 */
@Environment(EnvType.CLIENT)
public final class MinigamesClient {

  // ── screen state ────────────────────────────────────────────────────────────

  static JsonObject modes;
  static JsonObject room;
  static String roomId = "";
  static final List<ChatLine> chat = new ArrayList<>();
  /** whether the server is currently searching for a game. */
  static boolean searching;
  static String searchType = "";
  /** the server's search status text. */
  static String searchText = "";
  static int searchPct;
  static final List<Toast> toasts = new ArrayList<>();
  static JsonObject shop;
  static JsonObject board;
  static long coins;

  private static final Map<String, class_1799> STACKS = new HashMap<>();

  // ── bootstrap ───────────────────────────────────────────────────────────────

  private MinigamesClient() {
  }

  public static void register() {
    // HubExtend handles the same menu; when it's installed, leave it to that mod
    if (FabricLoader.getInstance().isModLoaded("hubextend")) {
      System.out.println("[TownExtend] minigames menu: HubExtend is installed too, it handles the menu.");
      return;
    }
    // Payload types have to be registered before a receiver for them.
    MinigamesPackets.registerTypes();
    try {
      ClientPlayNetworking.registerGlobalReceiver(MinigamesPacket.TYPE, (packet, context) ->
          // handle on the client thread
          context.client().execute(() -> {
            try {
              apply(packet.op(), packet.json());
            } catch (Throwable t) {
              // a bad packet must never kill the connection
              System.err.println("[TownExtend] minigames menu: " + t);
            }
          }));
    } catch (Throwable t) {
      // no receiver, no menu
      System.err.println("[TownExtend] minigames menu: couldn't listen to customminigames:menu1: " + t);
      // Also skips the disconnect hook.
      return;
    }
    // session-scoped state must not follow you to the next server
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
  }

  /**
   * Only searching is cleared here; searchType, searchText and searchPct keep their values.
   */
  static void reset() {
    modes = null;
    room = null;
    roomId = "";
    chat.clear();
    searching = false;
    toasts.clear();
    MINI_ICONS.clear();
    MINI_ICONS_JSON.clear();
    MgItems.clear();
    shop = null;
    board = null;
    coins = 0;
    STACKS.clear();
  }

  /** The item stack for an icon JSON, decoded once and cached by its JSON text. */
  static class_1799 stack(JsonObject icon) {
    // A null or empty icon returns class_1799.field_8037 without touching the cache.
    if (icon == null || icon.size() == 0) return class_1799.field_8037;
    // Keyed by JSON text, so the same icon with its fields in another order becomes a separate
    // entry.
    String key = icon.toString();
    class_1799 s = STACKS.get(key);
    if (s != null) return s;
    // The cache is cleared whole once it passes 512 entries, so it holds at most 513.
    if (STACKS.size() > 512) STACKS.clear(); // keep the cache bounded
    s = MgItems.decode(icon);
    STACKS.put(key, s);
    return s;
  }

  /**
   * Missing, null or non-numeric values give 0.
   */
  static long lng(JsonObject o, String k) {
    if (o == null) return 0;
    JsonElement e = o.get(k);
    try {
      return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    } catch (Throwable t) {
      return 0;
    }
  }

  // ── MINI_ICONS ──────────────────────────────────────────────────────────────────

  private static final Map<String, List<class_1799>> MINI_ICONS = new HashMap<>();
  private static final Map<String, String> MINI_ICONS_JSON = new HashMap<>();

  static List<class_1799> icons(String type) {
    // A null type is looked up as "". An unknown type gets an immutable empty list.
    List<class_1799> l = MINI_ICONS.get(type == null ? "" : type);
    return l == null ? List.of() : l;
  }

  /**
   * Decodes each mode's icon stacks, skipping modes whose icon JSON is
   * unchanged since the last payload. Empty stacks are dropped.
   */
  private static void readIcons(JsonObject o) {
    for (JsonObject m : objects(o, "modes")) {
      // Modes without a type all share the "" key.
      String type = str(m, "type");
      String json = arr(m, "icons").toString();
      if (json.equals(MINI_ICONS_JSON.get(type)) && MINI_ICONS.containsKey(type)) continue;
      List<class_1799> list = new ArrayList<>();
      for (JsonObject ic : objects(m, "icons")) {
        class_1799 s = MgItems.decode(ic);
        if (!s.method_7960()) list.add(s);
      }
      MINI_ICONS.put(type, list);
      MINI_ICONS_JSON.put(type, json);
    }
  }

  /** One server payload: decode, store, and tell the open screen to refresh. */
  private static void apply(int op, String json) {
    JsonObject o = parse(json);
    class_310 mc = class_310.method_1551();
    switch (op) {
      case MinigamesPackets.OP_MODES -> { // modes
        modes = o;
        readIcons(o);
        // coins is left alone unless the payload carries it.
        if (o.has("coins")) coins = lng(o, "coins");
        String tab = str(o, "tab");
        // A screen opens only when "open" is set and no MinigamesScreen is already up. Otherwise a
        // non-empty tab switches the open screen.
        if (bool(o, "open") && !(mc.field_1755 instanceof MinigamesScreen)) {
          mc.method_1507(new MinigamesScreen(tab));
        } else if (!tab.isEmpty() && mc.field_1755 instanceof MinigamesScreen s) {
          s.openTab(tab);
        }
      }
      case MinigamesPackets.OP_ROOM -> { // room
        JsonElement r = o.get("room");
        // The previous room is kept so the screen can compare old and new.
        JsonObject before = room;
        room = r != null && r.isJsonObject() ? r.getAsJsonObject() : null;
        String id = room == null ? "" : str(room, "id");
        // A different id, including "" on leaving, clears the chat. This compares against roomId
        // before it is updated below.
        if (!id.equals(roomId)) chat.clear();
        if (room != null && room.has("chat")) { // the room's chat history replaces the local one
          chat.clear();
          for (JsonElement e : arr(room, "chat")) {
            addChat(e.isJsonObject() ? e.getAsJsonObject() : new JsonObject());
          }
        }
        roomId = id;
        if (mc.field_1755 instanceof MinigamesScreen s) s.onRoom(before, room);
      }
      case MinigamesPackets.OP_CHAT -> { // chat line
        addChat(o);
        if (mc.field_1755 instanceof MinigamesScreen s) s.onChat();
      }
      case MinigamesPackets.OP_SEARCH -> { // search status
        // No screen callback is made for search status.
        searching = bool(o, "active");
        searchType = str(o, "type");
        searchText = str(o, "text");
        searchPct = num(o, "pct");
      }
      case MinigamesPackets.OP_TOAST -> { // toast: in the menu, or on the HUD otherwise
        String text = str(o, "text");
        // Empty text is dropped, and return leaves apply entirely.
        if (text.isEmpty()) return;
        if (mc.field_1755 instanceof MinigamesScreen) {
          // At most three toasts are kept; the oldest is removed first. The time is on the clock
          // the screen fades them by (class_156.method_658), not the wall clock.
          toasts.add(new Toast(text, class_156.method_658()));
          while (toasts.size() > 3) toasts.remove(0);
        } else if (mc.field_1705 != null) {
          // Outside the menu the text goes to field_1705.method_1758, but only when field_1705 is
          // present.
          mc.field_1705.method_1758(class_2561.method_43470(text), false);
        }
      }
      case MinigamesPackets.OP_CLOSE -> { // close
        if (mc.field_1755 instanceof MinigamesScreen s) s.closeFromServer();
      }
      case MinigamesPackets.OP_SHOP -> { // shop
        shop = o;
        if (o.has("coins")) coins = lng(o, "coins");
        if (mc.field_1755 instanceof MinigamesScreen s) s.onShop();
      }
      case MinigamesPackets.OP_BOARD -> { // leaderboard
        board = o;
        if (mc.field_1755 instanceof MinigamesScreen s) s.onBoard();
      }
      // Unlike OP_MODES and OP_SHOP, a missing coins field here sets the balance to 0.
      case MinigamesPackets.OP_COINS -> coins = lng(o, "coins"); // wallet
      // Unknown ops are ignored.
      default -> {
      }
    }
  }

  private static void addChat(JsonObject o) {
    // kind "sys" marks a system line, and missing fields become "". The chat is capped at 40
    // lines, oldest removed first.
    chat.add(new ChatLine("sys".equals(str(o, "kind")), str(o, "name"), str(o, "text")));
    while (chat.size() > 40) chat.remove(0);
  }

  static void send(int op, String text) {
    try {
      // Nothing is sent when the server can't accept the packet, and failures are swallowed. Null
      // text goes out as "".
      if (ClientPlayNetworking.canSend(MinigamesInputPacket.TYPE)) {
        ClientPlayNetworking.send(new MinigamesInputPacket(op, text == null ? "" : text));
      }
    } catch (Throwable ignored) {
    }
  }

  // ── payload records ─────────────────────────────────────────────────────────

  @Environment(EnvType.CLIENT)
  record ChatLine(boolean system, String name, String text) {
  }

  @Environment(EnvType.CLIENT)
  record Toast(String text, long at) {
  }

  // ── tiny JSON helpers: defaults for missing or null values ──

  static JsonObject parse(String json) {
    try {
      // Never returns null. Null input parses as "{}", and a non-object or malformed payload gives
      // an empty object.
      JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
      return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    } catch (Throwable t) {
      return new JsonObject();
    }
  }

  static String str(JsonObject o, String k) {
    if (o == null) return "";
    JsonElement e = o.get(k);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  static int num(JsonObject o, String k) {
    if (o == null) return 0;
    JsonElement e = o.get(k);
    try {
      return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    } catch (Throwable t) {
      return 0;
    }
  }

  static boolean bool(JsonObject o, String k) {
    if (o == null) return false;
    JsonElement e = o.get(k);
    try {
      return e != null && !e.isJsonNull() && e.getAsBoolean();
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * A missing or wrong-typed value gives a fresh empty container, never null.
   */
  static JsonObject obj(JsonObject o, String k) {
    if (o == null) return new JsonObject();
    JsonElement e = o.get(k);
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
  }

  static JsonArray arr(JsonObject o, String k) {
    if (o == null) return new JsonArray();
    JsonElement e = o.get(k);
    return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
  }

  static List<JsonObject> objects(JsonObject o, String k) {
    List<JsonObject> out = new ArrayList<>();
    // Non-object elements are skipped.
    for (JsonElement e : arr(o, k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
    return out;
  }

  static List<String> strings(JsonObject o, String k) {
    List<String> out = new ArrayList<>();
    // Only primitives are kept; numbers and booleans come back as their text.
    for (JsonElement e : arr(o, k)) if (e.isJsonPrimitive()) out.add(e.getAsString());
    return out;
  }
}
