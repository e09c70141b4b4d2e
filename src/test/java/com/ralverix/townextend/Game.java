package com.ralverix.townextend;

import host.Launch;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts the host once per test run, in a temporary game folder, and reads what it printed. */
public final class Game {
    public static Path dir;
    public static int discordPort;

    private Game() {}

    public static synchronized void boot() throws Exception {
        if (dir != null) return;
        dir = Files.createTempDirectory("townextend-game");
        System.setProperty("townextend.gameDir", dir.toString());
        System.setProperty("townextend.permissions", "Player:modpack.command,Player:modpack.admin,Ana:modpack.command");
        try (ServerSocket s = new ServerSocket(0)) {
            discordPort = s.getLocalPort();
        }
        Path config = dir.resolve("config/TownExtend/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                commands-reward:
                  - "reward %player%"
                commands-no-modpack:
                  - "nomodpack %player%"
                discord:
                  client-id: "123"
                  client-secret: "secret"
                  public-url: "http://localhost:%d"
                  port: %d
                  webhook-url: ""
                """.formatted(discordPort, discordPort));
        Launch.out = new PrintStream(new ByteArrayOutputStream());
        Launch.start();
    }

    /** Runs host lines and returns what the host printed meanwhile. */
    public static List<String> run(String... lines) {
        int from = Launch.log.size();
        for (String l : lines) Launch.run(l);
        return List.copyOf(Launch.log.subList(from, Launch.log.size()));
    }

    /** Text of the lines that contain the needle. */
    public static boolean saw(List<String> out, String needle) {
        return out.stream().anyMatch(l -> l.contains(needle));
    }
}
