/*
 * Turns battle events into Cobblemon particle and sound effects: a static table maps each move
 * name to parsed cues, each carrying a phase, a delay, a kind, an effect id and locator lists.
 * Callers hand a move, a phase and the entities involved to play or sounds, and the matching cues
 * either fire at once or are queued through BattleManager.later. fire routes each cue by kind to
 * entity-anchored packets, point packets or a sound played in the level. The packet classes are
 * resolved by reflection once, on first use; if that lookup fails, the particle paths return early
 * and only sounds still play. The status, stat and generic-hit helpers bypass the cue table and
 * call the same senders directly.
 */
package com.ralverix.townextend.client.xmasbattle.fx;

import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.battle.Net;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cobblemon's own snowstorm particles and sounds for battle moves, chosen by id and sent through Cobblemon's effect
 * packets, which are looked up by reflection.
 */
@Environment(EnvType.CLIENT)
public final class Official {

    /**
     * One logger is shared by every warning here; most effect failures are reported only once,
     * through the warned flag.
     */
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    /** source locators tried for ranged moves, written as "SRC" in cue lines */
    private static final String SRC = "special,special_attack,mouth,target,middle,root";
    /** source locators for hand-based moves, written as "HAND" in cue lines */
    private static final String HAND = "hand_primary,hand,physical,middle";
    /** a hit's impact sits on the body */
    public static final List<String> BODY = List.of("target", "middle", "root");
    /** default source locator when a cue names none */
    public static final List<String> ROOT = List.of("root");

    /** cue phases, as the cue lines name them: W, R, H, L; any other letter is E */
    public static final int W = 0;
    public static final int R = 1;
    public static final int H = 2;
    public static final int L = 3;

    /**
     * E collects any unrecognised phase letter. Because fire tests phase >= H, sound cues in
     * phases L and E use the hit point just as H cues do.
     */
    public static final int E = 4;

    /**
     * One parsed cue line. locs are the source locators and tlocs the target locators; both are
     * empty when the line gives none. vol and pitch only matter for "snd" cues and default to 1.
     */
    @Environment(EnvType.CLIENT)
    record Cue(int phase, int delay, String kind, String id, List<String> locs, List<String> tlocs, float vol, float pitch) {}

    /**
     * Holds move name to cue list, filled by the static block and by register. A second cues call
     * for the same move replaces the earlier list instead of appending to it.
     */
    private static final Map<String, List<Cue>> CUES = new HashMap<>();
    /**
     * Shared by fire and on, so after the first logged failure every later effect failure, of any
     * id, is dropped silently.
     */
    private static boolean warned;

    /** particle ids that don't play, mapped to a working substitute; an empty value skips the id */
    static final Map<String, String> BROKEN = Map.ofEntries(
        Map.entry("cobblemon:heal_sparkles", "cobblemon:gigadrain_actorheal"),
        Map.entry("cobblemon:heal_circles", "cobblemon:gigadrain_actorhealbig"),
        Map.entry("cobblemon:explosion_actorboom", "cobblemon:explosion_actorbigring"),
        Map.entry("cobblemon:explosion_target", "cobblemon:explosion_actorbigring"),
        Map.entry("cobblemon:explosion_burst_fire", "cobblemon:thunder_targetfire"),
        Map.entry("cobblemon:explosion_burst_flash", "cobblemon:thunder_targetboom"),
        Map.entry("cobblemon:explosion_charge_accretion", "cobblemon:explosion_actororbs"),
        Map.entry("cobblemon:explosion_charge_light", "cobblemon:evo_godrays_small"),
        Map.entry("cobblemon:explosion_debris_smoke", "cobblemon:thunder_targetcloud"),
        Map.entry("cobblemon:metal_sparks", "cobblemon:bulletpunch_targetsparks"),
        Map.entry("cobblemon:synthesis_accretion", "cobblemon:explosion_actororbs"),
        Map.entry("cobblemon:synthesis_sun", "cobblemon:synthesis_sunlight"),
        Map.entry("cobblemon:thunder_actor", "cobblemon:thunder_actorring"),
        Map.entry("cobblemon:thunder_target", "cobblemon:thunder_targetboom"),
        Map.entry("cobblemon:torkoal_particle_handler", "")
    );

