// Stand-in for customconnectionsdb's DatabaseManager (the maker's database mod, which cannot be had
// here; the package really is spelled "maanager"). getConnection() opens a real JDBC connection to
// MariaDB. Settings: system property townextend.db.url / .user / .password, else the environment
// variable TOWNEXTEND_DB_URL / _USER / _PASSWORD, else a local MariaDB.
package com.ralverix.customconnectionsdb.maanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseManager {

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(
                setting("townextend.db.url", "jdbc:mariadb://localhost:3306/townextend"),
                setting("townextend.db.user", "townextend"),
                setting("townextend.db.password", "townextend"));
    }

    private static String setting(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }
}
