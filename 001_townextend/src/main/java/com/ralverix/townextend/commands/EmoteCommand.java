/*
 * Registers the /emote command tree with Brigadier through Fabric's command registration callback.
 * Most branches hand off to EmoteRegistry (list, reload), EmoteServerManager (play, stop) or
 * MountEmoteManager (montura), and stop clears both managers for each target. The play helper
 * checks that the animation name exists and that any prop model it needs is loaded, then starts it
 * on each target and reports how many targets had at least one receiving client. Optional seconds
 * arguments arrive as a nullable Float, null when the argument is omitted.
 */
package com.ralverix.townextend.commands;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.emote.EmoteRegistry;
import com.ralverix.townextend.emote.EmoteServerManager;
import com.ralverix.townextend.emote.MountEmoteManager;
import com.ralverix.townextend.emote.PropModelRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Comandos {@code /emote ...}.
 *
 * <p>{@code segundos} puede cambiar la duración de la animación
 * ({@code /emote <anim> 10}).
 */
public final class EmoteCommand {

    /**
     * Sugerencias con los nombres de las animaciones registradas.
     */
    private static final SuggestionProvider<class_2168> ANIMATION_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(EmoteRegistry.names(), builder);

    private EmoteCommand() {
    }

    /**
     * Only adds a listener to CommandRegistrationCallback.EVENT, so it must run before commands
     * are registered; a fresh tree is built for each dispatcher the event passes in.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

            // The literals list, reload, stop, montura and otros are attached before the bare
            // animacion argument, and Brigadier prefers a matching literal, so an emote with one
            // of those names is parsed as the subcommand. The seconds ranges differ: montura
            // accepts 2 to 120, while otros and the self form accept 0.5 to 300.
            LiteralArgumentBuilder<class_2168> root =
                    class_2170.method_9247("emote");

            // /emote list
            root.then(class_2170.method_9247("list").executes(ctx -> {
                // The header count and the returned result both come from names(), so with 4
                // registered emotes the output starts "Emotes (4):" and the command result is 4.
                StringBuilder out = new StringBuilder(
                        "Emotes (" + EmoteRegistry.names().size() + "):");
                for (String name : EmoteRegistry.names()) {
                    // Each line pairs the emote name with whatever EmoteRegistry.source reports
                    // for it, between colour codes.
                    out.append("\n  \u00a7e").append(name)
                            .append(" \u00a77\u2190 ").append(EmoteRegistry.source(name));
                }
                ctx.getSource().method_9226(() -> class_2561.method_43470(out.toString()), false);
                return EmoteRegistry.names().size();
            }));

            // /emote reload (nivel 2).
            root.then(class_2170.method_9247("reload")
                    .requires(src -> src.method_9259(2))
                    .executes(ctx -> {
                        // load() rebuilds the registry, and its return value is both shown in the
                        // feedback and returned as the command result.
                        int count = EmoteRegistry.load();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                                "Emotes recargados: " + count
                                        + " (integrados + " + EmoteRegistry.emoteDir() + ")"), true);
                        return count;
                    }));

            // /emote stop [targets] — targets requiere nivel 2.
            root.then(class_2170.method_9247("stop")
                    .executes(ctx -> stop(ctx, List.of(ctx.getSource().method_9207())))
                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                            .requires(src -> src.method_9259(2))
                            .executes(ctx -> stop(ctx, class_2186.method_9312(ctx, "targets")))));

            // /emote montura <pokemon> [segundos]
            root.then(class_2170.method_9247("montura")
                    .then(class_2170.method_9244("pokemon", StringArgumentType.word())
                            .executes(ctx -> montura(ctx, null))
                            .then(class_2170.method_9244("segundos", FloatArgumentType.floatArg(2f, 120f))
                                    .executes(ctx -> montura(ctx, FloatArgumentType.getFloat(ctx, "segundos"))))));

            // /emote otros <targets> <animacion> [segundos]
            // dispara una animación a otros jugadores (nivel 2).
            root.then(class_2170.method_9247("otros")
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                            .then(class_2170.method_9244("animacion", StringArgumentType.word())
                                    .suggests(ANIMATION_SUGGESTIONS)
                                    .executes(ctx -> play(ctx,
                                            class_2186.method_9312(ctx, "targets"), null))
                                    .then(class_2170.method_9244("segundos", FloatArgumentType.floatArg(0.5f, 300f))
                                            .executes(ctx -> play(ctx,
                                                    class_2186.method_9312(ctx, "targets"),
                                                    FloatArgumentType.getFloat(ctx, "segundos")))))));

            // /emote <animacion> [segundos] — sobre uno mismo.
            root.then(class_2170.method_9244("animacion", StringArgumentType.word())
                    .suggests(ANIMATION_SUGGESTIONS)
                    .executes(ctx -> play(ctx, List.of(ctx.getSource().method_9207()), null))
                    .then(class_2170.method_9244("segundos", FloatArgumentType.floatArg(0.5f, 300f))
                            .executes(ctx -> play(ctx,
                                    List.of(ctx.getSource().method_9207()),
                                    FloatArgumentType.getFloat(ctx, "segundos")))));

            // The whole tree is registered once, under the single root literal.
            dispatcher.register(root);
        });
    }

    /**
     * Returns the number of targets on which the emote reached at least one receiver. It returns 0
     * after sending an error for an unknown name, a missing prop model, or when no client at all
     * received it.
     */
    private static int play(CommandContext<class_2168> ctx,
                            Collection<class_3222> targets,
                            @Nullable Float seconds) throws CommandSyntaxException {
        // The same "animacion" argument name is used by both the otros branch and the self branch,
        // so this helper serves both.
        String name = StringArgumentType.getString(ctx, "animacion");
        EmoteAnimation animation = EmoteRegistry.get(name);
        // The error lists every registered name so the user can correct a typo.
        if (animation == null) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "No existe el emote '" + name + "'. Disponibles: "
                            + String.join(", ", EmoteRegistry.names())));
            return 0;
        }
        // Si la animación usa un modelo-prop, el archivo tiene que estar cargado.
        if (animation.propModel() != null
                && PropModelRegistry.get(animation.propModel()) == null) {
            // The emote is refused outright rather than played without its prop, and the message
            // names the file expected under PropModelRegistry.modelDir().
            ctx.getSource().method_9213(class_2561.method_43470("Al emote '" + name
                    + "' le falta el modelo-prop: coloca "
                    + animation.propModel() + ".propmodel.json en "
                    + PropModelRegistry.modelDir()));
            return 0;
        }
        // played counts targets whose start reached someone, and totalReceivers sums receivers
        // across all targets. With three targets returning 2, 0 and 1, played is 2 and
        // totalReceivers is 3.
        int played = 0;
        int totalReceivers = 0;
        for (class_3222 target : targets) {
            // start is called for every target even after earlier ones reach no receiver; no
            // per-target error is reported.
            int receivers = EmoteServerManager.start(target, animation, seconds);
            totalReceivers += receivers;
            if (receivers > 0) {
                played++;
            }
        }
        // Only when every start returned 0 is the run treated as a failure, blamed on clients
        // lacking an up-to-date mod.
        if (totalReceivers == 0) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Nadie pudo ver el emote: los clientes no tienen el mod TownExtend actualizado."));
            return 0;
        }
        // The lambda passed to method_9226 needs an effectively final value, and played is
        // reassigned in the loop above.
        int totalPlayed = played;
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Emote '" + name + "' reproducido en " + totalPlayed + " jugador(es)."), false);
        return played;
    }

    /**
     * Montura visual del pokémon indicado; para bajar: {@code /emote stop}.
     */
    private static int montura(CommandContext<class_2168> ctx,
                               @Nullable Float segundos) throws CommandSyntaxException {
        // The mount always applies to the executing player; unlike play, there is no targets form.
        class_3222 player = ctx.getSource().method_9207();
        // Lowercasing with Locale.ROOT keeps the species key independent of the server's default
        // locale, so "Pikachu" becomes "pikachu" everywhere.
        String species = StringArgumentType.getString(ctx, "pokemon").toLowerCase(Locale.ROOT);
        // The command source is handed to MountEmoteManager.start, and on false this method adds
        // no message of its own before returning 0.
        boolean ok = MountEmoteManager.start(player, species, segundos, ctx.getSource());
        if (ok) {
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                    "¡" + species + " viene en camino! Agáchate en el aire si quieres bajarte antes."), false);
            return 1;
        }
        return 0;
    }

    /**
     * Counts every target whether or not anything was playing, so three selected players report "3
     * jugador(es)" and return 3.
     */
    private static int stop(CommandContext<class_2168> ctx,
                            Collection<class_3222> targets) {
        int count = 0;
        for (class_3222 target : targets) {
            EmoteServerManager.stop(target);
            // The mount is cancelled by the target's UUID, so /emote stop also ends a montura.
            MountEmoteManager.cancel(target.method_5667());
            count++;
        }
        // A final copy of count is made for the feedback lambda.
        int total = count;
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Emote detenido en " + total + " jugador(es)."), false);
        return count;
    }
}
