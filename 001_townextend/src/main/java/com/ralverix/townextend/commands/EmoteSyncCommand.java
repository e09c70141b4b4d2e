/*
 * Registers the operator-only /emotesync command with reload, list and debug subcommands. reload
 * delegates to EmoteSyncManager, list reads EmoteSyncConfig and checks each rule's animation
 * against EmoteRegistry, and debug builds a per-player report. That report combines the items in
 * EmoteSyncEntry.DEFAULT_SLOTS with the manager's detected action, current rule and best match.
 */
package com.ralverix.townextend.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.ralverix.townextend.emote.EmoteRegistry;
import com.ralverix.townextend.emotesync.EmoteSyncAction;
import com.ralverix.townextend.emotesync.EmoteSyncConfig;
import com.ralverix.townextend.emotesync.EmoteSyncEntry;
import com.ralverix.townextend.emotesync.EmoteSyncManager;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Comandos {@code /emotesync ...} (nivel ops):
 * <ul>
 *   <li>{@code reload} recarga la configuración y devuelve el número de
 *       reglas activas;</li>
 *   <li>{@code list} muestra las reglas cargadas y si están activas;</li>
 *   <li>{@code debug [jugador]} muestra el estado actual: custom model
 *       data del equipo, estado detectado, regla sonando y la regla que
 *       encajaría.</li>
 * </ul>
 */
public final class EmoteSyncCommand {

    private EmoteSyncCommand() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The level 2 requirement sits on the root, so it guards every subcommand including
            // debug.
            LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("emotesync")
                    .requires(src -> src.method_9259(2));

            root.then(class_2170.method_9247("reload").executes(ctx -> {
                // The number of active rules returned by reload becomes the command result, and
                // the feedback also shows the config file path.
                int count = EmoteSyncManager.reload();
                ctx.getSource().method_9226(() -> class_2561.method_43470(
                        "§aemotes-sync recargado: §f" + count + " §areglas activas §7("
                                + EmoteSyncConfig.file() + ")"), true);
                return count;
            }));

            root.then(class_2170.method_9247("list").executes(ctx -> {
                // Lists every configured entry, enabled or not, and returns their total, so
                // disabled rules count toward the result.
                List<EmoteSyncEntry> entries = EmoteSyncConfig.entries();
                StringBuilder out = new StringBuilder("§eReglas emotes-sync ("
                        + entries.size() + ")"
                        + (EmoteSyncConfig.enabled() ? "" : " §c[SISTEMA APAGADO]"));
                for (EmoteSyncEntry entry : entries) {
                    // Enabled rules are coloured §a and disabled ones §8; a rule whose animation
                    // is not in EmoteRegistry gets a red warning suffix.
                    boolean anim = EmoteRegistry.get(entry.animation()) != null;
                    out.append("\n  ")
                            .append(entry.enabled() ? "§a" : "§8")
                            .append(entry.describe())
                            .append(anim ? "" : "  §c<- esa animacion no existe");
                }
                ctx.getSource().method_9226(() -> class_2561.method_43470(out.toString()), false);
                return entries.size();
            }));

            // Without an argument the report is about the executor; with jugador, the
            // single-player entity argument picks someone else.
            root.then(class_2170.method_9247("debug")
                    .executes(ctx -> debug(ctx, ctx.getSource().method_9207()))
                    .then(class_2170.method_9244("jugador", class_2186.method_9305())
                            .executes(ctx -> debug(ctx, class_2186.method_9315(ctx, "jugador")))));

            dispatcher.register(root);
        });
    }

    /**
     * Builds one multi-line message and always returns 1, even when no state is detected.
     */
    private static int debug(CommandContext<class_2168> ctx, class_3222 player) {
        StringBuilder out = new StringBuilder("§e--- emotes-sync: §f"
                + player.method_7334().getName() + " §e---");
        out.append("\n§7Equipado:");
        boolean any = false;
        // Only the slots in EmoteSyncEntry.DEFAULT_SLOTS are inspected, and empty stacks are
        // skipped entirely rather than listed.
        for (class_1304 slot : EmoteSyncEntry.DEFAULT_SLOTS) {
            class_1799 stack = player.method_6118(slot);
            if (stack.method_7960()) {
                continue;
            }
            // A non-empty stack without the component is shown as "sin custom model data";
            // otherwise the component's comp_2382 value is printed.
            class_9280 cmd = stack.method_57824(class_9334.field_49637);
            out.append("\n   §f").append(slot.method_5923())
                    .append("§7: ")
                    .append(cmd == null
                            ? "§8sin custom model data"
                            : "§b" + cmd.comp_2382());
            any = true;
        }
        // If every slot was empty, "nada" is appended on the same line as "Equipado:".
        if (!any) {
            out.append(" §8nada");
        }
        EmoteSyncAction action = EmoteSyncManager.currentAction(player);
        out.append("\n§7Estado detectado: ")
                .append(action == null ? "§8ninguno" : "§a" + action.id());
        String active = EmoteSyncManager.currentEntryId(player);
        out.append("\n§7Regla sonando: ")
                .append(active == null ? "§8ninguna" : "§a" + active);
        // findEntry needs a detected action, so the "would match" line is omitted when none is
        // detected. This lets the report contrast the rule currently playing with the one that
        // should play.
        if (action != null) {
            EmoteSyncEntry match = EmoteSyncManager.findEntry(player, action);
            out.append("\n§7Regla que encajaria: ")
                    .append(match == null ? "§8ninguna" : "§a" + match.id());
        }
        // A final copy of the text is passed into the feedback lambda.
        String text = out.toString();
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }
}
