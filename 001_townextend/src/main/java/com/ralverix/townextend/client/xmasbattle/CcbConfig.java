package com.ralverix.townextend.client.xmasbattle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gameplay + visuals tuning, stored in config/xmasbattle/config.json. */
@Environment(EnvType.CLIENT)
public final class CcbConfig {

    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");
    /**
     * Keys are written under the Java field names, so renaming a field changes its key in
     * config.json and drops the saved value on the next load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---- schema version (used by load() to migrate older files) ----
    public int config_version = 6;

    // ---- balance ----
    /** Damage multiplier for player↔Pokémon hits. */
    public double damage_scale = 0.3;
    /** Client-side prediction for own-Pokémon charge/move. */
    public boolean client_prediction = true;
    /** Incoming wild/trainer damage on your Pokémon is multiplied by this; 1.0 = full impact. */
    public double mob_damage_scale = 0.6;
    /** Wild Pokémon fight back against the player. */
    public boolean wild_fight_back = true;
    public boolean free_control = false;
    /** Wild Pokémon despawn on defeat. */
    public boolean faint_wild_despawn = true;
    public boolean free_loadout = false;
    public boolean return_to_start = true;
    public boolean pvp_players = false;
    public int spawn_permission_level = 2;
    public int control_any_permission_level = 2;

    // ---- controlled-movement ----
    /** Walk speed of the controlled Pokémon, blocks per second (sprint = ×multiplier). */
    public double walk_speed_bps = 5.6;
    /**
     * Sprint speed is walk_speed_bps times this: 5.6 × 1.45 = 8.12 blocks per second with the
     * defaults.
     */
    public double sprint_multiplier = 1.45;
    /** Leash radius around the start point, blocks. */
    public double max_distance_from_start = 128.0;
    /** AI-mode chase timeout, seconds. */
    public int ai_give_up_seconds = 20;
    /** Default Pokémon level. */
    public int default_level = 50;
    public boolean hit_physics = true;
    public boolean combo_chain = true;
    public boolean hold_charge = true;

    // ---- guard ----
    public boolean guard_enabled = true;
    public boolean guard_parry = true;
    public double guard_chip = 0.1;
    public double guard_capacity = 0.35;
    public double guard_seconds = 6.0;
    public double guard_regen_seconds = 7.0;
    public double guard_break_seconds = 1.6;
    public double ai_guard = 0.2;
    /** Range, in blocks, within which a melee dash is started. */
    public double melee_dash_range = 12.0;

    // ---- combat depth ----
    public boolean clash = true;
    public boolean hit_interrupts = true;
    public boolean ai_combos = true;
    /** Seconds a knocked-down Pokémon stays down. */
    public double knockdown_seconds = 2.6;
    public double crash_damage = 1.0;
    /** Cinematic camera mode; 0 = off. */
    public int cinematic_camera = 0;
    /** Vanilla Minecraft particles on moves and hits. */
    public boolean vanilla_particles = true;

    public boolean block_chunks = true;
    /** Overworld HUD layout; "cobblemon" is the default. */
    public String hud_style = "cobblemon";
    public boolean hud_portraits = true;
    public boolean hud_hide_party = true;
    public boolean hud_lift_chat = true;
    /** Camera smoothing, 0 = off, 1 = max. */
    public double camera_smooth = 0.5;
    /** Hit camera-shake intensity, 0 = off, 1 = max. */
    public double camera_shake = 0.6;
    /** Floating damage numbers over hit Pokémon. */
    public boolean damage_numbers = true;
    /** Multiplier over how fast battlers respond to movement input. */
    public double move_response = 0.5;
    public double battle_length = 2.5;

    // ---- ticking-ai ----
    /** Minimum windup, in ticks, for AI moves. */
    public int ai_min_windup_ticks = 10;
    public boolean wall_climb = true;
    /** Battle items usable during a fight. */
    public boolean battle_items = true;
    /** Seconds between battle-item uses. */
    public int item_cooldown_seconds = 8;
    /** Scale for the walk/run animation. */
    public double run_animation = 1.0;
    public boolean basic_attacks = true;

    // ---- arena ----
    public boolean arena_dimension = false;
    public boolean arena_pvp = true;
    /** Terrain destruction inside arenas. */
    public boolean arena_destruction = true;
    public boolean arena_crowd = true;
    public int arena_max_seconds = 300;
    public String arena_theme = "auto";

    // ---- audio ----
    public boolean battle_music = true;
    public double music_volume = 0.7;
    public double ambience_volume = 0.8;

    // ---- blade combat ----
    /** Master switch for the real-time blade layer. */
    public boolean blade_enabled = false;
    /** Item ids the blade system runs on. */
    public List<String> blade_items = new ArrayList<>(List.of(
            "minecraft:wooden_sword",
            "minecraft:stone_sword",
            "minecraft:iron_sword",
            "minecraft:golden_sword",
            "minecraft:diamond_sword",
            "minecraft:netherite_sword"
    ));
    /** Multiplier applied to blade damage. */
    public double blade_damage_scale = 1.0;
    /** Ticks between dodges. */
    public int blade_dodge_cooldown_ticks = 14;
    /** Dodging grants invulnerability frames. */
    public boolean blade_dodge_iframes = true;

    /** Reads the config file (migrating older versions), writes it back and returns it; defaults on any error. */
    static CcbConfig load() {
        Path f = FabricLoader.getInstance().getConfigDir().resolve("xmasbattle").resolve("config.json");
        CcbConfig c = new CcbConfig();
        try {
            if (Files.exists(f)) {
                // Stays 0 when the root is not an object or has no primitive config_version, so
                // every migration below then runs.
                int version = 0;
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(r);
                    if (root != null && root.isJsonObject()) {
                        JsonObject o = root.getAsJsonObject();
                        if (o.has("config_version") && o.get("config_version").isJsonPrimitive()) {
                            // A non-numeric string here throws into the outer catch before the
                            // write-back, so fresh defaults are returned and the file is not rewritten.
                            version = o.get("config_version").getAsInt();
                        }
                        // Gson fills only keys present in the file. Absent keys keep the field
                        // initializers, so new fields get their defaults in old files.
                        CcbConfig read = GSON.fromJson(o, CcbConfig.class);
                        if (read != null) {
                            c = read;
                        }
                    }
                }
                // a missing version counts as 0, so every migration step below runs
                c.config_version = version;
                // The steps are chained and each raises config_version, so a version 3 file runs
                // the 4, 5 and 6 steps in that order.
                if (c.config_version < 4) {
                    // Only a damage_scale of 0.99 or more is reset. For example, 1.0 becomes 0.3
                    // but a saved 0.5 is kept.
                    if (c.damage_scale >= 0.99) {
                        c.damage_scale = 0.3;
                    }
                    c.client_prediction = true;
                    c.config_version = 4;
                }
                if (c.config_version < 5) {
                    // Files older than 5 have the blade layer switched off, whatever they saved.
                    c.blade_enabled = false;
                    c.config_version = 5;
                }
                if (c.config_version < 6) {
                    // Files older than 6 have both values put back to their defaults, whatever
                    // they saved.
                    c.cinematic_camera = 0;
                    c.run_animation = 1.0;
                    c.config_version = 6;
                }
            }
            // Runs with or without an existing file. A successful load therefore leaves the file
            // holding every current field and the migrated version.
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                GSON.toJson(c, w);
            }
        } catch (Throwable t) {
            // If only the write failed, c already holds the values read and migrated from the
            // file, and those are returned.
            LOG.warn("[CustomCobbleBattle] couldn't read/write config.json, using defaults", t);
        }
        return c;
    }
}
