// Stand-in for the main class of customconnectionsdb, the maker's database mod, which cannot be
// had here. It keeps only what TownExtend uses: Main.INSTANCE and its databaseManager.
package com.ralverix.customconnectionsdb;

import com.ralverix.customconnectionsdb.maanager.DatabaseManager;

public class Main {
    /** Made when the class loads, so it is there before the host's SERVER_STARTED runs. */
    public static Main INSTANCE = new Main();

    public DatabaseManager databaseManager = new DatabaseManager();
}