    /** ids that only play on an entity emitter: a point cue uses the mapped substitute instead, or skips the id when
     *  the value is empty */
    static final Map<String, String> ENTITY_ONLY = Map.ofEntries(
        Map.entry("cobblemon:ambient_shiny_sparkle", ""),
        Map.entry("cobblemon:burn_actor", "cobblemon:ember_impact"),
        Map.entry("cobblemon:burn_actorresidual", "cobblemon:ember_impact"),
        Map.entry("cobblemon:dragonrage_targetcover", "cobblemon:dragonrage_target"),
        Map.entry("cobblemon:ember_impactlinger", "cobblemon:ember_impact"),
        Map.entry("cobblemon:evo_obscuring", ""),
        Map.entry("cobblemon:explosion_actorpoof", "cobblemon:explosion_actorbigring"),
        Map.entry("cobblemon:flamecharge_actor", "cobblemon:flamecharge_target"),
        Map.entry("cobblemon:flamecharge_targetcover", "cobblemon:flamecharge_target"),
        Map.entry("cobblemon:flamewheel_actoraura", "cobblemon:flamewheel_target"),
        Map.entry("cobblemon:flamewheel_targetcover", "cobblemon:flamewheel_target"),
        Map.entry("cobblemon:hypnosis_target", "cobblemon:hypnosis_targetimpact"),
        Map.entry("cobblemon:icebeam_targetbuild", "cobblemon:icebeam_targetfrost"),
        Map.entry("cobblemon:icywind_target", "cobblemon:icywind_targetfrost"),
        Map.entry("cobblemon:infestation_actorground", ""),
        Map.entry("cobblemon:infestation_targetflyengulf", ""),
        Map.entry("cobblemon:infestation_targetground", ""),
        Map.entry("cobblemon:infestation_targetsmallhits", ""),
        Map.entry("cobblemon:infestation_targetswarm", ""),
        Map.entry("cobblemon:paralysis_actor", "cobblemon:thundershock_targetimpact"),
        Map.entry("cobblemon:paralysis_actorresidual", "cobblemon:thundershock_targetimpact"),
        Map.entry("cobblemon:paralysis_passive", ""),
        Map.entry("cobblemon:poison_actor", "cobblemon:poisonfang_targetbubble"),
        Map.entry("cobblemon:powder_cloud", ""),
        Map.entry("cobblemon:protect-sparkle", ""),
        Map.entry("cobblemon:psychic_target", "cobblemon:psychic_impactdots"),
        Map.entry("cobblemon:shine_sparkle1", ""),
        Map.entry("cobblemon:shine_sparkle2", ""),
        Map.entry("cobblemon:shiny_sparkle_ambient", ""),
        Map.entry("cobblemon:shiny_sparkle_ambient_wild", ""),
        Map.entry("cobblemon:shrooms", ""),
        Map.entry("cobblemon:sing_target", ""),
        Map.entry("cobblemon:superfang_actor", "cobblemon:superfang_target"),
        Map.entry("cobblemon:superfang_actorrage", "cobblemon:superfang_target"),
        Map.entry("cobblemon:thunderbolt_actorsparks", "cobblemon:thunderbolt_targetsparks"),
        Map.entry("cobblemon:thundershock_actorsparks", "cobblemon:thunderbolt_targetsparks"),
        Map.entry("cobblemon:tochukaso", ""),
        Map.entry("cobblemon:toxpoison_actor", "cobblemon:poisonfang_targetbubble"),
        Map.entry("cobblemon:waterpulse_actorsuds", "cobblemon:waterpulse_targetsplash"),
        Map.entry("cobblemon:withdraw_actorbubbles", "")
    );

