/*
 * Maps short cue names to a sound id plus base volume and pitch multipliers, and plays those cues
 * on the client. A static table is filled once when the class loads and is only read afterwards.
 * at() looks up a cue, scales the caller's volume and pitch by the entry's values, adds a small
 * pitch jitter, boosts mod-namespace sounds and plays the result at a world position. type() and
 * the three-argument at() funnel into the four-argument at(), ui() plays a cue without a position,
 * and event() plays an already built sound event without using the table. Every entry point
 * returns quietly on an unknown cue or a null input and swallows any exception thrown while
 * playing.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/** Central SFX resolver: semantic cue name -> vanilla (or mod-registered) sound + volume/pitch mapping. */
@Environment(EnvType.CLIENT)
public final class Sfx {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Sfx() {}

    /**
     * One table entry: the namespaced sound id string, and volume and pitch values that multiply
     * whatever the caller passes in rather than replacing it.
     */
    @Environment(EnvType.CLIENT) private record S(String id, float vol, float pitch) {}
    /**
     * Keyed by cue name. Because it is a HashMap, a later put with the same key replaces the
     * earlier entry, so only the last entry for a name is ever played.
     */
    private static final Map<String, S> MAP = new HashMap<>();
    static {
        // attacks
        MAP.put("whoosh",      new S("minecraft:entity.player.attack.sweep", 0.50f, 1.35f));
        MAP.put("whoosh_heavy",new S("minecraft:item.mace.smash_air", 0.60f, 0.9f));
        MAP.put("punch",       new S("minecraft:entity.player.attack.strong", 0.90f, 0.95f));
        MAP.put("punch_hard",  new S("minecraft:entity.player.attack.knockback", 1.00f, 0.85f));
        MAP.put("kick",        new S("minecraft:entity.player.attack.knockback", 0.90f, 1.0f));
        MAP.put("slash",       new S("minecraft:entity.player.attack.sweep", 0.85f, 1.05f));
        MAP.put("bite",        new S("minecraft:entity.evoker_fangs.attack", 0.80f, 1.15f));
        MAP.put("chomp",       new S("minecraft:entity.ravager.attack", 0.60f, 1.30f));
        MAP.put("ram",         new S("minecraft:entity.goat.ram_impact", 0.90f, 1.0f));
        MAP.put("heavy",       new S("minecraft:item.mace.smash_ground", 0.80f, 1.0f));
        MAP.put("heavy_big",   new S("minecraft:item.mace.smash_ground_heavy", 0.90f, 1.0f));
        MAP.put("dash",        new S("minecraft:entity.breeze.jump", 0.50f, 1.2f));
        MAP.put("spin",        new S("minecraft:entity.armadillo.roll", 0.80f, 1.3f));
        MAP.put("wing",        new S("minecraft:entity.ender_dragon.flap", 0.55f, 1.5f));
        MAP.put("swoop",       new S("minecraft:entity.phantom.swoop", 0.60f, 1.3f));
        MAP.put("throw",       new S("minecraft:entity.snowball.throw", 0.80f, 0.7f));
        MAP.put("jump",        new S("minecraft:entity.goat.long_jump", 0.50f, 1.2f));
        // charges / shots
        MAP.put("charge",      new S("minecraft:block.respawn_anchor.charge", 0.35f, 1.4f));
        // charge_big, shield and ult_charge all reuse the beacon activation sound and differ only
        // in volume and pitch, e.g. 0.70/0.7 here against 0.50/1.8 for shield.
        MAP.put("charge_big",  new S("minecraft:block.beacon.activate", 0.70f, 0.7f));
        MAP.put("shoot",       new S("minecraft:entity.shulker.shoot", 0.70f, 1.0f));
        MAP.put("shoot_fire",  new S("minecraft:entity.blaze.shoot", 0.70f, 1.0f));
        MAP.put("shoot_big",   new S("minecraft:entity.ghast.shoot", 0.60f, 0.9f));
        MAP.put("shoot_dark",  new S("minecraft:entity.wither.shoot", 0.40f, 1.4f));
        MAP.put("beam",        new S("minecraft:entity.guardian.attack", 0.50f, 1.6f));
        MAP.put("beam_big",    new S("minecraft:entity.warden.sonic_charge", 0.60f, 1.2f));
        MAP.put("sonic",       new S("minecraft:entity.warden.sonic_boom", 0.55f, 1.1f));
        MAP.put("wind",        new S("minecraft:entity.breeze.wind_burst", 0.70f, 1.0f));
        MAP.put("roar",        new S("minecraft:entity.ravager.roar", 0.45f, 1.25f));
        MAP.put("cast",        new S("minecraft:entity.illusioner.cast_spell", 0.60f, 1.1f));
        // quake, explode and ult_hit share the generic explosion id and are told apart by pitch
        // (0.55, 0.85, 0.75) and volume.
        MAP.put("quake",       new S("minecraft:entity.generic.explode", 0.70f, 0.55f));
        MAP.put("explode",     new S("minecraft:entity.generic.explode", 1.00f, 0.85f));
        MAP.put("rumble",      new S("minecraft:block.basalt.break", 0.90f, 0.6f));
        MAP.put("buff",        new S("minecraft:block.beacon.power_select", 0.60f, 1.4f));
        MAP.put("heal",        new S("minecraft:block.amethyst_block.resonate", 0.80f, 1.3f));
        MAP.put("shield",      new S("minecraft:block.beacon.activate", 0.50f, 1.8f));
        MAP.put("ult_charge",  new S("minecraft:block.beacon.activate", 0.90f, 0.6f));
        MAP.put("ult_roar",    new S("minecraft:entity.ender_dragon.growl", 0.35f, 1.25f));
        MAP.put("ult_hit",     new S("minecraft:entity.generic.explode", 1.00f, 0.75f));
        MAP.put("thunder_far", new S("minecraft:entity.lightning_bolt.thunder", 0.35f, 1.3f));
        // --- move-type layer ("t_" + type) ---
        MAP.put("t_fire",      new S("minecraft:item.firecharge.use", 0.60f, 1.0f));
        // Entries with the t_ prefix are what type() reaches: type("water", ...) looks up
        // "t_water" here.
        MAP.put("t_water",     new S("minecraft:entity.player.splash.high_speed", 0.60f, 1.10f));
        MAP.put("t_grass",     new S("minecraft:block.azalea_leaves.break", 0.90f, 1.10f));
        MAP.put("t_electric",  new S("minecraft:entity.lightning_bolt.impact", 0.45f, 1.70f));
        MAP.put("t_ice",       new S("minecraft:block.glass.break", 0.55f, 1.40f));
        MAP.put("t_rock",      new S("minecraft:block.stone.break", 0.90f, 0.80f));
        MAP.put("t_ground",    new S("minecraft:block.rooted_dirt.break", 0.90f, 0.80f));
        MAP.put("t_psychic",   new S("minecraft:block.amethyst_block.chime", 1.00f, 0.90f));
        MAP.put("t_ghost",     new S("minecraft:entity.vex.charge", 0.60f, 0.80f));
        MAP.put("t_dark",      new S("minecraft:entity.wither.shoot", 0.25f, 1.60f));
        MAP.put("t_poison",    new S("minecraft:entity.slime.squish", 0.80f, 0.80f));
        MAP.put("t_dragon",    new S("minecraft:entity.ender_dragon.shoot", 0.50f, 1.20f));
        MAP.put("t_steel",     new S("minecraft:block.anvil.land", 0.30f, 1.60f));
        MAP.put("t_fairy",     new S("minecraft:block.amethyst_block.chime", 1.00f, 1.50f));
        MAP.put("t_bug",       new S("minecraft:entity.bee.sting", 0.60f, 1.20f));
        MAP.put("t_flying",    new S("minecraft:entity.phantom.flap", 0.80f, 1.40f));
        MAP.put("t_fighting",  new S("minecraft:entity.player.attack.crit", 0.70f, 0.90f));
        MAP.put("t_normal",    new S("minecraft:entity.player.attack.strong", 0.50f, 1.10f));
        // reactions
        MAP.put("hit_confirm", new S("minecraft:entity.arrow.hit_player", 0.50f, 1.25f));
        // Any key can be passed to either at() or ui(); the ui_ prefix does not change how the cue
        // is played, only which method the caller uses.
        MAP.put("ui_crit",     new S("minecraft:entity.player.attack.crit", 1.00f, 1.0f));
        MAP.put("ui_super",    new S("minecraft:entity.firework_rocket.blast", 0.80f, 1.3f));
        MAP.put("ui_miss",     new S("minecraft:entity.player.attack.nodamage", 0.70f, 1.2f));
        MAP.put("ko",          new S("minecraft:entity.firework_rocket.large_blast", 0.90f, 0.9f));
        MAP.put("hurt_me",     new S("minecraft:entity.player.hurt", 0.35f, 1.4f));
        MAP.put("status",      new S("minecraft:entity.evoker.cast_spell", 0.50f, 1.4f));
        MAP.put("dodge",       new S("minecraft:entity.player.attack.sweep", 0.45f, 1.5f));
        // defensive / interaction reactions.
        MAP.put("shield_block",new S("minecraft:item.shield.block", 0.70f, 1.2f));
        MAP.put("guard_break", new S("minecraft:block.glass.break", 1.00f, 0.8f));
        MAP.put("parry",       new S("minecraft:block.anvil.land", 0.50f, 1.9f));
        MAP.put("clash",       new S("minecraft:entity.firework_rocket.blast", 0.90f, 1.2f));
        MAP.put("sub_break",   new S("minecraft:entity.armor_stand.break", 0.80f, 1.1f));
        // ─── UI ─────────────────────────────────────────────────────────────────
        MAP.put("ui_select", new S("minecraft:ui.button.click", 0.35f, 1.0f));
        // When played through ui(), these small base volumes are scaled by the caller's volume
        // times 2.5, capped at 1. For example, ui("ui_ready", 0.4f, 1f) gives min(1, 1.0) * 0.22 =
        // 0.22.
        MAP.put("ui_ready", new S("minecraft:block.note_block.bell", 0.22f, 1.75f));
        MAP.put("ui_deny", new S("minecraft:block.note_block.bass", 0.50f, 0.7f));
        MAP.put("ui_lock", new S("minecraft:block.note_block.pling", 0.25f, 1.55f));
        MAP.put("ui_start", new S("minecraft:block.note_block.chime", 0.35f, 1.2f));
        // ─── moves / FX ─────────────────────────────────────────────────────────
        MAP.put("whoosh_fast", new S("minecraft:entity.player.attack.sweep", 0.55f, 1.7f));
        MAP.put("agility", new S("minecraft:entity.breeze.slide", 0.70f, 1.4f));
        MAP.put("double_team", new S("minecraft:entity.illusioner.mirror_move", 0.80f, 1.2f));
        MAP.put("brawl", new S("minecraft:entity.player.attack.strong", 0.80f, 1.25f));
        MAP.put("clap", new S("minecraft:entity.player.attack.crit", 0.90f, 1.45f));
        MAP.put("dig", new S("minecraft:block.gravel.break", 1.00f, 0.8f));
        MAP.put("dig_erupt", new S("minecraft:block.rooted_dirt.break", 1.00f, 0.60f));
        MAP.put("endure", new S("minecraft:item.armor.equip_iron", 0.90f, 0.85f));
        MAP.put("growl", new S("minecraft:entity.wolf.growl", 0.60f, 1.35f));
        MAP.put("hearts", new S("minecraft:block.amethyst_block.chime", 1.00f, 1.7f));
        MAP.put("stars", new S("minecraft:block.amethyst_block.chime", 1.00f, 1.55f));
        MAP.put("star_hit", new S("minecraft:block.amethyst_cluster.break", 0.80f, 1.4f));
        MAP.put("impact_light", new S("minecraft:entity.player.attack.weak", 0.90f, 1.1f));
        MAP.put("impact_medium", new S("minecraft:entity.player.attack.strong", 0.90f, 1.0f));
        MAP.put("impact_heavy", new S("minecraft:item.mace.smash_ground", 0.80f, 1.0f));
        MAP.put("impact_chop", new S("minecraft:entity.player.attack.knockback", 0.90f, 1.2f));
        MAP.put("impact_metal", new S("minecraft:block.anvil.land", 0.35f, 1.4f));
        MAP.put("land_heavy", new S("minecraft:item.mace.smash_ground", 0.80f, 0.9f));
        MAP.put("leaves", new S("minecraft:block.azalea_leaves.break", 0.90f, 1.2f));
        MAP.put("nasty_plot", new S("minecraft:entity.evoker.prepare_summon", 0.50f, 1.35f));
        MAP.put("skull_charge", new S("minecraft:entity.goat.prepare_ram", 0.80f, 1.0f));
        MAP.put("skull_bash", new S("minecraft:entity.goat.ram_impact", 1.00f, 0.85f));
        MAP.put("splash", new S("minecraft:entity.generic.splash", 0.80f, 1.0f));
        MAP.put("surf", new S("minecraft:entity.player.splash.high_speed", 0.90f, 0.80f));
        MAP.put("stat_up", new S("minecraft:block.beacon.power_select", 0.50f, 1.6f));
        MAP.put("stat_down", new S("minecraft:block.beacon.deactivate", 0.50f, 1.5f));
        MAP.put("substitute", new S("minecraft:entity.armor_stand.place", 0.80f, 1.0f));
        MAP.put("tail_whip", new S("minecraft:entity.player.attack.sweep", 0.60f, 1.5f));
        MAP.put("ui_faint", new S("minecraft:block.beacon.deactivate", 0.70f, 0.9f));
        // ── electric layer ──────────────────────────────────────────────────────
        MAP.put("elec_charge_small", new S("minecraft:block.respawn_anchor.charge", 0.35f, 1.8f));
        // The electric series reuses the lightning impact sound, with volume rising from 0.22 to
        // 0.70 and pitch falling from 2.0 to 1.2 as the effect gets stronger.
        MAP.put("elec_crackle", new S("minecraft:entity.lightning_bolt.impact", 0.22f, 2.0f));
        MAP.put("elec_zap", new S("minecraft:entity.lightning_bolt.impact", 0.35f, 1.9f));
        MAP.put("elec_bolt", new S("minecraft:entity.lightning_bolt.impact", 0.50f, 1.6f));
        MAP.put("elec_tackle", new S("minecraft:entity.lightning_bolt.impact", 0.60f, 1.4f));
        MAP.put("elec_discharge", new S("minecraft:entity.lightning_bolt.impact", 0.70f, 1.2f));
        MAP.put("elec_punch", new S("minecraft:entity.player.attack.knockback", 0.90f, 1.1f));
        MAP.put("elec_beam", new S("minecraft:entity.guardian.attack", 0.50f, 1.8f));
        MAP.put("elec_hum", new S("minecraft:block.beacon.ambient", 0.60f, 1.8f));
        MAP.put("elec_orb", new S("minecraft:entity.shulker.shoot", 0.60f, 1.5f));
        MAP.put("elec_web", new S("minecraft:block.wool.break", 0.90f, 0.8f));
        MAP.put("elec_rumble", new S("minecraft:entity.lightning_bolt.thunder", 0.30f, 1.6f));
        MAP.put("elec_thunder", new S("minecraft:entity.lightning_bolt.thunder", 0.70f, 1.0f));
        // ── mod-registered sounds (played louder, see at()) ─────────────────────
        MAP.put("boom",        new S("xmasbattle:fx.impact_boom", 1.0f, 1.0f));
        // Played through at() with caller volume 1, this entry gives 1.0 * 1.0 * 2.4 = 2.4, while
        // a vanilla entry at base 1.0 gives 1.0.
        MAP.put("crash",       new S("xmasbattle:fx.crash_ground", 1.0f, 1.0f));
        MAP.put("wall_break",  new S("xmasbattle:fx.wall_break", 1.0f, 1.0f));
        MAP.put("whoosh_big",  new S("xmasbattle:fx.whoosh_big", 0.8f, 1.0f));
        MAP.put("slide",       new S("xmasbattle:fx.slide", 0.7f, 1.0f));
        MAP.put("charge_loop", new S("xmasbattle:fx.charge_loop", 0.6f, 1.0f));
        MAP.put("charge_full", new S("xmasbattle:fx.charge_full", 0.8f, 1.0f));
        MAP.put("beam_fire",   new S("xmasbattle:fx.beam_fire", 1.0f, 1.0f));
        MAP.put("ko",          new S("xmasbattle:fx.ko", 1.0f, 1.0f));            // overrides vanilla "ko"
        MAP.put("count",       new S("xmasbattle:fx.count", 0.6f, 1.0f));
        MAP.put("go",          new S("xmasbattle:fx.go", 0.8f, 1.0f));
        MAP.put("rift",        new S("xmasbattle:fx.rift", 0.9f, 1.0f));
        MAP.put("arrive",      new S("xmasbattle:fx.arrive", 0.8f, 1.0f));
        MAP.put("crowd",       new S("xmasbattle:fx.crowd", 0.9f, 1.0f));
    }

