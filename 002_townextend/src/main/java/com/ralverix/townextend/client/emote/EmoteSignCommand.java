/*
 * Stores and edits the client's emote axis signs and first-person arm calibration through a text
 * file and the client command /emotesignos. register calls load once before the command is
 * registered, and load applies up to eight numbers separated by whitespace or commas. Every branch
 * that changes signs, placement or turn writes all values back through save. The values live in
 * ClientEmoteManager and ClientEmoteFirstPersonArms, and this class only parses, routes and
 * reports them. The debug and position toggles are not written to the file.
 */
package com.ralverix.townextend.client.emote;

import com.mojang.brigadier.arguments.FloatArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

/** /emotesignos: cambia los signos X/Y/Z y la calibración de 1a persona, y guarda. */
@Environment(EnvType.CLIENT)
public final class EmoteSignCommand {
    private EmoteSignCommand() {}

    /**
     * The file sits in a townextend subfolder of the loader's config directory; save creates that
     * folder, and load simply returns when the file is absent.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("townextend").resolve("emote_signos.txt");
    }

    public static void load() {
        try {
            Path path = file();
            if (!Files.exists(path)) {
                return;
            }
            // Example: "1 -1 1 0.0 -0.5 0.3 1.0 180.0" splits into eight tokens, while an empty
            // file trims to "" and yields a single empty token, so nothing is applied.
            String[] parts = Files.readString(path).trim().split("[\\s,]+");
            if (parts.length >= 3) {
                // Settings are applied group by group, so a bad number later in the file throws
                // after the earlier groups have already taken effect; the exception is swallowed.
                ClientEmoteManager.setSigns(sign(Float.parseFloat(parts[0])),
                        sign(Float.parseFloat(parts[1])), sign(Float.parseFloat(parts[2])));
            }
            // Calibración de los brazos de 1a persona (si el archivo no la trae,
            // quedan los valores actuales).
            if (parts.length >= 7) {
                ClientEmoteFirstPersonArms.setPlacement(Float.parseFloat(parts[3]), Float.parseFloat(parts[4]),
                        Float.parseFloat(parts[5]), Float.parseFloat(parts[6]));
            }
            // 8° token = giro del rig; si falta queda el valor por defecto.
            if (parts.length >= 8) {
                // save writes placement()[4], the value the fpv feedback shows as the turn, into
                // this eighth position, so a saved file restores it here.
                ClientEmoteFirstPersonArms.setYaw(Float.parseFloat(parts[7]));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Collapses any number to a unit sign: negatives give -1, while zero, negative zero and NaN
     * give 1, e.g. sign(-0.3) = -1 and sign(0.5) = 1.
     */
    private static float sign(float value) {
        return value < 0 ? -1f : 1f;
    }

