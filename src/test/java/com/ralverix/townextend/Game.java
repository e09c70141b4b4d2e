package com.ralverix.townextend;

import host.Launch;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
        System.setProperty("townextend.datagen", "true");
        // A free port for the Discord callback server, so runs side by side don't collide.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            discordPort = free.getLocalPort();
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
                  public-url: "http://localhost:PORT"
                  port: PORT
                """.replace("PORT", String.valueOf(discordPort)));
        Launch.out = new PrintStream(new ByteArrayOutputStream());
        Launch.start();
    }

    /** Runs host lines and returns what the host printed meanwhile. */
    public static List<String> run(String... lines) {
        int from = Launch.log.size();
        for (String l : lines) Launch.run(l);
        return List.copyOf(Launch.log.subList(from, Launch.log.size()));
    }

    /** The host line that delivers an op payload ({op, json}) of the given class from an outside server. */
    public static String s2c(String payload, int op, String json) {
        com.google.gson.JsonObject p = new com.google.gson.JsonObject();
        p.addProperty("op", op);
        p.addProperty("json", json);
        return "s2c " + payload + " " + p;
    }

    /** The "x y" centre of a text the open screen drew. */
    public static String at(String text) {
        for (String l : run("screen")) {
            int i = l.lastIndexOf(" @");
            if (i > 0 && l.substring(0, i).trim().equals(text)) return l.substring(i + 2).replace(',', ' ');
        }
        throw new AssertionError(text + " is not on screen");
    }

    /** Whether the screen lines show this text. */
    public static boolean drawn(List<String> screen, String text) {
        return screen.stream().anyMatch(l -> l.startsWith("  " + text + " @"));
    }

    /** Text of the lines that contain the needle. */
    public static boolean saw(List<String> out, String needle) {
        return out.stream().anyMatch(l -> l.contains(needle));
    }
}
