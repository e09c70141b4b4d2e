/*
 * Claims a modpack reward for a fresh random UUID against a live database. It expects success,
 * then refusal, then success again after resetClaim. join waits on each future, and the last reset
 * leaves no claim behind.
 */
package com.ralverix.townextend.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Needs the MariaDB that scripts/mariadb.sh starts. */
class ModpackRewardManagerTest {

    @Test
    void claimsOnceUntilReset() {
        ModpackRewardManager manager =
                new ModpackRewardManager(com.ralverix.customconnectionsdb.Main.INSTANCE.databaseManager);
        UUID uuid = UUID.randomUUID();

        assertTrue(manager.tryClaimAsync(uuid).join());
        assertFalse(manager.tryClaimAsync(uuid).join());
        manager.resetClaim(uuid).join();
        assertTrue(manager.tryClaimAsync(uuid).join());
        manager.resetClaim(uuid).join();
    }
}