    private static void save() {
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // Signs are written as ints and the five placement values as floats, giving the
            // eight-token layout load expects; an I/O failure is swallowed, leaving the in-memory
            // values applied but unsaved.
            float[] signs = ClientEmoteManager.signs();
            float[] fpv = ClientEmoteFirstPersonArms.placement();
            Files.writeString(path, (int) signs[0] + " " + (int) signs[1] + " " + (int) signs[2]
                    + " " + fpv[0] + " " + fpv[1] + " " + fpv[2] + " " + fpv[3] + " " + fpv[4]);
        } catch (Exception ignored) {}
    }

    public static void register() {
        // Loading here, before the command callback, makes saved values active from client start
        // even if the command is never used.
        load();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("emotesignos")
                        .executes(ctx -> {
                            // The bare command only reports the signs; each handler returns 1 as
                            // its Brigadier success result.
                            float[] signs = ClientEmoteManager.signs();
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§b[Emotes] Signos actuales: §eX=" + (int) signs[0]
                                            + " Y=" + (int) signs[1] + " Z=" + (int) signs[2]
                                            + "\n§7Cámbialos con §e/emotesignos <x> <y> <z>§7 (1 o -1)."
                                            + "\n§7Prueba §e/emote test_ejes§7 para ver cuál está al revés."));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("fpv")
                                .executes(ctx -> {
                                    float[] p = ClientEmoteFirstPersonArms.placement();
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§b[Emotes] Brazos 1a persona: §ex=" + p[0] + " y=" + p[1]
                                                    + " z=" + p[2] + " escala=" + p[3] + " giro=" + p[4]
                                                    + "\n§7Cambialo con §e/emotesignos fpv <x> <y> <z> <escala>"
                                                    + "\n§7o el giro con §e/emotesignos fpvgiro <grados>§7 (180 por defecto)."
                                                    + "\n§7y negativo = mas abajo, z negativo = mas al frente."));
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("fx", FloatArgumentType.floatArg(-4f, 4f))
                                        .then(ClientCommandManager.argument("fy", FloatArgumentType.floatArg(-4f, 4f))
                                                .then(ClientCommandManager.argument("fz", FloatArgumentType.floatArg(-4f, 4f))
                                                        .then(ClientCommandManager.argument("fs", FloatArgumentType.floatArg(0.1f, 4f))
                                                                .executes(ctx -> {
                                                                    // By the time this runs, Brigadier has already
                                                                    // checked fx, fy and fz against -4..4 and fs against
                                                                    // 0.1..4, so out-of-range input never reaches
                                                                    // setPlacement.
                                                                    float x = FloatArgumentType.getFloat(ctx, "fx");
                                                                    float y = FloatArgumentType.getFloat(ctx, "fy");
                                                                    float z = FloatArgumentType.getFloat(ctx, "fz");
                                                                    float s = FloatArgumentType.getFloat(ctx, "fs");
                                                                    // Placement is set before save because save reads it
                                                                    // back, together with the current signs and turn, to
                                                                    // rewrite the whole file.
                                                                    ClientEmoteFirstPersonArms.setPlacement(x, y, z, s);
                                                                    save();
                                                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                                                            "§a[Emotes] Brazos 1a persona = §ex=" + x
                                                                                    + " y=" + y + " z=" + z
                                                                                    + " escala=" + s + "§a (aplicado y guardado)"));
                                                                    return 1;
                                                                }))))))
                        .then(ClientCommandManager.literal("fpvdebug")
                                .executes(ctx -> {
                                    // Flips whatever debug() currently reports; save is not
                                    // called, so the flag never reaches the file.
                                    boolean on = !ClientEmoteFirstPersonArms.debug();
                                    ClientEmoteFirstPersonArms.setDebug(on);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(on
                                            ? "§a[Emotes] Diagnostico de 1a persona ENCENDIDO."
                                                    + "\n§7Tira un emote de 1a persona y contame que dice el chat:"
                                                    + " si encuentra los huesos, que lleva en cada mano y donde cae el hombro."
                                            : "§7[Emotes] Diagnostico de 1a persona apagado."));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("fpvgiro")
                                .then(ClientCommandManager.argument("grados", FloatArgumentType.floatArg(-360f, 360f))
                                        .executes(ctx -> {
                                            float g = FloatArgumentType.getFloat(ctx, "grados");
                                            // The argument type limits the turn to -360..360, and
                                            // save then stores it as the eighth token.
                                            ClientEmoteFirstPersonArms.setYaw(g);
                                            save();
                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                    "§a[Emotes] Giro del rig de 1a persona = §e" + g + "°"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("fpvposicion")
                                .executes(ctx -> {
                                    // Same toggle pattern as fpvdebug but on
                                    // ClientEmoteFirstPerson, and likewise not saved.
                                    boolean on = !ClientEmoteFirstPerson.usePosition();
                                    ClientEmoteFirstPerson.setUsePosition(on);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§a[Emotes] Canal de posición en 1ª persona: §e" + (on ? "ACTIVADO" : "desactivado")));
                                    return 1;
                                }))
                        .then(ClientCommandManager.argument("x", FloatArgumentType.floatArg(-1f, 1f))
                                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg(-1f, 1f))
                                        .then(ClientCommandManager.argument("z", FloatArgumentType.floatArg(-1f, 1f))
                                                .executes(ctx -> {
                                                    // The sign branch accepts -1..1 but passes each
                                                    // value through sign, so 0 or 0.4 both become 1 and
                                                    // only negatives give -1.
                                                    float x = sign(FloatArgumentType.getFloat(ctx, "x"));
                                                    float y = sign(FloatArgumentType.getFloat(ctx, "y"));
                                                    float z = sign(FloatArgumentType.getFloat(ctx, "z"));
                                                    // Signs are set before save because save reads them
                                                    // back from ClientEmoteManager.
                                                    ClientEmoteManager.setSigns(x, y, z);
                                                    save();
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                                            "§a[Emotes] Signos = §eX=" + (int) x
                                                                    + " Y=" + (int) y + " Z=" + (int) z
                                                                    + "§a (aplicado al instante y guardado)"));
                                                    return 1;
                                                }))))));
    }
}
