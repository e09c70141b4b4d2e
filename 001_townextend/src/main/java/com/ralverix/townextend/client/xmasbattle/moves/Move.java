package com.ralverix.townextend.client.xmasbattle.moves;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A battle move: power, cooldown, and a shape telling the FX what to draw. */
@Environment(EnvType.CLIENT)
public final class Move {

    /** How the move is delivered. NOVA reaches as far as its radius, SELF reaches nowhere. */
    @Environment(EnvType.CLIENT)
    public enum Shape { BOLT, BEAM, PROJ, MULTI, DASH, LEAP, MELEE, NOVA, CONE, STRIKE, WAVE, DIG, SELF, SWITCH, RUSH, LAUNCH, JAB, PURSUE }

    public final String id;
    /** Spanish name; this is the name wire() sends. */
    public final String es;
    /** English name. */
    public final String en;
    public final String type;
    /** Description; wire() shortens it so the line fits. */
    public String desc = "";
    /** 0 physical, 1 special, 2 status. */
    public final int cat;
    public final int power;
    /** Recharge time in seconds before the move can be used again. */
    public final int cdSec;
    public final Shape shape;

    /** Style tag; look() falls back to it. */
    public String style = "";
    /** Label shown instead of the style for an ultimate or combo move (see look()). */
    public String sub = "";

    /** True for an ultimate move. */
    public boolean ult;
    /** Hold-charge ticks; only sent when the hold_charge config is on. */
    public int hold = 0;
    /** Wind-up ticks before the move fires. */
    public int windup = 6;
    public boolean chain;
    public boolean basic;
    public boolean neutral;
    public int prio;
    public boolean contact;
    public boolean official;
    /** Secondary effects applied alongside the damage. */
    public double paraChance;
    public String status = "";
    public int statusChance;
    public boolean flinch;
    public int flinchChance;
    public double recoil;
    /** Stat change on the foe as {stat, delta, chance}. */
    public int[] foeStat;
    /** Stat change on the user as {stat, delta, chance}. */
    public int[] selfStat;
    /**
     * Holds every stat change on the foe; foe() resets it to one entry that is the same array as
     * foeStat.
     */
    public final List<int[]> foeStats = new ArrayList<>();
    public final List<int[]> selfStats = new ArrayList<>();
    public double drain;
    public double heal;
    public boolean pierce;
    public boolean homing;
    public boolean neverMiss;
    /** Reach in blocks. */
    public double range = 10.0;
    /** Area radius for NOVA moves (blocks). */
    public double radius = 0.0;
    /** Projectile speed. */
    public double speed = 1.0;
    /** Cone angle in degrees. */
    public double angle = 60.0;
    /** Duration in ticks. */
    public int dur = 0;
    /** Number of hits. */
    public int hits = 1;
    /** Comma-separated clauses, either a bare keyword or {@code key:value}; read by has() and param(). */
    public String special = "";
    /** Animation ids to try, in order; the constructor picks a default by category. */
    public String[] anims;
    /** When set, fx() returns a type/category-keyed generic FX id instead of the move id. */
    public boolean generic;
    /** Knockback strength. */
    public double knock = 0.45;

    /**
     * Any category other than 0 or 1 gets the status order, so the three arrays cover every cat
     * value.
     */
    public Move(String id, String es, String en, String type, int cat, int power, int cdSec, Shape shape) {
        this.id = id; this.es = es; this.en = en; this.type = type; this.cat = cat; this.power = power;
        this.cdSec = cdSec; this.shape = shape;
        /* Default animation order by category. */
        this.anims = cat == 0 ? new String[]{"physical", "special", "cry"}
                                    : cat == 1 ? new String[]{"special", "physical", "cry"}
                                               : new String[]{"status", "special", "cry"};
    }

    /** The id FX are looked up by; a generic move uses a {@code ~g:type:cat:id} key. */
    public String fx() { return generic ? "~g:" + type + ":" + cat + ":" + id : id; }

    /** {@link #cdSec} in game ticks, never below one second. */
    public int cooldownTicks() { return Math.max(20, cdSec * 20); }

    /** True for a non-status move with power. */
    public boolean damaging() { return cat != 2 && power > 0; }

