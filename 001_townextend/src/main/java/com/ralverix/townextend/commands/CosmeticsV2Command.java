/*
 * Builds the /cosmetics command tree and turns each admin subcommand into a write through
 * CosmeticV2Config, followed by CosmeticV2Manager.reload with the current server, so edits take
 * effect without a restart. The bare command opens the UI for whoever runs it, while create, set,
 * debug and reload each sit behind a level 2 check. The offset and rotation branches share one
 * builder that feeds applySet a three-float array, and scale feeds it a one-float array. Both
 * writing paths catch any exception and report it to the sender with result 0 instead of letting
 * it propagate.
 */
package com.ralverix.townextend.commands;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Config;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Manager;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Transform;

import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Comandos de la config nueva (cosmeticsv2.json). Para editar offsets SIN
 * tocar el JSON a mano — se aplica y recarga al instante:
 *
 *   /cosmetics  → abre la UI de cosméticos del jugador.
 *   /cosmetics create <identificador> [slot]
 *       → guarda lo que sostienes en la MANO PRINCIPAL como override. El [slot]
 *         es OPCIONAL; si lo pones (wings | backpack | balloon) queda ligado a
 *         ese slot.
 *   /cosmetics set <identificador> offset <x> <y> <z>
 *   /cosmetics set <identificador> rotation <x> <y> <z>
 *   /cosmetics set <identificador> scale <s>
 *       → modifica ese override y APLICA AL INSTANTE. Unidades en BLOQUES,
 *         +y = sube / -y = baja.
 *   /cosmetics debug  → overrides cargados, qué llevas y en qué slots.
 *   /cosmetics reload
 */
public final class CosmeticsV2Command {

    /**
     * Only static members; no instances are made.
     */
    private CosmeticsV2Command() {}

    /** Builder de "<campo> <x> <y> <z>" para un override ya existente. */
    private static LiteralArgumentBuilder<class_2168> triple(String key) {
        // Produces "<key> <x> <y> <z>", and only the full chain executes, so a partial entry is
        // rejected by the parser. The key doubles as the field name handed to setOverrideValues.
        // For example, "/cosmetics set hat offset 0 0.5 0" calls applySet(ctx, "offset", {0.0,
        // 0.5, 0.0}).
        return class_2170.method_9247(key)
                .then(class_2170.method_9244("x", FloatArgumentType.floatArg())
                        .then(class_2170.method_9244("y", FloatArgumentType.floatArg())
                                .then(class_2170.method_9244("z", FloatArgumentType.floatArg())
                                        .executes(ctx -> applySet(ctx, key, new float[]{
                                                FloatArgumentType.getFloat(ctx, "x"),
                                                FloatArgumentType.getFloat(ctx, "y"),
                                                FloatArgumentType.getFloat(ctx, "z")})))));
    }