    static {
        // Each call stores one move under the exact key callers must pass. Letters before @ pick
        // the phase and the number after it is the delay handed to BattleManager.later, so "W@6"
        // fires six units after the W phase starts.
        cues("thundershock", "W@0 self thundershock_actorsparks middle", "W@0 snd move.thundershock.actor",
            "R@0 actor thundershock_actor SRC>target", "H@0 hit thundershock_target",
            "H@0 hit thundershock_targetimpact", "H@1 hit thundershock_targetbolts",
            "H@0 snd move.thundershock.target");
        // Here the source locators are spelled out ("target,middle") instead of the SRC list, so
        // only those two are sent as the caster's locators.
        cues("thunderbolt", "W@0 self thunderbolt_actorsparks middle", "W@0 self thunderbolt_actorbolts middle",
            "W@6 self thunder_actorsparks middle", "W@0 snd move.thunderbolt.actor",
            "R@0 actor thunderbolt_actor target,middle>target", "H@0 hit thunderbolt_target",
            "H@1 hit thunderbolt_targetimpact", "H@2 hit thunderbolt_targetsparks",
            "H@0 snd move.thunderbolt.target 1.2 1");
        // The R cue is an "at" cue, so it shows only when play receives a point. The L cues are
        // spread over delays 0 to 3 to stagger the ground effects.
        cues("thunder", "W@0 self thunder_actorsparks middle", "W@2 self thunder_actorring root",
            "W@4 self thunder_actorcloud root", "W@2 snd move.thunder.actor 1.3 1", "R@0 at thunder_targetcloud",
            "L@0 at thunder_targetboom", "L@0 at thunder_targetsparks", "L@1 at thunder_actorfloorscorch",
            "L@1 at thunder_targetfloorsparks", "L@2 at thunder_actorsmoke", "L@3 at thunder_targetfire",
            "L@0 snd move.thunder.target 2.0 1", "H@0 hit thunderbolt_targetimpact");
        cues("volttackle", "W@0 self thunderbolt_actorsparks middle", "W@4 self thundershock_actorbolts root",
            "W@0 snd move.thundershock.actor", "R@0 self thundershock_actorbolts root",
            "R@0 self quickattack_dashlines middle", "R@2 self thunderbolt_actorsparks middle",
            "R@0 snd move.thunderbolt.actor 0.9 1.15", "H@0 hit thundershock_targetimpact",
            "H@0 hit thundershock_targetbolts", "H@1 hit thunderpunch_targetimpact",
            "H@2 hit thunderpunch_targetsparks", "H@0 snd move.thundershock.target 1.2 0.9",
            "H@0 snd impact.electric");
        cues("wildcharge", "W@0 self thundershock_actorbolts root", "W@0 snd move.thundershock.actor 1 0.85",
            "R@0 self thundershock_actorbolts root", "R@0 self closecombat_dashlines middle",
            "R@1 self thunderbolt_actorsparks middle", "H@0 hit thunderpunch_targetimpact",
            "H@0 hit thundershock_targetbolts", "H@1 hit thunderpunch_targetsparks",
            "H@0 snd move.thundershock.target 1.1 0.85", "H@0 snd impact.electric");
        cues("spark", "W@0 self thundershock_actorsparks middle", "R@0 self thunderbolt_actorsparks middle",
            "R@0 self quickattack_dashlines middle", "R@0 snd move.thundershock.actor 0.8 1.1",
            "H@0 hit thundershock_targetimpact", "H@0 hit impact_electric", "H@1 hit thundershock_targetbolts",
            "H@0 snd impact.electric");
        cues("nuzzle", "W@0 self thundershock_actorsparks middle", "W@0 self tailwhip_actorsparkle middle",
            "R@0 self quickattack_dust root", "H@0 hit thundershock_targetimpact", "H@0 hit present_targetdots",
            "H@1 hit thundershock_targetbolts", "H@0 snd impact.electric");
        // After SRC is expanded, special_attack appears twice in the locator list; the list is
        // sent in that order, duplicate included.
        cues("thunderwave", "W@0 self thundershock_actorsparks middle",
            "R@0 actor thunderwave_launch1 special_attack,SRC>target",
            "R@0 actor thunderwave_actor special_attack,SRC>target",
            "R@1 actor thunderwave_launch2 special_attack,SRC>target", "R@0 snd move.thunderwave.actor",
            "H@0 hit thunderwave_impact1", "H@2 hit thunderwave_impact2", "H@2 hit thunderwave_sparking",
            "H@4 hit thunderwave_impact3", "H@0 snd impact.electric");
        // "root>root" gives a "self" cue target locators, which makes fire pass the caster as its
        // own target.
        cues("discharge", "W@0 self thunderbolt_actorsparks middle", "W@2 self thundershock_actorbolts root",
            "W@0 snd move.thundershock.actor", "R@0 self thunder_actorring root",
            "R@0 self thunderbolt_actorbolts middle", "R@1 self thunder_targetfloorsparks root>root",
            "R@0 snd move.thunderbolt.actor 1.2 0.9", "H@0 hit thundershock_targetimpact",
            "H@1 hit thundershock_targetbolts", "H@0 snd impact.electric 0.8 1");
        cues("voltswitch", "W@0 self thundershock_actorsparks middle", "R@0 actor thundershock_actor SRC>target",
            "R@0 snd move.thundershock.actor 1 1.2", "H@0 hit thunderbolt_targetimpact",
            "H@1 hit thundershock_targetbolts", "H@0 snd move.thundershock.target");
        cues("electroweb", "W@0 self thundershock_actorsparks middle", "R@0 actor stringshot_actorspray SRC>target",
            "R@0 actor stringshot_actor SRC>target", "R@0 snd move.stringshot.actor",
            "R@0 snd move.thundershock.actor 0.7 1.2", "H@0 hit stringshot_targetwrap",
            "H@0 hit thundershock_targetbolts", "H@1 hit stringshot_target1", "H@0 snd impact.electric");
        cues("chargebeam", "W@0 self thunderbolt_actorsparks middle", "W@0 snd move.thunderbolt.actor 0.8 1.2",
            "R@0 self thunderbolt_actorbolts middle", "H@0 hit thundershock_targetimpact",
            "H@0 snd impact.electric 0.7 1.1");
        cues("thunderpunch", "W@0 self thundershock_actorsparks HAND", "W@0 snd move.thundershock.actor 0.8 1",
            "H@0 hit thunderpunch_target", "H@1 hit thunderpunch_targetimpact", "H@2 hit thunderpunch_targetsparks",
            "H@0 snd move.firepunch.target 1 1.15", "H@0 snd impact.electric");
        cues("charge", "W@0 self alphaboost_actoraura middle", "W@0 self thunderbolt_actorsparks middle",
            "W@6 self thunderbolt_actorbolts middle", "W@0 snd move.thunderbolt.actor 0.7 0.8",
            "R@0 self thunder_actorsparks middle", "R@0 self alphaboost_actorburst middle");
        // A "self" cue with SRC and no ">" plays on the caster's ranged locators with no target
        // entity.
        cues("growl", "R@0 self disarmingvoice_actor1 SRC", "R@0 self disarmingvoice_actorhearts SRC");
        cues("quickattack", "W@0 self quickattack_dust root", "R@0 self quickattack_dashlines middle",
            "H@0 hit tackle_target", "H@0 hit quickattack_targetsparks", "H@0 snd move.quickattack.target");
        cues("tailwhip", "R@0 self tailwhip_actorsparkle middle", "R@0 snd move.tailwhip.actor");
        cues("swift", "W@0 self evo_sparkleburst middle", "H@0 hit impact_normal", "H@0 hit shine_sparkle1",
            "H@0 snd impact.normal 0.6 1.3");
        // The L-phase "at" cues and the L sound both use the point passed to play. They do
        // nothing, or fall back to the caster's position for the sound, when no point is given.
        cues("bodyslam", "W@0 self bodyslam_actor_dust root", "R@0 snd move.bodyslam.actor_1",
            "L@0 at bodyslam_impactfloor", "L@0 at bodyslam_impactspark", "L@1 at bodyslam_actor_smoke",
            "L@0 snd move.bodyslam.target", "H@0 hit tackle_target", "H@0 hit impact_normal");
        cues("doubleteam", "R@0 self doubleteam_dashlines middle", "R@0 snd move.doubleteam.actor");
        cues("endure", "R@0 self alphaboost_actoraura middle", "R@0 self statup_actoraura middle",
            "R@0 snd move.withdraw.actor 1 0.8");
        cues("facade", "W@0 self superfang_actorrage middle", "R@0 self quickattack_dashlines middle",
            "H@0 hit pound_target", "H@0 hit impact_normal", "H@1 hit pound_targetsparks", "H@0 snd impact.normal");
        cues("fakeout", "H@0 hit supersonic_impact1", "H@0 hit pound_target", "H@1 hit pound_targetsparks",
            "H@0 snd impact.normal 1 1.2");
        cues("skullbash", "W@0 self withdraw_actor1 middle", "W@0 self statup_actoraura middle",
            "W@0 snd move.withdraw.actor", "R@0 self closecombat_dashlines middle",
            "R@0 snd move.closecombat.actor_1 0.8 1", "H@0 hit closecombat_targetimpact",
            "H@0 hit stomp_target_impact1", "H@1 hit stomp_target_impact2", "H@0 snd move.bodyslam.target 1.3 0.9",
            "H@0 snd impact.normal");
        cues("protect", "R@0 self protect_actor1 middle", "R@0 self protect_actoreffect middle",
            "R@0 snd move.protect.actor");
        cues("substitute", "R@0 self eggbomb_targetpoof middle", "R@0 snd move.smokescreen.actor 0.6 1.3");
        cues("lightscreen", "R@0 self lightscreen_actor middle", "R@0 self lightscreen_actoreffect middle",
            "R@0 snd move.lightscreen.actor");
        cues("reflect", "R@0 self reflect_actor middle", "R@0 snd move.lightscreen.actor 1 0.8");
        cues("agility", "R@0 self quickattack_dashlines middle", "R@0 self aerialace_actorjumpline middle",
            "R@0 snd move.doubleteam.actor 0.8 1.3");
        cues("charm", "W@0 self disarmingvoice_actorhearts SRC", "R@0 actor fairywind_actor SRC>target",
            "H@0 hit fairywind_targethit", "H@0 hit present_targetdots", "H@0 snd impact.fairy");
        cues("playrough", "H@0 hit playrough_target", "H@0 hit playrough_targetdots", "H@1 hit playrough_targetstars",
            "H@0 snd impact.fairy");
        cues("brickbreak", "H@0 hit closecombat_target", "H@0 hit impact_fighting", "H@1 hit closecombat_targetsparks",
            "H@0 snd move.closecombat.target");
        cues("dig", "W@0 self bulldoze_actorquake root", "W@0 self sandattack_actor root",
            "W@0 snd move.bulldoze.actor 0.8 1.2", "L@0 at bulldoze_targetfloor", "L@0 at rockslide_targetdust",
            "L@1 at stomp_target_impact1", "L@0 at bodyslam_impactfloor", "L@0 snd move.bulldoze.target",
            "H@0 hit impact_ground", "H@0 hit crunch_targetrocks", "H@0 snd impact.ground");
        cues("surf", "W@0 self waterpulse_actorring SRC", "W@0 self waterpulse_actorsplash SRC",
            "W@0 snd move.waterpulse.actor", "R@0 self hydropump_actorpulse SRC",
            "R@0 snd move.hydropump.actor 1.2 0.85", "H@0 hit hydropump_target", "H@0 hit waterpulse_targetsplash",
            "H@1 hit watergun_targetfoam", "H@0 snd impact.water");
        cues("irontail", "W@0 self bulletpunch_targetsparks middle", "L@0 at bulletpunch_target",
            "L@0 at bulletpunch_targetsparks", "L@0 at bodyslam_impactfloor", "H@0 hit bulletpunch_target",
            "H@0 hit impact_steel", "H@0 snd move.bulletpunch.target 1.2 0.9", "H@0 snd impact.steel");
        cues("trailblaze", "R@0 self leafstorm_actorwind middle", "R@0 self quickattack_dashlines middle",
            "R@0 snd move.leafstorm.actor 0.6 1.3", "H@0 hit razorleaf_target", "H@0 hit leafage_target",
            "H@0 hit impact_grass", "H@0 snd impact.grass");
        cues("nastyplot", "W@0 self nastyplot_actorcloud middle", "W@0 self nastyplot_actortraillarge middle",
            "W@0 snd move.nastyplot.actor_1", "R@0 self scaryface_gleam SRC", "R@0 snd move.nastyplot.actor_2");
    }

