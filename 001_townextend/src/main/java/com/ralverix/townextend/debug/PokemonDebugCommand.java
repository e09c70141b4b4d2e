/*
 * Registers a /pokedebug command tree, limited to permission level 2, whose subcommands inspect
 * Pokemon entities and a player's battle and party state. Most subcommands hand the work to
 * PokemonDebug and send the resulting text to the caller, and usually to the log with the § color
 * codes stripped. The watch and trace subcommands only flip per-player flags in
 * PokemonInteractWatcher, so their reports appear later, when the player clicks a Pokemon. Thread
 * dumps and jar scans run on separate threads and queue their chat replies back onto the server
 * thread. None of this is added until register() hooks the registration callback.
 */
package com.ralverix.townextend.debug;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * {@code /pokedebug} -- comandos para diagnosticar Pokemon sin adivinar.
 *
 * <p>Requisito: OP nivel 2.
 */
public final class PokemonDebugCommand {

    /**
     * Search radius used by the bare command, nbt and unstuck; near passes its own literal 12 and
     * keeps that default even if this value changes.
     */
    private static final double DEFAULT_RADIUS = 12.0;

    private PokemonDebugCommand() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The permission predicate sits on the root, so each subcommand attached with then()
            // below is reachable only by sources that pass it.
            var root = class_2170.method_9247("pokedebug").requires(src -> src.method_9259(2));

            // /pokedebug -> inspecciona lo que miras
            root.executes(ctx -> inspect(ctx.getSource(), ctx.getSource().method_9207(), DEFAULT_RADIUS));

            // /pokedebug near [radio] -> lista lo que hay cerca
            root.then(class_2170.method_9247("near")
                    .executes(ctx -> near(ctx.getSource(), ctx.getSource().method_9207(), 12))
                    .then(class_2170.method_9244("radio", IntegerArgumentType.integer(1, 64))
                            .executes(ctx -> near(ctx.getSource(), ctx.getSource().method_9207(),
                                    IntegerArgumentType.getInteger(ctx, "radio")))));

            // /pokedebug me [jugador] -> estado del jugador (batalla activa + party)
            root.then(class_2170.method_9247("me")
                    .executes(ctx -> playerState(ctx.getSource(), ctx.getSource().method_9207()))
                    .then(class_2170.method_9244("jugador", class_2186.method_9305())
                            .executes(ctx -> playerState(ctx.getSource(),
                                    class_2186.method_9315(ctx, "jugador")))));

            // /pokedebug watch -> alterna el modo watch: el informe sale cuando
            // haces click a un Pokemon
            root.then(class_2170.method_9247("watch").executes(ctx -> {
                class_3222 p = ctx.getSource().method_9207();
                // toggle reports the state after the flip, so the message matches what the next
                // click will do.
                boolean on = PokemonInteractWatcher.toggle(p);
                ctx.getSource().method_9226(() -> class_2561.method_43470(on
                        ? "\u00a7aWatch ACTIVADO\u00a77. Dale click derecho al alpha: sale el informe aqui y en la consola."
                        : "\u00a7cWatch desactivado."), false);
                // Returning 1 marks the command as successful; noTarget returns 0 instead.
                return 1;
            }));

            // /pokedebug nbt -> el SNBT COMPLETO del Pokemon, a la consola.
            root.then(class_2170.method_9247("nbt").executes(ctx -> {
                class_3222 p = ctx.getSource().method_9207();
                class_1297 target = PokemonDebug.target(p, DEFAULT_RADIUS);
                if (target == null) return noTarget(ctx.getSource());
                // The full SNBT is written only to the log; chat gets just its character count, so
                // a large entity does not flood the chat.
                String snbt = PokemonDebug.nbt(target);
                com.ralverix.townextend.Main.LOGGER.info("[pokedebug/nbt] {} (#{}) -> {}",
                        PokemonDebug.speciesOf(target), target.method_5628(), snbt);
                ctx.getSource().method_9226(() -> class_2561.method_43470("\u00a7aNBT de \u00a7f"
                        + PokemonDebug.speciesOf(target) + " \u00a78#" + target.method_5628()
                        + " \u00a7avolcado a la consola \u00a77(" + snbt.length() + " caracteres)"), false);
                return 1;
            }));

