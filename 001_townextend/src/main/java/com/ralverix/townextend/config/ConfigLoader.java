/*
 * Creates the mod's TownExtend folder inside the loader's config directory and, only on first run,
 * fills config.yml from a resource bundled on the classpath. The constructor fixes both paths, but
 * the file may not exist until createConfigIfNotExists has run, so callers should run it before
 * reading getConfigPath. A file that is already there is never overwritten, so edits made by users
 * survive restarts.
 */
package com.ralverix.townextend.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigLoader {

    private final Path configDir;
    private final Path configPath;

    public ConfigLoader() {
        this.configDir = FabricLoader.getInstance()
                .getConfigDir()
                .resolve("TownExtend");

        this.configPath = configDir.resolve("config.yml");
    }

    public void createConfigIfNotExists() {

        try {

            // createDirectories also succeeds when the folder already exists, and it must run
            // first because Files.copy does not create parent folders.
            Files.createDirectories(configDir);

            copyResourceIfNotExists(
                    "TownExtend/config.yml",
                    configPath
            );

        } catch (IOException e) {
            // IO failures are rethrown unchecked, so they reach the caller.
            throw new RuntimeException("Failed to create config", e);
        }
    }

    private void copyResourceIfNotExists(
            String resourcePath,
            Path targetPath
    ) throws IOException {

        // Returning early keeps an existing file. Without this check, Files.copy would throw
        // FileAlreadyExistsException because no REPLACE_EXISTING option is passed.
        if (Files.exists(targetPath)) {
            return;
        }

        try (InputStream in = ConfigLoader.class
                .getClassLoader()
                .getResourceAsStream(resourcePath)) {

            // A null stream means the resource is not on the classpath. This RuntimeException is
            // not caught by the IOException handler in createConfigIfNotExists.
            if (in == null) {
                throw new RuntimeException(
                        "Resource not found: " + resourcePath
                );
            }

            Files.copy(in, targetPath);

            System.out.println(
                    "[CustomTutorialTown] Copied "
                            + targetPath
            );
        }
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Path getConfigPath() {
        return configPath;
    }
}
