/*
 * Records one-time reward claims in a SQL table keyed by player UUID and runs every query on one
 * daemon worker thread, so both public methods return CompletableFutures at once. Each call first
 * makes sure the table exists, which a volatile flag remembers after it first succeeds, then opens
 * its own connection from the DatabaseManager. A claim is just an INSERT: the primary key makes a
 * repeat claim fail, and that failure becomes false. A reset deletes the row, so the next INSERT
 * succeeds again.
 */
package com.ralverix.townextend.manager;

import com.ralverix.customconnectionsdb.maanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records who has claimed the modpack reward, one row per player UUID. The database work runs on
 * its own thread, never on the server thread.
 */
public class ModpackRewardManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("TownExtend");
    private static final String TABLE = "townextend_modpack_rewards";

    private final DatabaseManager db;
    /**
     * A single worker runs the queries one at a time, in the order they were submitted. The daemon
     * flag means this thread does not keep the JVM alive at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TownExtend-ModpackReward");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * This is set only after CREATE TABLE has succeeded, so a failed attempt is retried on the
     * next call.
     */
    private volatile boolean tableReady;

    public ModpackRewardManager(DatabaseManager db) {
        this.db = db;
    }

    private Connection connection() throws SQLException {
        // A missing DatabaseManager is reported as an SQLException. The callers' normal catch
        // blocks then log it and fail the future.
        if (db == null) {
            throw new SQLException("customconnectionsdb has no databaseManager");
        }
        return db.getConnection();
    }

    private void createTableIfMissing() throws SQLException {
        if (tableReady) {
            return;
        }
        // Try-with-resources closes the statement and the connection even when executeUpdate
        // throws.
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "claimed_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        }
        tableReady = true;
    }

    /**
     * True only the first time for this UUID: the claim is the INSERT, and a second INSERT fails on
     * the primary key.
     */
    public CompletableFuture<Boolean> tryClaimAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                createTableIfMissing();
                try (Connection connection = connection();
                     PreparedStatement statement = connection.prepareStatement(
                             "INSERT INTO " + TABLE + " (uuid) VALUES (?)")) {
                    // UUID.toString gives the 36-character form that the CHAR(36) column expects.
                    statement.setString(1, uuid.toString());
                    statement.executeUpdate();
                    return true;
                }
            } catch (SQLIntegrityConstraintViolationException duplicate) {
                // The row already exists, so this UUID has claimed before. This catch must come
                // before the general SQLException one to yield false instead of an error.
                return false;
            } catch (SQLException e) {
                LOGGER.error("Modpack reward claim failed for {}", uuid, e);
                // Wrapping the exception makes the future complete exceptionally. Callers can tell
                // a database failure apart from an ordinary false.
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /** Deletes the claim, so the next claim for this UUID counts as the first again. */
    public CompletableFuture<Void> resetClaim(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                createTableIfMissing();
                try (Connection connection = connection();
                     PreparedStatement statement = connection.prepareStatement(
                             "DELETE FROM " + TABLE + " WHERE uuid = ?")) {
                    statement.setString(1, uuid.toString());
                    // Deleting a UUID that has no row affects zero rows and is not an error.
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                LOGGER.error("Modpack reward reset failed for {}", uuid, e);
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