            // /pokedebug unstuck [jugador] -> intenta desatascar al jugador de su batalla
            root.then(class_2170.method_9247("unstuck")
                    .executes(ctx -> unstuck(ctx.getSource(), ctx.getSource().method_9207()))
                    .then(class_2170.method_9244("jugador", class_2186.method_9305())
                            .executes(ctx -> unstuck(ctx.getSource(),
                                    class_2186.method_9315(ctx, "jugador")))));

            // /pokedebug api <filtro> -> firmas publicas que coinciden con el filtro,
            // de PokemonEntity y de BattleRegistry
            root.then(class_2170.method_9247("api")
                    .then(class_2170.method_9244("texto", com.mojang.brigadier.arguments.StringArgumentType.word())
                            .executes(ctx -> {
                                String needle = com.mojang.brigadier.arguments.StringArgumentType
                                        .getString(ctx, "texto");
                                // Each api call searches one class, named here in full, for
                                // signatures matching the filter word; the two results are sent
                                // together.
                                String a = PokemonDebug.api("com.cobblemon.mod.common.entity.pokemon.PokemonEntity", needle);
                                String b = PokemonDebug.api("com.cobblemon.mod.common.battles.BattleRegistry", needle);
                                // Al log SIEMPRE (es largo)
                                com.ralverix.townextend.Main.LOGGER.info("[pokedebug/api] filtro '{}'\n{}\n{}",
                                        needle, a.replaceAll("§.", ""), b.replaceAll("§.", ""));
                                // Chat receives the colored text, while the log line above
                                // received a copy with every § and the character after it removed.
                                ctx.getSource().method_9226(
                                        () -> class_2561.method_43470(a + "\n" + b + "\n\u00a77(tambien va completo a la consola)"),
                                        false);
                                return 1;
                            })));

            // /pokedebug trace -> alterna: muestrea el hilo del servidor en cada
            // click a un Pokemon y te dice que mods aparecen en el camino.
            root.then(class_2170.method_9247("trace").executes(ctx -> {
                class_3222 p = ctx.getSource().method_9207();
                // Same toggle pattern as watch, but on the separate trace set, so watch and trace
                // can be on at the same time.
                boolean on = PokemonInteractWatcher.toggleTrace(p);
                ctx.getSource().method_9226(() -> class_2561.method_43470(on
                        ? "\u00a7aTrace ACTIVADO\u00a77. Dale click al alpha: muestreo el hilo del servidor "
                                + "\u00a77durante el arranque de la batalla y te digo que mods aparecen en el camino."
                        : "\u00a7cTrace desactivado."), false);
                return 1;
            }));