    /** Aplica+guarda el cambio y recarga al instante. Mensaje explícito. */
    private static int applySet(CommandContext<class_2168> ctx,
                                String key, float[] values) {
        // Every path into applySet is nested under the identificador argument, so this lookup
        // always finds it.
        String identifier = StringArgumentType.getString(ctx, "identificador");
        try {
            // A false result means no override with that identifier exists; nothing is reloaded
            // and the command returns 0.
            if (!CosmeticV2Config.setOverrideValues(identifier, key, values)) {
                ctx.getSource().method_9213(class_2561.method_43470("§c[CosmeticsV2] No existe el override '"
                        + identifier + "'. Créalo con /cosmetics create "
                        + identifier + " (ítem en mano)."));
                return 0;
            }
            // The reload runs only after a successful write.
            CosmeticV2Manager.reload(ctx.getSource().method_9211());
            StringBuilder shown = new StringBuilder();
            // Joins the values with single spaces, the first without a leading one because the
            // builder is still empty. So {0.0, 0.5, 0.0} gives "0.0 0.5 0.0", and a scale of 1.5
            // gives "1.5".
            for (float v : values) shown.append(shown.isEmpty() ? "" : " ").append(v);
            ctx.getSource().method_9226(() -> class_2561.method_43470("§a[CosmeticsV2] " + identifier
                    + " " + key + " = §e" + shown
                    + "§a (aplicado al instante — recuerda: unidades en bloques, y+ arriba / y- abajo)"), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().method_9213(class_2561.method_43470("§c[CosmeticsV2] No se pudo escribir el config: "
                    + e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds the tree through Fabric's command registration callback, so it is built each time that
     * event fires rather than once here. The root requirement calls method_9259 with 0, and each
     * admin branch repeats the requirement with 2. create has two executable forms: without the
     * slot argument it passes null, and with it the raw word, which createOverride validates. The
     * parser limits the scale value to 0.05 through 20, so out-of-range input never reaches
     * applySet.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((d, registryAccess, env) -> d.register(
                class_2170.method_9247("cosmetics")
                        // /cosmetics — CUALQUIER jugador abre su UI. Los admins
                        // (permiso 2) tienen además el resto de subcomandos.
                        .requires(s -> s.method_9259(0))
                        .executes(ctx -> {
                            class_3222 player = ctx.getSource().method_9207();
                            CosmeticV2Manager.openFor(player);
                            return 1;
                        })
                        .then(class_2170.method_9247("create")
                                .requires(s -> s.method_9259(2))
                                .then(class_2170.method_9244("identificador", StringArgumentType.word())
                                        .executes(ctx -> createOverride(ctx, null))
                                        .then(class_2170.method_9244("slot", StringArgumentType.word())
                                                .executes(ctx -> createOverride(ctx, StringArgumentType.getString(ctx, "slot"))))))
                        .then(class_2170.method_9247("set")
                                .requires(s -> s.method_9259(2))
                                .then(class_2170.method_9244("identificador", StringArgumentType.word())
                                        .then(triple("offset"))
                                        .then(triple("rotation"))
                                        .then(class_2170.method_9247("scale")
                                                .then(class_2170.method_9244("valor", FloatArgumentType.floatArg(0.05f, 20f))
                                                        .executes(ctx -> applySet(ctx, "scale", new float[]{
                                                                FloatArgumentType.getFloat(ctx, "valor")}))))))
                        .then(class_2170.method_9247("debug")
                                .requires(s -> s.method_9259(2))
                                .executes(ctx -> {
                            // Reads the loaded overrides and the player's current per-slot stacks
                            // keyed by their UUID. The report is assembled into one string and
                            // sent once.
                            class_3222 player = ctx.getSource().method_9207();
                            Map<String, CosmeticV2Transform> overrides = CosmeticV2Config.overridesByItem();
                            Map<CosmeticV2Slot, class_1799> state = CosmeticV2Manager.snapshot(player.method_5667());

                            StringBuilder out = new StringBuilder("§b[CosmeticsV2 debug]\n");
                            out.append("§7Overrides cargados: §e").append(overrides.size()).append('\n');
                            // One line per override, with its offset, rotation and scale
                            // components in that order.
                            overrides.forEach((itemId, t) -> out.append("§7 - §e").append(itemId)
                                    .append(" §7offset(").append(t.x()).append(", ").append(t.y())
                                    .append(", ").append(t.z()).append(") rot(")
                                    .append(t.rotX()).append(", ").append(t.rotY())
                                    .append(", ").append(t.rotZ()).append(") escala ")
                                    .append(t.scale()).append('\n'));
                            // Walks every slot, not just filled ones. A missing or empty stack
                            // prints as empty and never counts as having an override. A filled
                            // slot is flagged when its item's registry id string is a key of the
                            // overrides map, which is the same string form createOverride passes
                            // as itemId.
                            for (CosmeticV2Slot slot : CosmeticV2Slot.values()) {
                                class_1799 stack = state.get(slot);
                                String id = (stack == null || stack.method_7960()) ? "§8(vacío)"
                                        : "§e" + class_7923.field_41178.method_10221(stack.method_7909());
                                boolean hasOverride = stack != null && !stack.method_7960()
                                        && overrides.containsKey(class_7923.field_41178.method_10221(stack.method_7909()).toString());
                                out.append("§7Slot v2 ").append(slot.key).append(": ").append(id)
                                        .append(hasOverride ? " §a(con override ✔)" : "").append('\n');
                            }
                            // This hint is appended on every run, regardless of what the slots
                            // show.
                            out.append("§7Si aquí todo está OK pero lo que ves en la espalda no se mueve,\n")
                                    .append("§7eso que ves lo dibuja el sistema VIEJO de cosmetics: quítatelo\n")
                                    .append("§7en su menú, el config v2 no controla ese layer.");
                            // Sent as one multi-line message with false as the second argument,
                            // unlike set, create and reload, which pass true.
                            ctx.getSource().method_9226(() -> class_2561.method_43470(out.toString()), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("reload")
                                .requires(s -> s.method_9259(2))
                                .executes(ctx -> {
                                    // Calls the same reload that set and create run after writing,
                                    // without changing any file here.
                                    CosmeticV2Manager.reload(ctx.getSource().method_9211());
                                    ctx.getSource().method_9226(() -> class_2561.method_43470("§a[CosmeticsV2] Config recargado."), true);
                                    return 1;
                                }))));
    }

    /**
     * Guarda lo que se sostiene en la mano principal como override. Si no hay
     * uno con ese identificador, lo crea con valores default; si ya existe, lo
     * vuelve a APUNTAR a este ítem (conservando sus offsets). El slot es
     * opcional: si se indica queda ligado a ese slot.
     */
    private static int createOverride(CommandContext<class_2168> ctx, String slotKey) {
        // Any exception from the registry lookups, the config write or the reload ends in the same
        // error message and result 0.
        try {
            class_3222 player = ctx.getSource().method_9207();
            class_1799 hand = player.method_6047();
            // Checked first, so an empty hand writes nothing.
            if (hand.method_7960()) {
                ctx.getSource().method_9213(class_2561.method_43470("§c[CosmeticsV2] Sostén el ítem en la mano principal."));
                return 0;
            }
            // An unknown slot is rejected before any write. A null slotKey skips this check and is
            // passed through to addOverride as null.
            if (slotKey != null && CosmeticV2Slot.byKey(slotKey) == null) {
                ctx.getSource().method_9213(class_2561.method_43470("§c[CosmeticsV2] Slot desconocido '" + slotKey
                        + "'. Usa: wings, backpack o balloon."));
                return 0;
            }
            String identifier = StringArgumentType.getString(ctx, "identificador");
            // The item's registry id as a string, the same form the debug report looks up in the
            // overrides map.
            String itemId = class_7923.field_41178.method_10221(hand.method_7909()).toString();
            // The component read from the stack decides cmd. When the stack has no such component,
            // cmd stays null and is passed to addOverride as null.
            class_9280 cmdc = hand.method_57824(class_9334.field_49637);
            Integer cmd = cmdc != null ? Integer.valueOf(cmdc.comp_2382()) : null;

            // The boolean only picks which confirmation text is shown.
            boolean created = CosmeticV2Config.addOverride(identifier, itemId, cmd, slotKey);
            CosmeticV2Manager.reload(ctx.getSource().method_9211());
            // Display form of the target: an id with component value 5 shows as "<id>#5", and
            // without the component it shows just the id.
            String shown = itemId + (cmd != null ? "#" + cmd : "");
            // The slot suffix appears only when a slot was given.
            String extra = slotKey != null ? " §7[slot " + slotKey + "]" : "";
            ctx.getSource().method_9226(() -> class_2561.method_43470(created
                    ? "§a[CosmeticsV2] Override '" + identifier + "' creado para §e" + shown + extra
                            + "§a con valores default. Edita offset/rotation/scale en "
                            + "cosmeticsv2.json y usa §e/cosmetics reload§a."
                    : "§a[CosmeticsV2] Override '" + identifier + "' ahora apunta a §e" + shown + extra
                            + "§a (offsets conservados)."), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().method_9213(class_2561.method_43470("§c[CosmeticsV2] No se pudo escribir el config: "
                    + e.getMessage()));
            return 0;
        }
    }
}
