package com.ralverix.townextend.cosmeticv2;

import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2ConfigPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2RequestPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;
import com.ralverix.townextend.util.TownClient;
import com.ralverix.townextend.utils.SharedDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Lo que lleva cada jugador en los slots v2. Siempre está en memoria; con la base de datos
 * compartida (SharedDb) además se guarda en la tabla townextend_cosmeticsv2, una fila por jugador
 * y slot, y se lee al entrar. Los ítems se guardan como id, cantidad y custom model data.
 */
public final class CosmeticV2Manager {
    private static final String TABLE = "townextend_cosmeticsv2";
    /** Only non-empty stacks are kept, so a missing slot means nothing worn there. */
    private static final Map<UUID, Map<CosmeticV2Slot, class_1799>> EQUIPPED = new ConcurrentHashMap<>();
    /** One thread, so the writes of one player reach the database in the order they were made. */
    private static final ExecutorService DB = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TownExtend-CosmeticsV2");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean tableReady;

    private CosmeticV2Manager() {
    }

    /** A stored stack: the item id, its count and its custom model data (null without one). */
    private record Row(String item, int count, Integer customModelData) {
    }

    public static void init() {
        CosmeticV2Config.load();
        // El cliente lo pide al entrar: recibe el config y lo que lleva cada jugador conectado.
        ServerPlayNetworking.registerGlobalReceiver(CosmeticV2RequestPacket.TYPE, (payload, context) -> {
            class_3222 player = context.player();
            TownClient.send(player, configPacket());
            for (class_3222 wearer : context.server().method_3760().method_14571()) {
                CosmeticV2SyncPacket sync = syncPacket(wearer.method_5667());
                if (!sync.empty()) TownClient.send(player, sync);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> loadFromDb(handler.field_14140, server));
    }

    /** Recarga el config y se lo reenvía a cada cliente con TownExtend. */
    public static void reload(MinecraftServer server) {
        CosmeticV2Config.load();
        List<class_3222> players = server.method_3760().method_14571();
        CosmeticV2ConfigPacket config = configPacket();
        for (class_3222 player : players) TownClient.send(player, config);
        // The sync packets carry the transforms too, so they are sent again with the new values.
        for (class_3222 wearer : players) {
            CosmeticV2SyncPacket sync = syncPacket(wearer.method_5667());
            if (sync.empty()) continue;
            for (class_3222 player : players) TownClient.send(player, sync);
        }
    }

    /** Abre la UI de /cosmetics con lo que lleva puesto el jugador. */
    public static void openFor(class_3222 player) {
        player.method_17355(new class_747((id, inventory, p) -> {
            Map<CosmeticV2Slot, class_1799> worn = snapshot(player.method_5667());
            return new CosmeticV2Menu(id, inventory,
                    worn.getOrDefault(CosmeticV2Slot.WINGS, class_1799.field_8037),
                    worn.getOrDefault(CosmeticV2Slot.BACKPACK, class_1799.field_8037),
                    worn.getOrDefault(CosmeticV2Slot.BALLOON, class_1799.field_8037));
        }, class_2561.method_43470(CosmeticV2Menu.TITLE + CosmeticV2Menu.MARKER)));
    }

    /** Copia de lo que lleva el jugador; los slots vacíos no están. */
    public static Map<CosmeticV2Slot, class_1799> snapshot(UUID playerId) {
        Map<CosmeticV2Slot, class_1799> copy = new EnumMap<>(CosmeticV2Slot.class);
        Map<CosmeticV2Slot, class_1799> worn = EQUIPPED.get(playerId);
        if (worn != null) copy.putAll(worn);
        return copy;
    }

    /**
     * Guarda lo que hay ahora en el slot (una stack vacía lo vacía) y se lo manda a todos los
     * clientes con TownExtend.
     */
    public static void setEquipped(class_3222 player, CosmeticV2Slot slot, class_1799 stack) {
        UUID id = player.method_5667();
        Map<CosmeticV2Slot, class_1799> worn = EQUIPPED.computeIfAbsent(id, k -> new EnumMap<>(CosmeticV2Slot.class));
        if (stack.method_7960()) {
            worn.remove(slot);
        } else {
            worn.put(slot, stack);
        }
        if (SharedDb.available()) {
            // The row is read here, on the server thread; only the SQL runs on the database thread.
            Row row = stack.method_7960() ? null : row(stack);
            DB.execute(() -> save(id, slot, row));
        }
        broadcast(player.field_13995, id);
    }

    // ---------- paquetes ----------

    private static CosmeticV2ConfigPacket configPacket() {
        List<CosmeticV2ConfigPacket.OverrideEntry> overrides = new ArrayList<>();
        CosmeticV2Config.overridesByItem().forEach((item, transform) ->
                overrides.add(new CosmeticV2ConfigPacket.OverrideEntry(item, transform)));
        return new CosmeticV2ConfigPacket(CosmeticV2Config.transforms(), CosmeticV2Config.items(), overrides);
    }

    /**
     * Every slot is written, empty ones as class_1799.field_8037, so a client also learns what
     * was taken off. Each slot's transform is its item's override, else the slot's own.
     */
    private static CosmeticV2SyncPacket syncPacket(UUID playerId) {
        Map<CosmeticV2Slot, class_1799> worn = snapshot(playerId);
        Map<CosmeticV2Slot, class_1799> items = new EnumMap<>(CosmeticV2Slot.class);
        Map<CosmeticV2Slot, CosmeticV2Transform> transforms = new EnumMap<>(CosmeticV2Slot.class);
        for (CosmeticV2Slot slot : CosmeticV2Slot.values()) {
            class_1799 stack = worn.getOrDefault(slot, class_1799.field_8037);
            items.put(slot, stack);
            CosmeticV2Transform override = stack.method_7960() ? null
                    : CosmeticV2Config.overridesByItem().get(itemId(stack));
            transforms.put(slot, override != null ? override : CosmeticV2Config.transforms().get(slot));
        }
        return new CosmeticV2SyncPacket(playerId, items, transforms);
    }

    private static void broadcast(MinecraftServer server, UUID playerId) {
        CosmeticV2SyncPacket sync = syncPacket(playerId);
        for (class_3222 player : server.method_3760().method_14571()) TownClient.send(player, sync);
    }

    // ---------- base de datos ----------

    /**
     * Lee de la base de datos lo que lleva el jugador que entra, salvo que ya esté en memoria.
     * Lo leído se aplica en el hilo del server y se manda a todos.
     */
    private static void loadFromDb(class_3222 player, MinecraftServer server) {
        UUID id = player.method_5667();
        if (!SharedDb.available() || EQUIPPED.containsKey(id)) return;
        DB.execute(() -> {
            Map<CosmeticV2Slot, Row> rows;
            try {
                rows = select(id);
            } catch (Exception e) {
                CosmeticV2Config.LOGGER.warn("[TownExtend] No se pudieron leer los cosméticos de {}: {}", id, e.getMessage());
                return;
            }
            server.execute(() -> {
                // A change made while the rows were read wins over them.
                if (rows.isEmpty() || EQUIPPED.containsKey(id)) return;
                Map<CosmeticV2Slot, class_1799> worn = new EnumMap<>(CosmeticV2Slot.class);
                rows.forEach((slot, row) -> {
                    class_1799 stack = stack(row);
                    if (stack != null) worn.put(slot, stack);
                });
                EQUIPPED.put(id, worn);
                broadcast(server, id);
            });
        });
    }

    private static void createTableIfMissing() throws Exception {
        if (tableReady) return;
        try (Connection connection = SharedDb.connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "uuid CHAR(36) NOT NULL, "
                    + "slot VARCHAR(32) NOT NULL, "
                    + "item VARCHAR(256) NOT NULL, "
                    + "count INT NOT NULL, "
                    + "custom_model_data INT NULL, "
                    + "PRIMARY KEY (uuid, slot))");
        }
        tableReady = true;
    }

    /** Runs on the database thread. A null row deletes the slot's row. */
    private static void save(UUID id, CosmeticV2Slot slot, Row row) {
        try {
            createTableIfMissing();
            try (Connection connection = SharedDb.connection()) {
                if (row == null) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "DELETE FROM " + TABLE + " WHERE uuid = ? AND slot = ?")) {
                        statement.setString(1, id.toString());
                        statement.setString(2, slot.key);
                        statement.executeUpdate();
                    }
                    return;
                }
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO " + TABLE + " (uuid, slot, item, count, custom_model_data) VALUES (?, ?, ?, ?, ?) "
                                + "ON DUPLICATE KEY UPDATE item = VALUES(item), count = VALUES(count), "
                                + "custom_model_data = VALUES(custom_model_data)")) {
                    statement.setString(1, id.toString());
                    statement.setString(2, slot.key);
                    statement.setString(3, row.item());
                    statement.setInt(4, row.count());
                    if (row.customModelData() != null) {
                        statement.setInt(5, row.customModelData());
                    } else {
                        statement.setNull(5, Types.INTEGER);
                    }
                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            CosmeticV2Config.LOGGER.warn("[TownExtend] No se pudo guardar el cosmético {} de {}: {}", slot.key, id, e.getMessage());
        }
    }

    /** Runs on the database thread. Rows with an unknown slot are left out. */
    private static Map<CosmeticV2Slot, Row> select(UUID id) throws Exception {
        createTableIfMissing();
        Map<CosmeticV2Slot, Row> rows = new EnumMap<>(CosmeticV2Slot.class);
        try (Connection connection = SharedDb.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT slot, item, count, custom_model_data FROM " + TABLE + " WHERE uuid = ?")) {
            statement.setString(1, id.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    CosmeticV2Slot slot = CosmeticV2Slot.byKey(result.getString("slot"));
                    if (slot == null) continue;
                    int cmd = result.getInt("custom_model_data");
                    Integer customModelData = result.wasNull() ? null : cmd;
                    rows.put(slot, new Row(result.getString("item"), result.getInt("count"),
                            customModelData));
                }
            }
        }
        return rows;
    }

    // ---------- ítems ----------

    private static String itemId(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    private static Row row(class_1799 stack) {
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        return new Row(itemId(stack), stack.method_7947(), cmd != null ? cmd.comp_2382() : null);
    }

    /** Null when the stored id is not a valid item id. */
    private static class_1799 stack(Row row) {
        class_2960 id = class_2960.method_12829(row.item());
        if (id == null) return null;
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), row.count());
        if (row.customModelData() != null) {
            stack.method_57379(class_9334.field_49637, new class_9280(row.customModelData()));
        }
        return stack;
    }
}