    /**
     * Builds a fresh sound event from the id string on every call; nothing is cached, so a cue's
     * id only has to be valid when it is played.
     */
    private static class_3414 ev(String id) { return class_3414.method_47908(class_2960.method_60654(id)); }

    /** Play a semantic cue at a world position. */
    public static void at(String name, class_243 pos, float volume, float pitch) {
        // Missing cue names, a client without a loaded world and a null position all leave the
        // method without playing anything and without an error.
        S s = MAP.get(name); class_310 mc = class_310.method_1551();
        if (s == null || mc.field_1687 == null || pos == null) return;
        try {
            // Tiny random pitch jitter so repeated cues don't sound like a machine gun.
            float jitter = 0.96f + FxEngine.rf() * 0.08f;
            // The 2.4 boost applies only to ids in the xmasbattle namespace. In vanilla sound
            // handling, a volume above 1 mostly widens the distance over which the sound is heard
            // rather than making it louder up close.
            float far = s.id.startsWith("xmasbattle:") ? 2.4f : 1.0f;
            // The caller's volume is capped at 1.2 before the multipliers apply, so at("explode",
            // pos, 3f) plays at 1.2 * 1.00 * 1.0 = 1.2 and a pitch of 1 * 0.85 * jitter. The
            // jitter is multiplied in, so it scales the final pitch and is not added as an offset.
            // The trailing false is passed straight to the world's play call.
            mc.field_1687.method_8486(pos.field_1352, pos.field_1351, pos.field_1350,
                ev(s.id), class_3419.field_15248, Math.min(1.2f, volume) * s.vol * far, pitch * s.pitch * jitter, false);
        } catch (Throwable ignored) {}
    }
    /** Same, but for an arbitrary sound event. */
    public static void event(class_3414 ev, class_243 pos, float volume, float pitch) {
        // Unlike at(), the caller's volume and pitch are used exactly as given: no cap, no jitter,
        // no namespace boost. The sound is also played under a different sound category constant
        // from at().
        class_310 mc = class_310.method_1551();
        // A null event, null position or absent world ends the call silently, and any failure
        // inside the play call is swallowed.
        if (ev == null || mc.field_1687 == null || pos == null) return;
        try { mc.field_1687.method_8486(pos.field_1352, pos.field_1351, pos.field_1350,
            ev, class_3419.field_15254, volume, pitch, false); } catch (Throwable ignored) {}
    }
    /**
     * Shorthand with a caller pitch of 1, so the played pitch is just the entry's pitch times the
     * jitter.
     */
    public static void at(String name, class_243 pos, float volume) { at(name, pos, volume, 1f); }
    /** Cue by the move/attack's type ("t_" + type). */
    public static void type(String type, class_243 pos, float volume, float pitch) {
        // A null type plays nothing. A type with no t_ entry falls through to at(), which finds no
        // entry and returns.
        if (type != null) at("t_" + type, pos, volume, pitch);
    }

    /** Non-spatial UI cue (menus). */
    public static void ui(String name, float volume, float pitch) {
        // No world check is made, so this works in menus before a world is loaded. The sound goes
        // to the client's sound manager as a non-positional instance that takes pitch before
        // volume. There is no jitter and no namespace boost, and the caller's volume is multiplied
        // by 2.5 and capped at 1 before the entry's volume applies.
        S s = MAP.get(name); if (s == null) return;
        try { class_310.method_1551().method_1483().method_4873(
            class_1109.method_4757(ev(s.id), pitch * s.pitch, Math.min(1f, volume * 2.5f) * s.vol)); } catch (Throwable ignored) {}
    }
}