            // /pokedebug threads [filtro] -> hilos del servidor filtrados por nombre, con su stack
            root.then(class_2170.method_9247("threads")
                    .executes(ctx -> threads(ctx.getSource(), "showdown"))
                    .then(class_2170.method_9244("filtro", com.mojang.brigadier.arguments.StringArgumentType.word())
                            .executes(ctx -> threads(ctx.getSource(),
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "filtro")))));

            // /pokedebug showdown [regla] -> que mods traen showdown, si tienen la regla, y de donde sale el servicio
            root.then(class_2170.method_9247("showdown")
                    .executes(ctx -> {
                        // Without an argument the scan looks for the text "Wild Alpha"; the
                        // greedyString argument below lets a rule contain spaces.
                        ShowdownProbe.scan(ctx.getSource().method_9211(),
                                ctx.getSource().method_9207(), "Wild Alpha");
                        return 1;
                    })
                    .then(class_2170.method_9244("regla", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                            .executes(ctx -> {
                                ShowdownProbe.scan(ctx.getSource().method_9211(),
                                        ctx.getSource().method_9207(),
                                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "regla"));
                                return 1;
                            })));

            // Each subcommand was attached to root before this call, so the dispatcher receives
            // the complete tree in one step.
            dispatcher.register(root);
        });
    }

    /** Estado del jugador: batalla activa, party y modos de depuracion. */
    private static int playerState(class_2168 src, class_3222 target) {
        // The header names the inspected player, who is the caller or the player given as the
        // jugador argument.
        StringBuilder out = new StringBuilder("\u00a7e--- pokedebug: \u00a7f")
                .append(target.method_7334().getName()).append(" \u00a7e---");

        // Batalla activa: mientras exista, no puede iniciar otra batalla
        Object battle = PokemonDebug.battleOf(target);
        // A null battle means none is active; otherwise the battle id is shown along with the hint
        // to run unstuck.
        if (battle == null) {
            out.append("\n\u00a77Batalla activa: \u00a7aninguna");
        } else {
            // value is given two candidate member names for the same piece of data.
            out.append("\n\u00a77Batalla activa: \u00a7c").append(PokemonDebug.value(battle, "getBattleId", "battleId"))
                    .append("\n\u00a7cMientras siga en esta batalla NO puede iniciar otra.")
                    .append("\n\u00a77Si la batalla ya no existe en pantalla, es fantasma: \u00a7e/pokedebug unstuck");
        }

        // Party: un jugador SIN Pokemon o con todos debilitados no puede entrar
        // en ninguna batalla y el juego se ve identico a un cuelgue
        Object party = PokemonDebug.partyOf(target);
        // A null or non-Iterable party fails this pattern match and falls to the unreadable
        // branch.
        if (party instanceof Iterable<?> it) {
            int total = 0;
            int usable = 0;
            StringBuilder detail = new StringBuilder();
            for (Object pokemon : it) {
                // Null slots are skipped and left out of the total, so empty party slots do not
                // count.
                if (pokemon == null) continue;
                total++;
                // A Pokemon counts as fainted only when the probe answers true; any other outcome
                // counts it as usable.
                boolean fainted = PokemonDebug.probe(pokemon, "isFainted", "getFainted").isTrue();
                if (!fainted) usable++;
                Object species = PokemonDebug.value(pokemon, "getSpecies", "species");
                detail.append("\n   ").append(fainted ? "\u00a7c" : "\u00a7a")
                        .append(PokemonDebug.value(species, "getName", "name"))
                        .append(" \u00a77lvl ").append(PokemonDebug.value(pokemon, "getLevel", "level"))
                        .append(fainted ? " \u00a7c(debilitado)" : "");
            }
            // Example: three Pokemon with one fainted print "3 pokemon, 2 aptos", followed by one
            // colored line per Pokemon.
            out.append("\n\u00a77Party: \u00a7f").append(total).append(" \u00a77pokemon, \u00a7f").append(usable)
                    .append(" \u00a77aptos").append(detail);
            // The empty-party case is checked first because usable is also 0 there, and the
            // fainted message would otherwise appear.
            if (total == 0) {
                out.append("\n\u00a7cSin Pokemon en la party -> no puede entrar en ninguna batalla.");
            } else if (usable == 0) {
                out.append("\n\u00a7cTodos debilitados -> no puede entrar en ninguna batalla.");
            }
        } else {
            out.append("\n\u00a77Party: \u00a78no legible \u00a77(la API de storage cambio: mira \u00a7e/pokedebug api party\u00a77)");
        }

        out.append("\n\u00a77Watch: ").append(PokemonInteractWatcher.isWatching(target) ? "\u00a7aactivado" : "\u00a78apagado")
                .append("  \u00a77Trace: ").append(PokemonInteractWatcher.isTracing(target) ? "\u00a7aactivado" : "\u00a78apagado");
        // The report is built once, so the reply supplier returns a fixed string.
        String text = out.toString();
        src.method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    private static int unstuck(class_2168 src, class_3222 target) {
        // The target is looked up around the inspected player rather than the caller, so naming
        // another player uses the entity in front of that player; look may be null and is passed
        // on as it is.
        class_1297 look = PokemonDebug.target(target, DEFAULT_RADIUS);
        String result = PokemonDebug.unstuck(target, look);
        // This is the only reply in the class sent with true as the second argument; all the
        // others pass false.
        src.method_9226(() -> class_2561.method_43470(result), true);
        com.ralverix.townextend.Main.LOGGER.info("[pokedebug/unstuck] {}\n{}",
                target.method_7334().getName(), result.replaceAll("§.", ""));
        return 1;
    }

    /**
     * Snapshot de los hilos del JVM filtrados por nombre, con su stack.
     */
    private static int threads(class_2168 src, String filter) {
        // El volcado va en otro hilo; la respuesta vuelve por el hilo del servidor
        var server = src.method_9211();
        // The dump is built off the server thread; only the chat reply is queued back through
        // server.execute, and the log line is written directly from this worker thread.
        new Thread(() -> {
            String dump = com.ralverix.townextend.debug.ModTracer.threadDump(filter, 14);
            server.execute(() -> src.method_9226(() -> class_2561.method_43470(dump), false));
            com.ralverix.townextend.Main.LOGGER.info("[pokedebug/threads] filtro '{}'\n{}", filter, dump.replaceAll("§.", ""));
        }, "TownExtend-ThreadDump").start();
        return 1;
    }

    private static int inspect(class_2168 src, class_3222 player, double radius) {
        // If nothing is found within the radius, the command returns 0 through noTarget and no
        // report is built.
        class_1297 target = PokemonDebug.target(player, radius);
        if (target == null) {
            return noTarget(src);
        }
        String report = PokemonDebug.report(player, target);
        src.method_9226(() -> class_2561.method_43470(report), false);
        com.ralverix.townextend.Main.LOGGER.info("[pokedebug] {}\n{}", player.method_7334().getName(),
                report.replaceAll("§.", ""));
        return 1;
    }

    /**
     * The radius is already limited to 1..64 by the argument type, or is 12 when no argument is
     * given.
     */
    private static int near(class_2168 src, class_3222 player, int radius) {
        var all = PokemonDebug.nearby(player, radius);
        StringBuilder out = new StringBuilder("\u00a7e--- pokedebug near \u00a7f" + radius + " \u00a7e--- \u00a77("
                + all.size() + " pokemon)");
        // An empty result is answered with an explanation rather than an empty list.
        if (all.isEmpty()) {
            // Ningun Pokemon en el servidor: si el cliente ve uno, es un fantasma de desync.
            out.append("\n\u00a7cNo hay NINGUN Pokemon en el servidor a ").append(radius).append(" bloques.")
               .append("\n\u00a7cSi tu ves uno en pantalla, es un fantasma: la entidad ya no existe")
               .append("\n\u00a7cen el servidor y tu cliente la sigue dibujando. Por eso no responde.");
        } else {
            for (class_1297 e : all) {
                out.append("\n  ").append(PokemonDebug.line(player, e));
            }
        }
        String text = out.toString();
        src.method_9226(() -> class_2561.method_43470(text), false);
        // The command's result equals the number of Pokemon listed, which is 0 when none are
        // nearby.
        return all.size();
    }

    private static int noTarget(class_2168 src) {
        // This message is sent through the error channel, unlike the other replies; the returned 0
        // marks the command as having produced nothing.
        src.method_9213(class_2561.method_43470("\u00a7cNo hay ningun Pokemon cerca \u00a77(en el SERVIDOR)\u00a7c.\n" +
                "\u00a7cSi tu estas viendo uno ahi mismo, es un fantasma por desync:\n" +
                "\u00a7cla entidad ya no existe en el servidor. Relogea y comprueba."));
        return 0;
    }
}