    /** parses cue lines "<phase>@<delay> <kind> <id> [locators[>target locators]]", or for "snd" cues
     *  "<phase>@<delay> snd <id> [volume [pitch]]"; lines with fewer than three parts are skipped */
    private static void cues(String move, String... lines) {
        // Lines are parsed in order, and that order is kept in the stored list, so cues with the
        // same phase and delay fire in the order written.
        List<Cue> out = new ArrayList<>();
        for (String raw : lines) {
            // Substitution is plain text replacement before splitting. "R@0 actor x SRC>target"
            // becomes a fourth field of six comma-separated source locators followed by ">target".
            String c = raw.replace("SRC", SRC).replace("HAND", HAND);
            String[] p = c.trim().split("\\s+");
            // A line needs at least phase, kind and id. "W@0 snd" alone is dropped without error.
            if (p.length < 3) continue;
            String[] pa = p[0].split("@");
            // Only the part before "@" is matched. "X@2" becomes phase E, and a bare "H" becomes H
            // with delay 0.
            int phase = switch (pa[0]) { case "W" -> W; case "R" -> R; case "H" -> H; case "L" -> L; default -> E; };
            // A non-numeric delay here, or a bad volume or pitch below, throws
            // NumberFormatException out of cues. From register that reaches the caller; from the
            // static block it aborts class initialisation.
            int delay = pa.length > 1 ? Integer.parseInt(pa[1]) : 0;
            String kind = p[1];
            String id = p[2];
            List<String> locs = List.of();
            List<String> tlocs = List.of();
            float vol = 1f;
            float pitch = 1f;
            if (kind.equals("snd")) {
                // Example: "H@0 snd move.thunderbolt.target 1.2 1" gives vol 1.2 and pitch 1. Any
                // parts after the fifth are ignored.
                if (p.length > 3) vol = Float.parseFloat(p[3]);
                if (p.length > 4) pitch = Float.parseFloat(p[4]);
            } else if (p.length > 3) {
                // Example: "special_attack,root>target,middle" gives locs [special_attack, root]
                // and tlocs [target, middle]. Without ">" tlocs stays empty, and parts after the
                // fourth are ignored.
                String[] lt = p[3].split(">");
                locs = List.of(lt[0].split(","));
                if (lt.length > 1) tlocs = List.of(lt[1].split(","));
            }
            out.add(new Cue(phase, delay, kind, id, locs, tlocs, vol, pitch));
        }
        CUES.put(move, out);
    }

