/*
 * Loads a YAML file through YamlConfig and reads nested values by dotted path. It then rewrites
 * the file and loads again, to check that reload replaces the values rather than merging them.
 */
package com.ralverix.townextend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigTest {

    @Test
    void readsDottedKeysAndReloads(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "discord:\n  client-id: \"123\"\n  port: 8095\ncommands-reward:\n  - say hi %player%\n");
        YamlConfig config = new YamlConfig(file);
        config.load();

        // The quoted 123 stays a string. A missing key gives null from getString and an empty list
        // from getStringList.
        assertEquals("123", config.getString("discord.client-id"));
        assertEquals(8095, config.getInt("discord.port"));
        assertEquals(List.of("say hi %player%"), config.getStringList("commands-reward"));
        assertNull(config.getString("discord.webhook-url"));
        assertTrue(config.getStringList("commands-no-modpack").isEmpty());

        // The rewritten file drops commands-reward, so after this load nothing from the first load
        // may survive.
        Files.writeString(file, "discord:\n  client-id: \"456\"\n");
        config.load();
        assertEquals("456", config.getString("discord.client-id"));
        assertTrue(config.getStringList("commands-reward").isEmpty());
    }
}
