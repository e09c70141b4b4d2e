/*
 * Hands out connections from the database manager held by the customconnectionsdb Main instance.
 * available() reports whether both the instance and its manager exist. connection() throws
 * IllegalStateException when the manager is null.
 */
package com.ralverix.townextend.utils;

import com.ralverix.customconnectionsdb.Main;

import java.sql.Connection;

/** Acceso a la misma base de datos que usa customconnectionsdb. */
public final class SharedDb {
    private SharedDb() {}

    public static Connection connection() throws Exception {
        if (Main.INSTANCE.databaseManager == null) {
            throw new IllegalStateException("customconnectionsdb sin databaseManager");
        }
        return Main.INSTANCE.databaseManager.getConnection();
    }

    public static boolean available() {
        try {
            return Main.INSTANCE != null && Main.INSTANCE.databaseManager != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