    /**
     * True for any move with an entry, even one whose cue list came out empty because every line
     * was skipped.
     */
    public static boolean has(String move) {
        return CUES.containsKey(move);
    }

    /** Install a move's cues at runtime, in the same line format. NOT additive: a second install replaces the first. */
    public static void register(String move, List<String> lines) {
        // Null or empty input leaves any existing cues for the move untouched. A non-empty list
        // replaces them, even if all its lines are then skipped.
        if (move == null || lines == null || lines.isEmpty()) return;
        cues(move, lines.toArray(new String[0]));
    }

    /**
     * A linear scan; this lets callers tell whether a move has cues for a phase before choosing a
     * generic fallback.
     */
    public static boolean hasPhase(String move, int phase) {
        List<Cue> l = CUES.get(move);
        if (l == null) return false;
        for (Cue c : l) if (c.phase() == phase) return true;
        return false;
    }

    /** play the move's cues for a phase, now or after their delays through BattleManager */
    public static void play(String move, int phase, class_1297 caster, @Nullable class_1297 target, @Nullable class_243 point) {
        // With an alive check that always returns true, delayed cues fire even after the battle
        // ends. fire still returns early when the caster's method_31481() is true.
        play(move, phase, caster, target, point, () -> true);
    }

    /** play the move's cues for a phase; a delayed cue only fires if {@code alive} still holds when its time comes */
    public static void play(String move, int phase, class_1297 caster, @Nullable class_1297 target,
                            @Nullable class_243 point, BooleanSupplier alive) {
        // Nothing plays for unknown moves, or when the caster's method_37908() is not a
        // class_3218, because every sender needs that level.
        List<Cue> list = CUES.get(move);
        if (list == null || !(caster.method_37908() instanceof class_3218 level)) return;
        for (Cue c : list) {
            if (c.phase() != phase) continue;
            // A delay of zero or less fires synchronously. Anything larger is queued, and the
            // lambda keeps the same caster, target and point, which fire checks again when it
            // runs.
            if (c.delay() <= 0) fire(level, c, caster, target, point);
            else BattleManager.later(c.delay(),
                () -> { if (alive.getAsBoolean()) fire(level, c, caster, target, point); });
        }
    }