    /** True when one comma-separated clause of {@link #special} equals the keyword exactly. */
    public boolean has(String what) {
        // A null or empty special string has no clauses, so no keyword can match.
        if (special == null || special.isEmpty()) return false;
        // Clauses are not trimmed, so "a, b" holds " b" and has("b") is false; a keyed clause such
        // as "status:brn" does not match has("status").
        for (String tok : special.split(",")) if (tok.equals(what)) return true;
        return false;
    }
    /**
     * The text after {@code key:} in the first matching clause of {@link #special}, e.g.
     * {@code param("status")} on {@code "status:brn"} gives {@code "brn"}. Null when no clause matches.
     */
    public String param(String key) {
        if (special == null || special.isEmpty()) return null;
        for (String tok : special.split(",")) {
            // Matching is by prefix, so "status:" yields an empty string rather than null; with
            // duplicate keys the earliest clause wins.
            if (tok.startsWith(key + ":")) return tok.substring(key.length() + 1);
        }
        return null;
    }

    /** Label for the move: sub for an ultimate or combo move when set, otherwise the style. */
    public String look() {
        // The grouping is (ult or combo) and sub non-empty. The result is never null: a null style
        // gives an empty string.
        return (ult || "combo".equals(style)) && sub != null && !sub.isEmpty() ? sub : (style == null ? "" : style);
    }

    /* Builder setters. */
    Move w(int t) { windup = t; return this; }
    Move r(double v) { range = v; return this; }
    Move rad(double v) { radius = v; return this; }
    Move sp(double v) { speed = v; return this; }
    Move ang(double v) { angle = v; return this; }
    Move dur(int v) { dur = v; return this; }
    Move hits(int v) { hits = v; return this; }
    Move para(double c) { paraChance = c; return this; }
    Move flinch() { flinch = true; return this; }
    Move recoil(double v) { recoil = v; return this; }

    /**
     * Replaces any earlier foe stat change instead of adding one, so only the last call survives.
     */
    Move foe(int stat, int delta, int chance) {
        foeStat = new int[]{stat, delta, chance};
        foeStats.clear();
        foeStats.add(foeStat);
        return this;
    }

    /**
     * Same replace-not-append rule as foe(); selfStats[0] and selfStat share one array.
     */
    Move self(int stat, int delta, int chance) {
        selfStat = new int[]{stat, delta, chance};
        selfStats.clear();
        selfStats.add(selfStat);
        return this;
    }

    Move pierce() { pierce = true; return this; }
    Move homing() { homing = true; return this; }
    Move sure() { neverMiss = true; return this; }
    Move special(String kw) { special = kw; return this; }
    Move anims(String... a) { anims = a; return this; }

    Move knock(double k) { knock = k; return this; }
    Move desc(String d) { desc = d; return this; }
    Move style(String s) { style = s; return this; }
    Move hold(int t) { hold = t; return this; }

    /**
     * Physical contact attack: not a chain move, has power, and is either flagged as contact or
     * has a close-range shape (MELEE, DASH, RUSH, LEAP, DIG).
     */
    public boolean melee() {
        // Only category 0 counts, so a contact flag on a special or status move has no effect
        // here.
        return !chain && cat == 0 && power > 0
            && (contact || shape == Shape.MELEE || shape == Shape.DASH || shape == Shape.RUSH
             || shape == Shape.LEAP || shape == Shape.DIG);
    }

    /* Pipe-separated line for the client; the description is cut so the line stays within 158 characters. */
    public String wire() {
        // A '|' inside the description would add a field to the pipe-separated line, so it becomes
        // '/'.
        String text = desc == null ? "" : desc.replace('|', '/');
        String head = id + "|" + es + "|" + type + "|" + cat + "|" + power + "|" + cdSec + "|";
        // Reach is rounded to whole blocks. Hold goes out as 0 whenever hold_charge is off,
        // whatever the move sets.
        String tail = "|" + (int) Math.round(reach()) + "|" + windup + "|" + look() + "|" + (ult ? 1 : 0) + "|" + (CustomCobbleBattle.config.hold_charge ? hold : 0);
        // If head and tail take 100 characters, room is 58. A longer description keeps 57
        // characters plus the ellipsis, making 58.
        int room = 158 - head.length() - tail.length();
        // When room is 1 or less the description is dropped entirely. The head and tail are never
        // shortened.
        if (text.length() > room) text = room > 1 ? text.substring(0, room - 1) + "\u2026" : "";
        return head + text + tail;
    }

    /** Reach in blocks: the radius for NOVA, none for SELF, the range otherwise. */
    public double reach() {
        // This value is also the reach field that wire() sends.
        return switch (shape) {
            case NOVA -> radius;
            case SELF -> 0;
            default -> range;
        };
    }
}
