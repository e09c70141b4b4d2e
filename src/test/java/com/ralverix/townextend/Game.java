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

    private Game() {}

    public static synchronized void boot() throws Exception {
        if (dir != null) return;
        dir = Files.createTempDirectory("townextend-game");
        System.setProperty("townextend.gameDir", dir.toString());
        System.setProperty("townextend.permissions", "Player:modpack.command,Player:modpack.admin,Ana:modpack.command");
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