    /** the generic hit flash for moves without their own cues */
    public static void genericHit(String type, boolean physical, class_1297 caster, class_1297 target, class_243 point) {
        // Plays both the particles and the sound.
        genericHit(type, physical, caster, target, point, false);
    }

    /** the typed impact at the target, plus tackle_target on a physical hit; {@code soundOnly} plays only the sound */
    public static void genericHit(String type, boolean physical, class_1297 caster, class_1297 target, class_243 point, boolean soundOnly) {
        if (!(caster.method_37908() instanceof class_3218 level)) return;
        // Example: type "Fire" gives particle id impact_fire and sound impact.fire. A null type
        // falls back to normal.
        String t = type == null ? "normal" : type.toLowerCase(Locale.ROOT);
        if (!soundOnly) {
            // Impacts go through on, so a pokemon target gets an entity-anchored effect on the
            // BODY locators and anything else gets a point effect at point.
            on(level, target, point, "impact_" + t, BODY);
            if (physical) on(level, target, point, "tackle_target", BODY);
        }
        // The sound plays at point even when soundOnly is false. A null point makes sound throw
        // internally, and that failure is swallowed.
        sound(level, point, "impact." + t, 1f, 1f);
    }

    /** just the move's sound cues for a phase */
    public static void sounds(String move, int phase, class_1297 caster, @Nullable class_243 point, BooleanSupplier alive) {
        // The same scheduling as play, filtered to "snd" cues. No target is passed, since sound
        // cues never use one.
        List<Cue> list = CUES.get(move);
        if (list == null || !(caster.method_37908() instanceof class_3218 level)) return;
        for (Cue c : list) {
            if (c.phase() != phase || !"snd".equals(c.kind())) continue;
            if (c.delay() <= 0) fire(level, c, caster, null, point);
            else BattleManager.later(c.delay(),
                () -> { if (alive.getAsBoolean()) fire(level, c, caster, null, point); });
        }
    }

    /** rise/drop effect on a stat stage change */
    public static void stat(class_1297 e, boolean up) {
        if (!(e.method_37908() instanceof class_3218 level)) return;
        // The effect is anchored half of method_17682() above method_19538(); with a value of 1.0
        // it sits 0.5 up. For a pokemon the point is unused, because the entity packet carries the
        // locators instead.
        on(level, e, e.method_19538().method_1031(0.0, e.method_17682() * 0.5, 0.0),
            up ? "statup_actor" : "statdown_actor", List.of("middle", "root"));
    }

    /** effect and sound for a status just applied to a battling pokemon */
    public static void status(class_1297 e, String status) {
        // Non-pokemon entities get neither the effect nor the sound.
        if (!(e.method_37908() instanceof class_3218 level) || !Cobble.isPokemon(e)) return;
        // Unlisted codes give no particle but still play the default sound below. For example,
        // "slp" gives sleep_actor with impact.psychic, and an unknown code gives only
        // impact.psychic.
        String fx = switch (status) {
            case "par" -> "paralysis_actor";
            case "brn" -> "burn_actor";
            case "psn" -> "poison_actor";
            case "tox" -> "toxpoison_actor";
            case "slp" -> "sleep_actor";
            case "frz" -> "icebeam_targetfrost";
            case "cnf" -> "confused_actor";
            case "seed" -> "leechseed_target";
            default -> null;
        };
        String snd = switch (status) {
            case "par" -> "impact.electric";
            case "brn" -> "move.ember.target";
            case "psn", "tox" -> "move.poisongas.target";
            case "frz" -> "move.icebeam.target_2";
            case "seed" -> "move.leechseed.target";
            default -> "impact.psychic";
        };
        // The raised point is used both as the non-pokemon fallback and as the sound position.
        class_243 c = e.method_19538().method_1031(0.0, e.method_17682() * 0.5, 0.0);
        if (fx != null) on(level, e, c, fx, BODY);
        sound(level, c, snd, 0.8f, 1.1f);
    }

    /** the repeating residual effect and sound of a status */
    public static void statusTick(class_1297 e, String kind) {
        if (!(e.method_37908() instanceof class_3218 level) || !Cobble.isPokemon(e)) return;
        // Only these four codes get a residual particle. Any other kind, "par" included, plays
        // only the sound.
        String fx = switch (kind) {
            case "brn" -> "burn_actorresidual";
            case "psn" -> "poison_actorresidual";
            case "tox" -> "toxpoison_actorresidual";
            case "seed" -> "leechseed_sproutpassive";
            default -> null;
        };
        class_243 c = e.method_19538().method_1031(0.0, e.method_17682() * 0.5, 0.0);
        if (fx != null) on(level, e, c, fx, BODY);
        // Any kind other than "brn" or "seed" plays impact.poison, at a quieter 0.5 volume than
        // status.
        sound(level, c, kind.equals("brn") ? "move.ember.target"
            : kind.equals("seed") ? "move.leechseed.target" : "impact.poison", 0.5f, 1.2f);
    }

