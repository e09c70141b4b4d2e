/*
 * Registers the client-only /armor3d command tree and builds the chat lines for each subcommand.
 * Every subcommand first finds the armor3d pieces the player has on: the hands, the cosmetic
 * backpack and wings slots, and the four armor slots. The first piece found, or the first "held"
 * piece for the first-person subcommands, is the one shown or changed. Reports, live adjustments,
 * UV overrides and the ready-to-paste line are all read from or written into the shared state of
 * Armor3DModels. Each handler returns a List<String>, and say() turns that list into feedback
 * messages, one message per string.
 */
package com.ralverix.townextend.client.armor3d;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.ralverix.townextend.client.cosmeticv2.ClientCosmeticsV2;
import com.ralverix.townextend.client.emote.ClientEmoteManager;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.emote.EmoteAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /armor3d} — diagnóstico y ajuste en vivo de las entradas armor3d de
 * {@link Armor3DModels}: lo que llevas y su entrada, avisos de carga, modo UV,
 * ajuste de offset/rotation/scale/pivot y de la 1ª persona, y copia de la
 * entrada lista para pegar en el registry2.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DCommand {

    /**
     * Private so the class is never instantiated; everything is reached through the static
     * register().
     */
    private Armor3DCommand() {
    }

    /**
     * Builds one Brigadier tree under "armor3d" and registers it on the client command callback,
     * so register() has to run before the dispatcher is built. The bare command and "info" both
     * run info(). "uv pack" passes null to drop the local override. "scale" takes either one value
     * or three. "fp" and "fpv" get identical subtrees from fpNode.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("armor3d")
                        .executes(c -> say(c.getSource(), info()))
                        .then(ClientCommandManager.literal("info")
                                .executes(c -> say(c.getSource(), info())))
                        .then(ClientCommandManager.literal("avisos")
                                .executes(c -> say(c.getSource(), warnings())))
                        .then(ClientCommandManager.literal("uv")
                                .executes(c -> say(c.getSource(), uvStatus()))
                                .then(ClientCommandManager.literal("legacy")
                                        .executes(c -> say(c.getSource(), setUv(BBFaces.UvMode.LEGACY))))
                                .then(ClientCommandManager.literal("blockbench")
                                        .executes(c -> say(c.getSource(), setUv(BBFaces.UvMode.BLOCKBENCH))))
                                .then(ClientCommandManager.literal("auto")
                                        .executes(c -> say(c.getSource(), setUv(BBFaces.UvMode.AUTO))))
                                .then(ClientCommandManager.literal("pack")
                                        .executes(c -> say(c.getSource(), setUv(null)))))
                        .then(ClientCommandManager.literal("ajustar")
                                .executes(c -> say(c.getSource(), adjustHelp()))
                                .then(ClientCommandManager.literal("offset")
                                        .then(xyz(c -> say(c.getSource(), adjust("offset", vec(c))))))
                                .then(ClientCommandManager.literal("rotation")
                                        .then(xyz(c -> say(c.getSource(), adjust("rotation", vec(c))))))
                                .then(ClientCommandManager.literal("pivot")
                                        .then(xyz(c -> say(c.getSource(), adjust("pivot", vec(c))))))
                                .then(ClientCommandManager.literal("scale")
                                        .then(ClientCommandManager.argument("x", FloatArgumentType.floatArg())
                                                .executes(c -> {
                                                    // The one-value form applies the same factor to all
                                                    // three axes, so "scale 1.2" becomes [1.2, 1.2, 1.2]
                                                    // before the zero check in adjust().
                                                    float s = FloatArgumentType.getFloat(c, "x");
                                                    return say(c.getSource(), adjust("scale", new float[]{s, s, s}));
                                                })
                                                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg())
                                                        .then(ClientCommandManager.argument("z", FloatArgumentType.floatArg())
                                                                .executes(c -> say(c.getSource(),
                                                                        adjust("scale", vec(c))))))))
                                .then(fpNode("fp"))
                                .then(fpNode("fpv"))
                                .then(ClientCommandManager.literal("reset")
                                        .executes(c -> say(c.getSource(), reset())))
                                .then(ClientCommandManager.literal("linea")
                                        .executes(c -> say(c.getSource(), line()))))
        ));
    }

    /**
     * Chains the x, y and z float arguments and attaches the action only to z. Input that stops
     * after x or y therefore has no executing node and fails parsing instead of running with
     * missing values.
     */
    private static RequiredArgumentBuilder<FabricClientCommandSource, Float> xyz(
            Command<FabricClientCommandSource> run) {
        return ClientCommandManager.argument("x", FloatArgumentType.floatArg())
                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg())
                        .then(ClientCommandManager.argument("z", FloatArgumentType.floatArg())
                                .executes(run)));
    }

    /**
     * Builds one first-person subtree. "rot" and "rotation" both send the field name "rot" to
     * adjustFp. "scale" passes a one-element array, which is why adjustFp only reads v[0] for
     * scale.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> fpNode(String name) {
        return ClientCommandManager.literal(name)
                .executes(c -> say(c.getSource(), fpShow()))
                .then(ClientCommandManager.literal("offset")
                        .then(xyz(c -> say(c.getSource(), adjustFp("offset", vec(c))))))
                .then(ClientCommandManager.literal("rot")
                        .then(xyz(c -> say(c.getSource(), adjustFp("rot", vec(c))))))
                .then(ClientCommandManager.literal("rotation")
                        .then(xyz(c -> say(c.getSource(), adjustFp("rot", vec(c))))))
                .then(ClientCommandManager.literal("scale")
                        .then(ClientCommandManager.argument("s", FloatArgumentType.floatArg())
                                .executes(c -> say(c.getSource(),
                                        adjustFp("scale", new float[]{FloatArgumentType.getFloat(c, "s")})))))
                .then(ClientCommandManager.literal("reset")
                        .executes(c -> say(c.getSource(), resetFp())));
    }

    /**
     * Reads the arguments named x, y and z, so it only works inside nodes built by xyz() or the
     * three-value scale branch, where all three have been parsed.
     */
    private static float[] vec(CommandContext<FabricClientCommandSource> c) {
        return new float[]{
                FloatArgumentType.getFloat(c, "x"),
                FloatArgumentType.getFloat(c, "y"),
                FloatArgumentType.getFloat(c, "z")};
    }

    /**
     * Sends each string as its own literal text message, in list order. It returns 1 whatever the
     * content, so even an error report counts as a successful command.
     */
    private static int say(FabricClientCommandSource source, List<String> lines) {
        for (String line : lines) {
            source.sendFeedback(class_2561.method_43470(line));
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // Resolución del objetivo a partir del equipo actual
    // ------------------------------------------------------------------

    /** Una pieza armor3d que llevas encima/en la mano, con su fuente. */
    @Environment(EnvType.CLIENT)
    private record Target(String key, Armor3DModels.Entry entry, String where) {
    }

    /**
     * Piezas armor3d del equipo actual: la de la mano, la otra mano, la
     * backpack y las wings de CosmeticsV2, y las piezas puestas (casco/peto/
     * pantalón/botas). Dedup por key: un item sale una vez aunque vaya en
     * varios sitios.
     */
    private static List<Target> targets() {
        // The order of the add calls sets the priority used by target() and heldTarget(): main
        // hand, other hand, cosmetic backpack, cosmetic wings, then head to feet.
        List<Target> out = new ArrayList<>();
        class_746 p = class_310.method_1551().field_1724;
        // Returns an empty list when the client has no player, so every caller handles the
        // "nothing worn" case the same way.
        if (p == null) return out;
        add(out, p.method_6047(), "mano");
        // Skips the second hand only when it holds the very same stack object. Two different
        // stacks of the same item are still collapsed later by the key check in add().
        if (p.method_6079() != p.method_6047()) {
            add(out, p.method_6079(), "otra mano");
        }
        add(out, ClientCosmeticsV2.equipped(p.method_5667(), CosmeticV2Slot.BACKPACK), "cosmetics backpack");
        add(out, ClientCosmeticsV2.equipped(p.method_5667(), CosmeticV2Slot.WINGS), "cosmetics wings");
        add(out, p.method_6118(class_1304.field_6169), "casco");
        add(out, p.method_6118(class_1304.field_6174), "peto");
        add(out, p.method_6118(class_1304.field_6172), "pantalon");
        add(out, p.method_6118(class_1304.field_6166), "botas");
        return out;
    }

    /**
     * Keeps a stack only if it is non-empty, carries the component read through method_57824, and
     * resolves to an Armor3DModels entry for its registry id and component value. Any miss makes
     * the method return quietly.
     */
    private static void add(List<Target> out, class_1799 stack, String where) {
        if (stack == null || stack.method_7960()) return;
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) return;
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        Armor3DModels.Entry entry = Armor3DModels.lookupAny(item, cmd.comp_2382());
        if (entry == null) return;
        // The key is the item's registry id, then "#", then the component value. info(), adjust()
        // and line() use this same key to look up live and saved data in Armor3DModels.
        String key = item + "#" + cmd.comp_2382();
        // A linear search is enough for at most eight sources. The first slot to add a key wins,
        // so its label stays; for example, an item worn and also in the main hand is reported as
        // "mano".
        for (Target t : out) {
            if (t.key().equals(key)) return;
        }
        out.add(new Target(key, entry, where));
    }

    /** Primera pieza armor3d del equipo, o null si no llevas ninguna. */
    @Nullable
    private static Target target() {
        // Takes the first piece from targets(), so the main hand beats the other hand, which beats
        // cosmetics, which beat armor; null when nothing matches.
        List<Target> all = targets();
        return all.isEmpty() ? null : all.get(0);
    }

    // ------------------------------------------------------------------
    // /armor3d info
    // ------------------------------------------------------------------

    private static List<String> info() {
        List<String> out = new ArrayList<>();
        Map<String, Armor3DModels.Entry> reg = Armor3DModels.registryView();
        Map<String, Armor3DModels.Model> models = Armor3DModels.modelsView();
        // A non-null override means this client forces a UV mode. Otherwise the header shows the
        // mode the pack declares.
        var override = Armor3DModels.uvOverride();
        out.add("§6▸ ARMOR3D §7(" + reg.size() + " registros, " + models.size() + " modelos · uv "
                + (override != null ? "§e" + override.key + " §7(forzado aqui)"
                        : Armor3DModels.packUvMode().key + " (pack)")
                + " · " + Armor3DModels.warnings().size() + " avisos)");

        // With nothing worn, the method returns a hint and stops, so the per-piece details and the
        // adjust hints at the end are never printed.
        List<Target> all = targets();
        if (all.isEmpty()) {
            out.add("  §7No llevas nada armor3d (en la mano, en cosmetics ni puesto).");
            out.add("  §7Coge el item en la mano para ver su entrada y ajustarla.");
            return out;
        }
        for (Target t : all) {
            Armor3DModels.Entry e = t.entry();
            // A missing model is flagged with the note that the item is drawn vanilla. The
            // continue below then skips the uv, animation, emote and ignored-field lines, since
            // they all need the model.
            Armor3DModels.Model m = Armor3DModels.model(e.model());
            out.add("  §7" + t.where() + ": §f" + t.key() + " §7» §e" + e.model() + "§7/" + e.piece()
                    + (m == null ? " §cSIN MODELO (se dibuja vanilla)" : ""));
            Armor3DModels.Transform xf = e.transform();
            // A key present in liveView means the transform shown came from an in-game adjustment
            // that has not been written to the registry file.
            boolean live = Armor3DModels.liveView().containsKey(t.key());
            out.add("    §7ajuste: " + (xf != null && !xf.isIdentity() ? "§f" + xf.describe() : "§8ninguno")
                    + (live ? " §e(en vivo, sin guardar)" : ""));
            if (m == null) continue;
            out.add("    §7uv: §f" + m.uvMode + " §8(" + m.uvNote + ")");
            // The first-person summary applies only to "held" pieces, the same filter heldTarget()
            // uses.
            if ("held".equals(e.piece())) {
                out.add("    §71a persona: §f" + fpDescribe(e, m)
                        + (Armor3DModels.hasLiveFirstPerson(t.key()) ? " §e(en vivo, sin guardar)" : ""));
            }
            out.add("    §7animacion: " + animation(m, e.piece()));
            String now = emoteNow(m, e.piece());
            if (now != null) out.add("    §7emote ahora: " + now);
            String ignored = ignoredFields(t.key(), e, m);
            if (!ignored.isEmpty()) {
                out.add("    §7aqui no hacen nada: §c" + ignored);
            }
        }
        // Points at all.get(0), the same piece target() returns, so the hint names the piece that
        // the adjust commands will actually change.
        out.add("  §8/armor3d ajustar offset|rotation|scale ... cambia la primera ("
                + all.get(0).where() + ")");
        out.add("  §8/armor3d ajustar fp offset|rot|scale ... la 1a persona del arma de la mano");
        return out;
    }

    /** Qué anima el modelo para esta pieza: su idle, llámese como se llame. */
    private static String animation(Armor3DModels.Model m, String piece) {
        // Back pieces report backIdle(). When the model has more than one animation, the sorted
        // key list is shown because an emote with a matching name, or <prefix>_<name>, switches to
        // that animation.
        if ("back".equals(piece)) {
            EmoteAnimation a = m.backIdle();
            return a == null ? "§8sin animacion (quieto)"
                    : "§f" + shortName(m, a) + " §7en bucle"
                            + (m.emoteRig ? " §8(archivo de rig de emote: el back se anima igual)" : "")
                            + (m.animations.size() > 1
                                    ? " §8· con un emote llamado como una de "
                                    + new TreeSet<>(m.animations.keySet())
                                    + " (o <prefijo>_<nombre>) usa esa" : "");
        }
        // For non-back pieces of an emote-rig model there is no idle; the piece stays still unless
        // an emote with the same name plays.
        if (m.emoteRig) {
            return "§8rig de emote: quieta salvo emote con el mismo nombre "
                    + new TreeSet<>(m.animations.keySet());
        }
        // Otherwise the model's idle is reported, marked as looping or playing once according to
        // its loop() flag.
        return m.idle == null ? "§8sin animacion"
                : "§f" + shortName(m, m.idle) + (m.idle.loop() ? " §7en bucle" : " §cuna vez");
    }

    /**
     * Qué emote suena AHORA y si el modelo tiene animación para él o se queda
     * en su idle. Null sin emote activo.
     */
    @Nullable
    private static String emoteNow(Armor3DModels.Model m, String piece) {
        // Returns null when there is no player or ClientEmoteManager reports no emote playing, and
        // info() then omits the line.
        class_746 p = class_310.method_1551().field_1724;
        if (p == null) return null;
        var active = ClientEmoteManager.playing(p, 1.0f);
        if (active == null) return null;
        boolean back = "back".equals(piece);
        // forEmote gets the back flag so back pieces and other pieces resolve emotes separately.
        // If the short name of the match equals the emote name it is a direct match; otherwise the
        // match came from the end of the emote name.
        EmoteAnimation own = m.forEmote(active.name(), back);
        if (own != null) {
            String n = shortName(m, own);
            return "§f" + active.name() + (n.equals(active.name())
                    ? " §a→ usa su animacion del mismo nombre"
                    : " §a→ usa §f" + n + " §8(por el final del nombre del emote)");
        }
        // A back piece with no match keeps its backIdle; the model's sorted animation keys are
        // listed so the missing name is easy to spot.
        if (back) {
            EmoteAnimation idle = m.backIdle();
            return "§f" + active.name() + " §c→ el back NO tiene esa animacion§7: sigue con "
                    + (idle == null ? "nada (quieto)" : shortName(m, idle))
                    + " §8(el modelo trae " + new TreeSet<>(m.animations.keySet()) + ")";
        }
        return "§f" + active.name() + " §7→ " + (m.emoteRig ? "reposo (la pose la pone el emote)"
                : "su idle de siempre")
                + " §8(el modelo trae " + new TreeSet<>(m.animations.keySet()) + ")";
    }

    /** Nombre CORTO de la animación: sin el prefijo armor3d ni el id del modelo. */
    private static String shortName(Armor3DModels.Model m, EmoteAnimation a) {
        // First looks for the animation by identity among the model's named animations and returns
        // its map key. Failing that, it strips "armor3d_<id>_"; for example, id "sword" and name
        // "armor3d_sword_swing" give "swing". Names starting with "armor3d_idle_" collapse to
        // "idle", and any other name is returned unchanged.
        for (var e : m.animations.entrySet()) {
            if (e.getValue() == a) return e.getKey();
        }
        String n = a.name();
        String prefix = "armor3d_" + m.id + "_";
        if (m.id != null && n.startsWith(prefix)) return n.substring(prefix.length());
        return n.startsWith("armor3d_idle_") ? "idle" : n;
    }

    /**
     * Campos que trae la entrada ({@link Armor3DModels#fieldsOf}) pero que
     * esta pieza no usa, según sea back, held o pieza puesta.
     */
    private static String ignoredFields(String key, Armor3DModels.Entry e, Armor3DModels.Model m) {
        // Builds the set of fields that this kind of piece never reads, then keeps only those the
        // entry actually contains. Only fields written in the registry are reported, and an entry
        // with none of them yields an empty string.
        Set<String> has = Armor3DModels.fieldsOf(key);
        Set<String> dead = new TreeSet<>();
        // The default branch covers every piece that is neither back nor held, that is, the worn
        // armor pieces.
        switch (e.piece()) {
            case "back" -> dead.addAll(Set.of("grip", "pose", "tilt", "hand_offset", "rot",
                    "fp_offset", "fp_rot", "fp_scale", "emote_offset", "emote_rot", "emote_scale",
                    "hide_layer", "hide_skin", "hide"));
            case "held" -> {
                dead.addAll(Set.of("hide_layer", "hide_skin", "hide"));
                // con marcador hand, la pieza se posa por offset/rotation/scale
                // del JSON y la 1ª persona por fp_* — grip/pose/tilt/hand_offset
                // y el rot por marcador no se usan
                if (m.hasHand()) dead.addAll(Set.of("grip", "pose", "tilt", "hand_offset", "rot"));
            }
            default -> dead.addAll(Set.of("grip", "pose", "tilt", "hand_offset", "rot",
                    "fp_offset", "fp_rot", "fp_scale", "emote_offset", "emote_rot", "emote_scale",
                    "ground_scale"));
        }
        // Worked case: a held piece whose model has a hand marker, with an entry holding "grip",
        // "offset" and "fp_rot", leaves only "grip", because offset and fp_rot are used by that
        // piece.
        dead.retainAll(has);
        String out = String.join(", ", dead);
        // The hint about the hand marker is added only when something was actually listed, so a
        // clean held entry stays silent.
        if (!out.isEmpty() && "held".equals(e.piece()) && m.hasHand()) {
            out += " §8(el modelo trae marcador hand: usa offset/rotation/scale; en 1a persona fp_*)";
        }
        return out;
    }

    // ------------------------------------------------------------------
    // /armor3d avisos — errores de carga
    // ------------------------------------------------------------------

    private static List<String> warnings() {
        // Success is reported only when both the warning list and the broken-model map are empty;
        // the header counts the warning list.
        List<String> out = new ArrayList<>();
        List<String> w = Armor3DModels.warnings();
        Map<String, String> broken = Armor3DModels.brokenModels();
        if (w.isEmpty() && broken.isEmpty()) {
            out.add("§a[armor3d] Sin avisos: el registry se leyo entero.");
            return out;
        }
        out.add("§6▸ ARMOR3D avisos §7(" + w.size() + ")");
        int n = 0;
        for (String line : w) {
            // The check runs before adding, so entries 0 to 29 are shown and the 31st iteration
            // prints the rest as a count. For example, 45 warnings show 30 lines plus "... y 15
            // mas".
            if (n++ >= 30) {
                out.add("  §7... y " + (w.size() - 30) + " mas en el log (latest.log, [townextend/armor3d])");
                break;
            }
            out.add("  §e" + line);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // /armor3d uv — mapeo de caras legacy vs modo Blockbench
    // ------------------------------------------------------------------

    private static List<String> uvStatus() {
        List<String> out = new ArrayList<>();
        var override = Armor3DModels.uvOverride();
        out.add("§6▸ ARMOR3D uv §7— pack: §f" + Armor3DModels.packUvMode().key
                + (override != null ? " §7· forzado en este cliente: §e" + override.key : ""));
        out.add("  " + counts());
        out.add("  §7legacy = como siempre (cada cara sale espejada respecto a Blockbench)");
        out.add("  §7blockbench = como en Blockbench · auto = por modelo (legacy si sus UV ya");
        out.add("  §7vienen volteadas para compensarlo, como los gamingv3)");
        out.add("  §8Prueba: /armor3d uv blockbench y /armor3d uv legacy con el casco prueba_uv;");
        out.add("  §8el que se vea como Blockbench es el bueno. Luego \"uv_mode\" en el registry2.");
        return out;
    }

    /**
     * Stores the mode as this client's override, and null goes back to the pack's mode. The counts
     * are read afterwards, so they reflect the models as they stand after the change.
     */
    private static List<String> setUv(@Nullable BBFaces.UvMode mode) {
        Armor3DModels.setUvOverride(mode);
        List<String> out = new ArrayList<>();
        out.add("§a[armor3d] uv " + (mode == null
                ? "del pack (" + Armor3DModels.packUvMode().key + ")"
                : "§e" + mode.key + " §a(solo en este cliente, hasta reiniciar)") + " §7— modelos recargados");
        out.add("  " + counts());
        return out;
    }

    /**
     * Counts the models by their uvMode string. Any value other than "legacy" or "blockbench" is
     * counted as converted JSON, and that group is only shown when it is non-zero.
     */
    private static String counts() {
        int legacy = 0, bb = 0, json = 0;
        for (var m : Armor3DModels.modelsView().values()) {
            switch (m.uvMode) {
                case "legacy" -> legacy++;
                case "blockbench" -> bb++;
                default -> json++;
            }
        }
        return "§7modelos: §f" + legacy + " legacy§7, §f" + bb + " blockbench"
                + (json > 0 ? "§7, §f" + json + " json convertidos" : "");
    }

    // ------------------------------------------------------------------
    // /armor3d ajustar — offset / rotation / scale
    // ------------------------------------------------------------------

    private static List<String> adjustHelp() {
        // Shows which piece the adjust commands would change, using target() like adjust(), or a
        // prompt to hold the item when there is none.
        List<String> out = new ArrayList<>();
        Target t = target();
        out.add("§6▸ ARMOR3D ajustar §7— " + (t == null
                ? "§ccoge el item en la mano"
                : "§f" + t.key() + " §7(" + t.where() + ", " + t.entry().piece() + ")"));
        out.add("  §f/armor3d ajustar offset x y z §7px: x derecha del jugador, y arriba, z atras");
        out.add("  §f/armor3d ajustar rotation x y z §7grados, como girar el grupo en Blockbench");
        out.add("  §f/armor3d ajustar scale 1.2 §7(o scale x y z)");
        out.add("  §f/armor3d ajustar pivot x y z §7punto de giro/escala (coords de Blockbench)");
        out.add("  §f/armor3d ajustar linea §7la entrada lista para pegar · §freset §7quita el ajuste");
        out.add("  §f/armor3d ajustar fp offset|rot x y z §7· §ffp scale s §7· §ffp reset §7(1a persona del arma)");
        return out;
    }

    /**
     * Applies one field on top of the entry's current transform, or IDENTITY when it has none, and
     * stores the result with setLive under the piece's key. The other fields keep their values,
     * and repeated calls replace the field rather than add to it.
     */
    private static List<String> adjust(String field, float[] v) {
        List<String> out = new ArrayList<>();
        Target t = target();
        if (t == null) {
            out.add("§c[armor3d] No llevas nada armor3d: coge el item (paper del back, espada, pieza) en la mano.");
            return out;
        }
        // Rejects a zero on any axis, including "scale 0", which the one-value form spreads to all
        // three axes. Negative factors pass.
        if ("scale".equals(field) && (v[0] == 0 || v[1] == 0 || v[2] == 0)) {
            out.add("§c[armor3d] scale no puede ser 0.");
            return out;
        }
        Armor3DModels.Transform cur = t.entry().transform() != null
                ? t.entry().transform() : Armor3DModels.Transform.IDENTITY;
        Armor3DModels.Transform next = switch (field) {
            case "offset" -> cur.withOffset(v);
            case "rotation" -> cur.withRotation(v);
            case "scale" -> cur.withScale(v);
            // Any field name other than offset, rotation or scale lands here. Only "pivot" reaches
            // it from the command tree.
            default -> cur.withPivot(v);
        };
        Armor3DModels.setLive(t.key(), next);
        out.add("§a[armor3d] §f" + t.key() + " §7(" + t.where() + ") §a» §f" + next.describe());
        out.add("  §8/armor3d ajustar linea para copiarlo al registry2 · reset para quitarlo");
        return out;
    }

    /**
     * clearLive reports whether a live adjustment existed, which picks between the success and "no
     * live adjustment" messages.
     */
    private static List<String> reset() {
        List<String> out = new ArrayList<>();
        Target t = target();
        if (t == null) {
            out.add("§c[armor3d] No llevas nada armor3d.");
        } else if (Armor3DModels.clearLive(t.key())) {
            out.add("§a[armor3d] §f" + t.key() + " §avuelve a lo que dice el registry (pieza y 1a persona).");
        } else {
            out.add("§7[armor3d] " + t.key() + " no tenia ajuste en vivo.");
        }
        return out;
    }

    // ------------------------------------------------------------------
    // /armor3d ajustar fp|fpv — 1ª persona del arma de la mano
    // ------------------------------------------------------------------

    /** La pieza «held» del equipo: el arma que sale de la mano, su 1ª persona. */
    @Nullable
    private static Target heldTarget() {
        // Scans in targets() order for the first "held" piece, so it can differ from target()
        // when, for example, a worn piece is found before no held item, or a cosmetic precedes
        // nothing.
        for (Target t : targets()) {
            if ("held".equals(t.entry().piece())) return t;
        }
        return null;
    }

    /** Resumen del ajuste de 1ª persona: el propio de la entrada o el de por defecto. */
    private static String fpDescribe(Armor3DModels.Entry e, @Nullable Armor3DModels.Model m) {
        // For display, a missing value falls back to a default marked with "*". With a hand marker
        // the defaults are offset [0, 3, 0] and scale 0.8; without one they are [0, 0, 0] and 1.
        // Rotation always defaults to [0, 0, 0]. A non-positive scale is shown as the default.
        boolean marker = m != null && m.hasHand();
        float[] off = e.fpOffset(), rot = e.fpRot();
        Float sc = e.fpScale();
        String offS = off != null ? Armor3DModels.fmt3(off) : marker ? "[0, 3, 0]§8*§f" : "[0, 0, 0]§8*§f";
        String rotS = rot != null ? Armor3DModels.fmt3(rot) : "[0, 0, 0]§8*§f";
        String scS = sc != null && sc > 0 ? Armor3DModels.fmt(sc) : marker ? "0.8§8*§f" : "1§8*§f";
        // The "* = por defecto" note appears when any of the three values is null. A stored
        // non-positive scale shows a default value without triggering the note.
        return "offset " + offS + " rot " + rotS + " scale " + scS
                + (off != null && rot != null && sc != null ? "" : " §8(* = por defecto)")
                + (marker ? " §8· con marcador hand" : "");
    }

    /**
     * Works only on the held piece from heldTarget(), and prints its current first-person values
     * followed by the syntax of the fp commands.
     */
    private static List<String> fpShow() {
        List<String> out = new ArrayList<>();
        Target t = heldTarget();
        if (t == null) {
            out.add("§c[armor3d] Coge en la mano un arma armor3d (piece \"held\") para ajustar su 1a persona.");
            return out;
        }
        Armor3DModels.Model m = Armor3DModels.model(t.entry().model());
        out.add("§6▸ ARMOR3D 1a persona §7— §f" + t.key() + " §7(" + t.where() + ")");
        out.add("  §f" + fpDescribe(t.entry(), m)
                + (Armor3DModels.hasLiveFirstPerson(t.key()) ? " §e(en vivo, sin guardar)" : ""));
        out.add("  §f/armor3d ajustar fp offset x y z §7px: x derecha, y arriba, z acerca(+)/aleja(-)");
        out.add("  §f/armor3d ajustar fp rot x y z §7grados (orden Y -> Z -> X)");
        out.add("  §f/armor3d ajustar fp scale s §7· §ffp reset §7· §flinea §7para copiarlo al registry2");
        return out;
    }

    private static List<String> adjustFp(String field, float[] v) {
        List<String> out = new ArrayList<>();
        Target t = heldTarget();
        if (t == null) {
            out.add("§c[armor3d] Coge en la mano un arma armor3d (piece \"held\") para ajustar su 1a persona.");
            return out;
        }
        // Written as !(v[0] > 0), so zero, negative values and NaN are all rejected before
        // anything is stored.
        if ("scale".equals(field) && !(v[0] > 0)) {
            out.add("§c[armor3d] fp scale tiene que ser mayor que 0.");
            return out;
        }
        // Each call passes exactly one non-null value to setLiveFirstPerson, leaving the other two
        // arguments null.
        switch (field) {
            case "offset" -> Armor3DModels.setLiveFirstPerson(t.key(), v, null, null);
            case "rot" -> Armor3DModels.setLiveFirstPerson(t.key(), null, v, null);
            default -> Armor3DModels.setLiveFirstPerson(t.key(), null, null, v[0]);
        }
        // reflejar el valor tal como quedó
        Armor3DModels.Entry now = Armor3DModels.byKey(t.key());
        // The entry is re-read by key so the reply shows the merged live values. If byKey finds
        // nothing, the entry captured before the change is shown instead.
        Armor3DModels.Model m = Armor3DModels.model(t.entry().model());
        out.add("§a[armor3d] §f" + t.key() + " §71a persona §a» §f"
                + fpDescribe(now != null ? now : t.entry(), m));
        out.add("  §8/armor3d ajustar linea para copiarlo al registry2 · fp reset para quitarlo");
        return out;
    }

    /**
     * Clears only the first-person live values for the held piece; clearLiveFirstPerson's return
     * picks the message.
     */
    private static List<String> resetFp() {
        List<String> out = new ArrayList<>();
        Target t = heldTarget();
        if (t == null) {
            out.add("§c[armor3d] No llevas ningun arma armor3d en la mano.");
        } else if (Armor3DModels.clearLiveFirstPerson(t.key())) {
            out.add("§a[armor3d] §f" + t.key() + " §a1a persona: vuelve a lo que dice el registry.");
        } else {
            out.add("§7[armor3d] " + t.key() + " no tenia 1a persona en vivo.");
        }
        return out;
    }

    // ------------------------------------------------------------------
    // /armor3d ajustar linea — la entrada para pegar en el registry
    // ------------------------------------------------------------------

    private static List<String> line() {
        // Uses target(), not heldTarget(), so the exported line is for the first piece found,
        // which may differ from the piece the fp commands changed.
        List<String> out = new ArrayList<>();
        Target t = target();
        if (t == null) {
            out.add("§c[armor3d] No llevas nada armor3d.");
            return out;
        }
        // lineFor returns null when no entry exists for the key, and in that case nothing is
        // copied.
        String json = Armor3DModels.lineFor(t.key());
        if (json == null) {
            out.add("§c[armor3d] No encuentro la entrada " + t.key() + ".");
            return out;
        }
        // Passes the JSON to the client's method_1455 before echoing it in chat; the feedback
        // presents it as copied to the clipboard.
        class_310.method_1551().field_1774.method_1455(json);
        out.add("§a[armor3d] Copiado al portapapeles (sustituye la entrada " + t.key() + " en el registry2.json):");
        out.add("§f" + json);
        return out;
    }
}
