package com.ralverix.townextend.debug;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3966;
import net.minecraft.server.MinecraftServer;

/**
 * Modo <b>watch</b>: con {@code /pokedebug watch} activado, cada click derecho a
 * un Pokemon manda el informe al chat del jugador y a la consola, en el momento
 * en el que clickas.
 *
 * <p>Modo <b>trace</b>: con {@code /pokedebug trace} activado, cada click a un
 * Pokemon muestrea el hilo del servidor durante un rato.
 */
public final class PokemonInteractWatcher {

    /**
     * Players with watch on, keyed by UUID. In this class, entries are removed only by toggling
     * again.
     */
    private static final java.util.Set<UUID> WATCHING = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Jugadores que estan MUESTREANDO el hilo del servidor en cada click. */
    private static final java.util.Set<UUID> TRACING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Ventana que el trace muestrea despues del click: cubre el arranque de la batalla. */
    private static final int TRACE_WINDOW_MS = 600;
    /**
     * A 600 ms window sampled every 5 ms gives up to about 120 samples per click.
     */
    private static final int TRACE_INTERVAL_MS = 5;

    private PokemonInteractWatcher() {
    }

    public static void init() {
        UseEntityCallback.EVENT.register(PokemonInteractWatcher::onUse);
    }

    /** @return true si quedo ACTIVADO para este jugador, false si quedo desactivado */
    public static boolean toggle(class_3222 player) {
        UUID id = player.method_5667();
        // remove reports whether the id was present, so one call both tests and clears. Reaching
        // the add means the mode was off and is now on.
        if (WATCHING.remove(id)) {
            return false;
        }
        WATCHING.add(id);
        return true;
    }

    public static boolean isWatching(class_3222 player) {
        return WATCHING.contains(player.method_5667());
    }

    /** @return true si el muestreo quedo ACTIVADO para este jugador, false si quedo desactivado */
    public static boolean toggleTrace(class_3222 player) {
        UUID id = player.method_5667();
        if (TRACING.remove(id)) {
            return false;
        }
        TRACING.add(id);
        return true;
    }

    public static boolean isTracing(class_3222 player) {
        return TRACING.contains(player.method_5667());
    }

    private static class_1269 onUse(class_1657 playerEntity, class_1937 world, class_1268 hand, class_1297 entity,
                                      class_3966 hitResult) {
        // On the client side, the click passes through untouched.
        if (world.method_8608()) return class_1269.field_5811;        // actuamos en el servidor
        // The callback can fire once per hand. Handling only one hand keeps it to one report per
        // click.
        if (hand != class_1268.field_5808) return class_1269.field_5811;  // una sola vez por click

        if (!(playerEntity instanceof class_3222 player)) return class_1269.field_5811;
        if (!PokemonDebug.isPokemon(entity)) return class_1269.field_5811;

        boolean watching = WATCHING.contains(player.method_5667());
        boolean tracing = TRACING.contains(player.method_5667());
        // With neither mode on, the click passes without any work done.
        if (!watching && !tracing) return class_1269.field_5811;

        // Muestrea el hilo del servidor durante el arranque de la batalla
        if (tracing) {
            // Any failure here is logged and swallowed, so tracing never blocks the watch report
            // below or the click itself.
            try {
                MinecraftServer server = com.ralverix.townextend.Main.instance == null
                        ? null : com.ralverix.townextend.Main.instance.minecraftServer;
                if (server != null) {
                    com.ralverix.townextend.debug.BattleTracer.trace(
                            server, player, Thread.currentThread(), TRACE_WINDOW_MS, TRACE_INTERVAL_MS);
                }
            } catch (Throwable t) {
                com.ralverix.townextend.Main.LOGGER.error("[pokedebug/trace] no se pudo arrancar el muestreo", t);
            }
        }

        // Sin watch no hay informe de inspeccion
        if (!watching) return class_1269.field_5811;

        // Report errors are logged and swallowed, so the interaction still returns PASS.
        try {
            String report = PokemonDebug.report(player, entity);
            player.method_43496(class_2561.method_43470("\u00a78[watch] \u00a77click sobre un Pokemon:"));
            player.method_43496(class_2561.method_43470(report));
            com.ralverix.townextend.Main.LOGGER.info("[pokedebug/watch] {} click sobre {} (#{}) en tick {}\n{}",
                    player.method_7334().getName(), PokemonDebug.speciesOf(entity), entity.method_5628(),
                    world.method_8510(), report.replaceAll("§.", ""));
        } catch (Throwable t) {
            com.ralverix.townextend.Main.LOGGER.error("[pokedebug/watch] fallo generando el informe", t);
        }
        // PASS deja que el click siga su curso
        return class_1269.field_5811;
    }
}