    /** the paralysis aura and its sound */
    public static void paralysis(class_1297 e) {
        // Unlike status, this has no pokemon check. For other entities, on plays a point effect at
        // the raised position.
        if (!(e.method_37908() instanceof class_3218 level)) return;
        on(level, e, e.method_19538().method_1031(0.0, e.method_17682() * 0.5, 0.0), "paralysis_actor", BODY);
        // The sound plays at method_19538() itself, not at the raised point used for the particle.
        sound(level, e.method_19538(), "impact.electric", 0.7f, 1.2f);
    }

    private static void fire(class_3218 level, Cue c, class_1297 caster, @Nullable class_1297 target, @Nullable class_243 point) {
        // Checked on every call, including delayed ones, so a cue queued before the caster's
        // method_31481() became true is dropped.
        if (caster.method_31481()) return;
        try {
            switch (c.kind()) {
                // W and R sounds always come from the caster. H, L and E sounds use point when one
                // is given.
                case "snd" -> sound(level, (point != null && c.phase() >= H) ? point : caster.method_19538(),
                    c.id(), c.vol(), c.pitch());
                case "self" -> {
                    // Without target locators, entity sends no target. With them, the caster is
                    // its own target, so the effect links two of its own locators.
                    if (c.tlocs().isEmpty()) entity(level, caster, c.id(), c.locs(), null, List.of());
                    else entity(level, caster, c.id(), c.locs(), caster, c.tlocs());
                }
                // An actor cue with no locators uses all six SRC locators. A target whose
                // method_31481() is true is dropped, and the effect then plays from the source
                // alone.
                case "actor" -> entity(level, caster, c.id(),
                    c.locs().isEmpty() ? List.of(SRC.split(",")) : c.locs(),
                    target != null && !target.method_31481() ? target : null,
                    c.tlocs().isEmpty() ? BODY : c.tlocs());
                case "hit" -> {
                    if (target != null && !target.method_31481()) {
                        // Locator lists that are empty here are replaced by BODY inside on.
                        // Without a point, the target's method_19538() is the fallback position
                        // for non-pokemon targets.
                        on(level, target, point != null ? point : target.method_19538(), c.id(), c.locs());
                    } else if (point != null) {
                        // no live target: the impact still plays at the point
                        at(level, point, c.id());
                    }
                }
                // Point cues need a point; with none they are skipped silently.
                case "at" -> { if (point != null) at(level, point, c.id()); }
                default -> { }
            }
        } catch (Throwable t) {
            // Any failure, including reflection errors from the packet constructors, skips only
            // this cue. It is logged once per class lifetime.
            if (!warned) {
                warned = true;
                LOG.warn("[CustomCobbleBattle] a Cobblemon effect failed ({}); the rest go on", c.id(), t);
            }
        }
    }

    /** normalize an effect name to a Cobblemon particle id, swapping BROKEN ids; null for skipped or invalid ids */
    @Nullable
    static class_2960 id(String effect) {
        // With a colon, the string is handed whole to method_60654; without one, method_60655
        // pairs it with the cobblemon namespace.
        if (effect == null || effect.isBlank()) return null;
        try {
            class_2960 rl = effect.contains(":")
                ? class_2960.method_60654(effect)
                : class_2960.method_60655("cobblemon", effect);
            // BROKEN keys are full "namespace:path" strings. Example: "thunder_target" becomes
            // cobblemon:thunder_target, which maps to cobblemon:thunder_targetboom.
            // "torkoal_particle_handler" maps to an empty string and returns null.
            String safe = BROKEN.get(rl.toString());
            return safe == null ? rl : (safe.isEmpty() ? null : class_2960.method_60654(safe));
        } catch (Exception e) {
            // A string those parsers reject yields null, so the caller skips the cue instead of
            // failing.
            return null;
        }
    }

    /** resolved snowstorm packet constructors:
     *  SpawnSnowstormEntityParticlePacket(effectId, entityId, locators, targetId, targetLocators) */
    private static boolean looked;
    /**
     * Valid only once looked is true; it becomes true when any of the three members was not
     * resolved.
     */
    private static boolean failed;
    private static Constructor<?> entityCtor;
    private static Constructor<?> pointCtor;
    private static Method sendTo;

    /**
     * Runs its lookup once. looked is set before the attempt, so a failure is not retried and is
     * logged only once.
     */
    private static boolean lookup() {
        if (looked) return !failed;
        looked = true;
        try {
            Class<?> ec = Class.forName("com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket");
            Class<?> pc = Class.forName("com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket");
            for (Constructor<?> k : ec.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                // Matches on parameter count and the first two types only. If several constructors
                // match, the last one seen is kept.
                if (p.length == 5 && p[0] == class_2960.class && p[1] == int.class) entityCtor = k;
            }
            for (Constructor<?> k : pc.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                if (p.length == 2 && p[0] == class_2960.class && p[1] == class_243.class) pointCtor = k;
            }
            for (Method m : ec.getMethods()) {
                if (m.getName().equals("sendToPlayers") && m.getParameterCount() == 1) sendTo = m;
            }
            // sendTo is used only to confirm the method exists; send resolves
            // sendToPlayers(Iterable) again for each packet.
            failed = entityCtor == null || pointCtor == null || sendTo == null;
            if (failed) LOG.warn("[CustomCobbleBattle] Cobblemon's effect packets weren't found: only CustomCobbleBattle's own effects will show");
        } catch (Throwable t) {
            failed = true;
            LOG.warn("[CustomCobbleBattle] Cobblemon's effect packets weren't found ({}): only our own effects will show", t.toString());
        }
        return !failed;
    }

    private static void send(Object pkt, Collection<class_3222> to) throws Exception {
        // With no recipients, the packet already built is dropped without a reflective call.
        if (to.isEmpty()) return;
        // A missing method or an exception from the invoked call is thrown to the caller, where
        // fire and on catch it.
        Method m = pkt.getClass().getMethod("sendToPlayers", Iterable.class);
        m.invoke(pkt, to);
    }

    /** entity-anchored cue: plays on the src's (and target's) locators */
    static void entity(class_3218 level, class_1297 src, String effect,
                       List<String> locs, @Nullable class_1297 target, List<String> tlocs) throws Exception {
        class_2960 rl = id(effect);
        // Non-pokemon sources are skipped here entirely. Callers that want a point fallback for
        // them must use on.
        if (rl == null || !Cobble.isPokemon(src) || !lookup()) return;
        // An empty source list falls back to ROOT and an empty target list to BODY. The target
        // list is only sent when a target exists.
        List<String> sl = (locs == null || locs.isEmpty()) ? ROOT : locs;
        List<String> tl = (tlocs == null || tlocs.isEmpty()) ? BODY : tlocs;
        // (effectId, entityId, locators, target entity id or null, targetLocators)
        Object pkt = entityCtor.newInstance(
            rl,
            src.method_5628(),
            sl,
            target == null ? null : Integer.valueOf(target.method_5628()),
            target == null ? List.of() : tl
        );
        // Recipients are chosen from the source's position, not the target's.
        send(pkt, Net.near(level, src.method_19538()));
    }

    /** point-anchored cue */
    static void at(class_3218 level, class_243 pos, String effect) throws Exception {
        class_2960 rl = id(effect);
        if (rl == null || !lookup()) return;
        // The ENTITY_ONLY check runs after BROKEN substitution, on the id already resolved. The
        // ENTITY_ONLY substitute itself is not checked against BROKEN again.
        String point = ENTITY_ONLY.get(rl.toString());
        if (point != null) {
            // Example: burn_actor is replaced by cobblemon:ember_impact, while evo_obscuring has
            // no point form and nothing is sent.
            if (point.isEmpty()) return; // no point equivalent: skip
            rl = class_2960.method_60654(point);
        }
        Object pkt = pointCtor.newInstance(rl, pos);
        send(pkt, Net.near(level, pos));
    }

    /** one cue onto an entity: a pokemon gets an entity-anchored cue, anything else a point cue at the fallback */
    static void on(class_3218 level, class_1297 e, class_243 fallback, String effect, List<String> locs) {
        try {
            // This test decides the anchor. The fallback point is only used for entities that are
            // not pokemon.
            if (Cobble.isPokemon(e)) {
                entity(level, e, effect, (locs == null || locs.isEmpty()) ? BODY : locs, null, List.of());
            } else {
                at(level, fallback, effect);
            }
        } catch (Throwable t) {
            // Shares warned with fire, so only the first failure from either path is logged.
            if (!warned) {
                warned = true;
                LOG.warn("[CustomCobbleBattle] a Cobblemon effect failed ({})", effect, t);
            }
        }
    }

    /** a one-shot sound at a point */
    public static void sound(class_3218 level, class_243 p, String id, float vol, float pitch) {
        try {
            // Ids are resolved the same way as particles, but without BROKEN substitution, so an
            // unknown sound id just fails below.
            class_2960 rl = id.contains(":")
                ? class_2960.method_60654(id)
                : class_2960.method_60655("cobblemon", id);
            class_6880<class_3414> h = class_6880.method_40223(class_3414.method_47908(rl));
            // slight pitch jitter so repeated sounds don't sound identical
            float jitter = 0.97f + level.method_8409().method_43057() * 0.06f;
            // The final method_43055() value is drawn from the same method_8409() source as the
            // jitter. class_3419.field_15248 is the category every sound here uses.
            level.method_8465(null, p.field_1352, p.field_1351, p.field_1350, h, class_3419.field_15248,
                vol, pitch * jitter, level.method_8409().method_43055());
        } catch (Throwable ignored) {
            // unknown sound id: drop only the sound cue
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private Official() {}
}
