/*
 * Holds the latest run state pushed as JSON and paints it over the world each frame. update
 * replaces the whole state object, refills the ignore set on Ctrl, switches Quiet on or off, and
 * compares the wave number and phase with the previous active update to decide when to start a
 * banner. render and extras read only this shared static state and the banner fields, so whatever
 * update stored last is what gets drawn. The layout overload draws in a fixed order: the bottom
 * tiles and chat forwarding, the mood tint, boss bar and modifiers, your Pokémon, team, sack,
 * items, walls and finally the timed banner.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The run HUD, drawn over the world: Santa's health bar, the wave line and modifiers, your Pokémon,
 * your team, the sack, run items, walls, the ability tiles at the bottom and a wave banner.
 *
 * <p>The {@code chat} array is read client-side and each new line is sent to the log once.
 */
@Environment(EnvType.CLIENT)
final class XmasHud {
    private XmasHud() {}

    /**
     * Starts as an empty object so state() and active() have something to read before the first
     * update arrives.
     */
    private static JsonObject data = new JsonObject();
    /**
     * Start time of the current banner, on the same millisecond clock as born; reset sets it to 0
     * and blanks the title, and the blank title alone keeps the banner hidden.
     */
    private static long bannerAt;
    /**
     * Set when the class loads; render subtracts it to get the seconds value t that animates the
     * candy bar and the snow.
     */
    private static long born = net.minecraft.class_156.method_658();
    private static String bannerTitle = "";
    private static String bannerSub = "";
    private static String bannerNote = "";
    private static boolean bannerBoss;
    /**
     * Wave and phase from the previous active update; -1 and "" mean none seen, so the first
     * "wave" phase of a run always starts a banner.
     */
    private static long lastWave = -1L;
    private static String lastPhase = "";

    static JsonObject state() {
        return data;
    }

    static boolean active() {
        return XmasUi.bool(data, "on");
    }

    /**
     * Routes through update with an empty object, so the ignore set and the previous wave tracking
     * are handled as for any other new state.
     */
    static void reset() {
        update(new JsonObject());
        bannerAt = 0;
        bannerNote = "";
        bannerSub = "";
        bannerTitle = "";
        bannerBoss = false;
    }

    /**
     * Replaces the state wholesale rather than merging. A banner starts only on a change: repeated
     * updates carrying the same wave and phase leave the running banner alone.
     */
    static void update(JsonObject state) {
        data = state;
        // Keys the server asks the client to ignore; ignoreAt records when the list was set.
        java.util.Set<Integer> ignore = com.ralverix.townextend.client.xmasbattle.client.Ctrl.IGNORE;
        // Cleared before refilling so keys from the previous state do not linger; the set always
        // mirrors the newest "ignore" array.
        ignore.clear();
        com.google.gson.JsonArray skip = XmasUi.arr(state, "ignore");
        for (int i = 0; i < skip.size(); i++) ignore.add(skip.get(i).getAsInt());
        com.ralverix.townextend.client.xmasbattle.client.Ctrl.ignoreAt = System.currentTimeMillis();
        if (active()) com.ralverix.townextend.client.xmasbattle.client.Quiet.touch();
        else com.ralverix.townextend.client.xmasbattle.client.Quiet.off();
        // Forgetting the last wave and phase here means the next run's first wave gets its banner
        // even if it reuses the same wave number.
        if (!active()) {
            lastWave = -1;
            lastPhase = "";
            return;
        }
        long wave = XmasUi.num(data, "wave");
        String phase = XmasUi.str(data, "phase");
        // Fires on entering the wave phase or on a new wave number within it. Example: lastWave 4,
        // lastPhase "break", now wave 5 in "wave" gives "Wave 5" with the type name and
        // description; with a boss it gives the boss name, "Wave 5 · boss", no note and the boss
        // colours.
        if ("wave".equals(phase) && (wave != lastWave || !"wave".equals(lastPhase))) {
            String boss = XmasUi.str(data, "boss");
            com.google.gson.JsonObject type = XmasUi.obj(data, "type");
            banner(boss.isEmpty() ? "Wave " + wave : boss,
                    boss.isEmpty() ? XmasUi.str(type, "name") : "Wave " + wave + " · boss",
                    boss.isEmpty() ? XmasUi.str(type, "description") : "", !boss.isEmpty());
        } else if ("break".equals(phase) && !"break".equals(lastPhase)) {
            // Only on entering "break", and it reads "completed" rather than "wave" for the number
            // shown.
            banner("Wave " + XmasUi.num(data, "completed") + " cleared", "Your Pokémon grows stronger", "", false);
        }
        // Stored even when no banner fired, so the next comparison is always against the
        // immediately preceding active update.
        lastWave = wave;
        lastPhase = phase;
    }

    /**
     * Each call overwrites the current banner and restarts its 2.8 second fade from now.
     */
    private static void banner(String title, String sub, String note, boolean boss) {
        bannerTitle = title;
        bannerSub = sub;
        bannerNote = note;
        bannerBoss = boss;
        bannerAt = net.minecraft.class_156.method_658();
    }

    /**
     * Draws the HUD while a run is active and the game HUD is not hidden.
     */
    static void render(net.minecraft.class_332 g) {
        if (!active()) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1690.field_1842) return;
        // w and h come from g, and t is seconds since the class loaded.
        render(g, g.method_51421(), g.method_51443(), (net.minecraft.class_156.method_658() - born) / 1000f);
    }

    /**
     * The bottom row of ability tiles (ultimate, mega, potion, shield, rift) and the chat lines
     * pushed to the log.
     */
    private static void extras(net.minecraft.class_332 g, float w, float h) {
        JsonObject mine = XmasUi.obj(data, "champ");
        JsonObject ult = XmasUi.obj(mine, "ult");
        long shield = XmasUi.num(mine, "shield");
        long rift = XmasUi.num(mine, "rift");
        boolean hasUlt = !XmasUi.str(ult, "name").isEmpty();
        boolean hasMega = mine.has("mega");
        int heal = com.ralverix.townextend.client.xmasbattle.client.Feel.healCount();
        // The tile count sets the row width used for centring below.
        int tiles = (hasUlt ? 1 : 0) + (hasMega ? 1 : 0) + (heal > 0 ? 1 : 0) + (shield > 0 ? 1 : 0) + (rift > 0 ? 1 : 0);
        // Centre the row of tiles, but never further left than x = 224.
        float x = Math.max(224f, ((218f + (w - 181f)) / 2f) - (tiles * 30 - 4) / 2f);
        // Each tile is 26 wide with a 4 gap, hence the 30 step; five tiles span 5*30-4 = 146.
        float y = h - 42f;
        if (hasUlt) {
            // total is held at 1 or more so the shade never divides by zero. While active there is
            // no shade and the label shows the active seconds; otherwise left 12 of total 40
            // shades 0.3 of the tile and shows "12s", and left 0 shows no label.
            long left = XmasUi.num(ult, "left"), total = Math.max(1, XmasUi.num(ult, "total")), active = XmasUi.num(ult, "active");
            tile(g, x, y, "ult", XmasClient.ultKeyName(), active > 0 ? 0f : left / (float) total,
                    active > 0 ? active + "s" : (left > 0 ? left + "s" : ""), 0xFFFFC93C);
            x += 30f;
        }
        if (hasMega) {
            long mega = XmasUi.num(mine, "mega"), megaLeft = XmasUi.num(mine, "megaLeft");
            // The shade shrinks as charge rises: mega 40 shades 0.6 and shows "40%"; at 100 or
            // more both vanish. megaLeft above 0 clears the shade and shows its seconds instead.
            tile(g, x, y, "mega", "R", megaLeft > 0 ? 0f : 1f - Math.min(100, mega) / 100f,
                    megaLeft > 0 ? megaLeft + "s" : (mega >= 100 ? "" : mega + "%"), 0xFFE879F9);
            x += 30f;
        }
        if (heal > 0) {
            // The wait value is used directly as the shaded fraction; while it is positive the
            // label shows the wait seconds, otherwise the number of heals as "x2" and so on.
            float wait = com.ralverix.townextend.client.xmasbattle.client.Feel.healWait();
            tile(g, x, y, "potion", com.ralverix.townextend.client.xmasbattle.client.Feel.healKey(),
                    wait, wait > 0 ? com.ralverix.townextend.client.xmasbattle.client.Feel.healWaitSeconds() + "s" : "x" + heal, 0xFF58D68D);
            x += 30f;
        }
        // Shield and rift tiles have no key and no shade, only a label.
        if (shield > 0) { tile(g, x, y, "energy", "", 0f, shield + "s", 0xFF9FD8FF); x += 30f; }
        if (rift > 0) tile(g, x, y, "rift", "", 0f, "+" + rift + "%", 0xFF7FE7FF);
        com.google.gson.JsonArray chat = XmasUi.arr(data, "chat");
        for (int i = 0; i < chat.size(); i++) {
            com.google.gson.JsonObject line = chat.get(i).getAsJsonObject();
            String who = XmasUi.str(line, "n"), msg = XmasUi.str(line, "t");
            // The key joins the "i", "n" and "t" fields, so a line resent in later states is
            // logged once; add returns false for a key already held.
            if (SAID.add(XmasUi.str(line, "i") + "|" + who + "|" + msg)) {
                // LinkedHashSet iterates in insertion order, so removing the first element drops
                // the oldest key; a line evicted this way would be logged again if it came back.
                if (SAID.size() > 200) {
                    java.util.Iterator<String> old = SAID.iterator();
                    old.next();
                    old.remove();
                }
                // Lines with no speaker are logged on their own, in a different colour from spoken
                // lines.
                com.ralverix.townextend.client.xmasbattle.client.hud.Log.add(who.isEmpty() ? msg : who + ": " + msg, who.isEmpty() ? 0xFFD98A : 0xFFFFFF);
            }
        }
    }

    // Chat lines already sent to the log, oldest first, capped at 200.
    private static final java.util.Set<String> SAID = new java.util.LinkedHashSet<>();

    /** One bottom tile: icon, a shade over the part still recharging, the key in the corner and a label. */
    private static void tile(net.minecraft.class_332 g, float x, float y, String icon, String key,
            float missing, String label, int accent) {
        XmasUi.roundRect(g, x, y, 26, 26, 5, 0xB00B1512);
        XmasUi.icon(g, icon, x + 13, y + 13, 18);
        // The shade covers the top of the tile and is clamped to full height: missing 0.3 gives
        // 22*0.3 = 6.6 tall.
        if (missing > 0) XmasUi.rect(g, x + 2, y + 2, 22, 22 * Math.min(1f, missing), 0xB40B1512);
        if (!key.isEmpty()) XmasUi.text(g, key, x + 2.5f, y + 1.5f, 0.55f, accent);
        if (!label.isEmpty()) XmasUi.centered(g, label, x + 13, y + 15, 0.7f, 0xFFF4F7F5);
    }

    /**
     * extras runs first, so the mood tint drawn next lies over the ability tiles.
     */
    static void render(net.minecraft.class_332 g, float w, float h, float t) {
        String phase = XmasUi.str(data, "phase");
        JsonObject santa = XmasUi.obj(data, "santa"), type = XmasUi.obj(data, "type");
        extras(g, w, h);
        // A mood applies only during a wave; in other phases the type id is ignored.
        String mood = "wave".equals(phase) ? XmasUi.str(type, "id") : "";
        // Ids other than the three listed give 0, which means no tint.
        int tint = "blizzard".equals(mood) ? 0xFFDDF3FF : "blackout".equals(mood) ? 0xFF000000
                : "fire".equals(mood) ? 0xFFFF6A1F : 0;
        if (tint != 0) {
            // Borders only: the middle of the screen stays clear.
            int stain = "blackout".equals(mood) ? 150 : 70;
            // Alpha is 150 for blackout and 70 otherwise; each band fades to 0 towards the centre,
            // covering the top and bottom 30% and the left and right 18%.
            XmasUi.rectGrad(g, 0, 0, w, h * 0.30f, XmasUi.alpha(tint, stain), XmasUi.alpha(tint, 0));
            XmasUi.rectGrad(g, 0, h * 0.70f, w, h * 0.30f, XmasUi.alpha(tint, 0), XmasUi.alpha(tint, stain));
            XmasUi.rectGradH(g, 0, 0, w * 0.18f, h, XmasUi.alpha(tint, stain), XmasUi.alpha(tint, 0));
            XmasUi.rectGradH(g, w * 0.82f, 0, w * 0.18f, h, XmasUi.alpha(tint, 0), XmasUi.alpha(tint, stain));
            if ("blizzard".equals(mood)) XmasUi.snow(g, w, h, t * 3f, 90);
        }

        // The boss bar.
        float bw = Math.min(220f, w * 0.42f), bx = w / 2f - bw / 2f, by = 16f;
        // Guarded against max of 0 or less. Example: hp 300 of 1200 is 0.25 and stays grey; hp 299
        // drops below 0.25 and turns the count red.
        float pct = XmasUi.num(santa, "max") <= 0 ? 0 : (float) XmasUi.num(santa, "hp") / XmasUi.num(santa, "max");
        XmasUi.roundRect(g, bx - 8, by - 12, bw + 16, 43, 7, 0xB00B1512);
        XmasUi.text(g, "Snorlax Santa", bx, by - 8, 0.8f, 0xFFF4F7F5);
        XmasUi.right(g, XmasUi.number(XmasUi.num(santa, "hp")) + " / " + XmasUi.number(XmasUi.num(santa, "max")),
                bx + bw, by - 8, 0.8f, pct < 0.25f ? 0xFFD9404B : 0xFF9FB8AD);
        XmasUi.candyBar(g, bx, by + 2, bw, 8, pct, t);
        String side = "";
        long seconds = XmasUi.num(data, "seconds");
        // Unknown phases fall to the default, which shows the pick prompt. The rotation line
        // depends on "decided".
        String line = switch (phase) {
            case "wave" -> "Wave " + XmasUi.num(data, "wave") + (XmasUi.str(type, "name").isEmpty() ? "" : " · " + XmasUi.str(type, "name"));
            case "break" -> { side = "Lv " + XmasUi.num(XmasUi.obj(data, "champ"), "level"); yield "Next wave in " + seconds + "s"; }
            case "rotation" -> { side = seconds + "s"; yield XmasUi.bool(data, "decided") ? "Next wave in " + seconds + "s" : "Extract or continue?"; }
            default -> { side = seconds + "s"; yield "Pick your Pokémon"; }
        };
        // The wave case sets no side text in the switch; this fills it with the number left.
        if ("wave".equals(phase)) side = XmasUi.num(data, "left") + " left";
        XmasUi.text(g, line, bx, by + 16, 0.8f, 0xFFF4F7F5);
        XmasUi.right(g, side, bx + bw, by + 16, 0.8f, 0xFFF2C14E);
        JsonArray mods = XmasUi.arr(data, "mods");
        float totalChip = 0;
        // Each chip advances by its text width + 8 + 4 gap, the same +12 summed here, so the row
        // comes out centred.
        for (int i = 0; i < mods.size(); i++) totalChip += XmasUi.width(XmasUi.str(mods.get(i).getAsJsonObject(), "name"), 0.70f) + 12;
        float mxx = w / 2f - totalChip / 2f;
        for (int i = 0; i < mods.size(); i++) {
            String name = XmasUi.str(mods.get(i).getAsJsonObject(), "name");
            float mw = XmasUi.width(name, 0.70f) + 8;
            XmasUi.roundRect(g, mxx, by + 35, mw, 11, 5.5f, 0xD07A141D);
            XmasUi.text(g, name, mxx + 4, by + 37.6f, 0.70f, 0xFFF4F7F5);
            mxx += mw + 4;
        }

        // Your Pokémon, on the left, above the team list.
        JsonObject champ = XmasUi.obj(data, "champ");
        // The panel appears only when the champion has a name.
        if (!XmasUi.str(champ, "name").isEmpty()) {
            float cy0 = h / 2f - 62f;
            XmasUi.roundRect(g, 6, cy0, 92, 33, 5, 0xB00B1512);
            XmasUi.text(g, XmasUi.fit(XmasUi.str(champ, "name"), 58, 0.8f), 11, cy0 + 4, 0.8f, 0xFFF4F7F5);
            XmasUi.right(g, "Lv " + XmasUi.num(champ, "level"), 93, cy0 + 4.6f, 0.68f, 0xFFF2C14E);
            // "lost" switches the wording from a countdown to getting up to a countdown to coming
            // back.
            if (XmasUi.bool(champ, "down")) {
                XmasUi.text(g, (XmasUi.bool(champ, "lost") ? "back in " : "DOWN · up in ")
                        + XmasUi.num(champ, "respawn") + "s", 11, cy0 + 14, 0.72f, 0xFFD9404B);
            } else {
                XmasUi.text(g, "+" + XmasUi.num(champ, "damage") + "% damage", 11, cy0 + 14, 0.66f, 0xFF9FE0F2);
            }
            // While a revive is in progress its bar replaces the damage-taken and cooldown line.
            if (XmasUi.dbl(champ, "revive") > 0) XmasUi.bar(g, 11, cy0 + 24.5f, 82, 3.5f, (float) XmasUi.dbl(champ, "revive"), 0xFF4CC36A);
            else XmasUi.text(g, "-" + XmasUi.num(champ, "energy") + "% taken · -" + XmasUi.num(champ, "cooldown") + "% cd",
                    11, cy0 + 23, 0.62f, 0xFF9FB8AD);
            // Large notice in the middle while your Pokémon is down but can still get back up.
            if (XmasUi.bool(champ, "down") && !XmasUi.bool(champ, "lost")) {
                // The hint depends only on whether the team array has any entries.
                String help = XmasUi.arr(data, "team").size() > 0 ? "A teammate can revive it by standing next to it" : "It gets back up on its own";
                XmasUi.centered(g, "YOUR POKÉMON IS DOWN", w / 2f, h * 0.62f, 1.4f, 0xFFD9404B);
                XmasUi.centered(g, help + " · " + XmasUi.num(champ, "respawn") + "s", w / 2f, h * 0.62f + 16, 0.8f, 0xFFF4F7F5);
                if (XmasUi.dbl(champ, "revive") > 0) XmasUi.bar(g, w / 2f - 60, h * 0.62f + 28, 120, 4, (float) XmasUi.dbl(champ, "revive"), 0xFF4CC36A);
            }
        }

        // Teammates' Pokémon.
        JsonArray team = XmasUi.arr(data, "team");
        // Team rows start below the champion panel, which spans h/2-62 to h/2-29; each row is 23
        // tall and they are spaced 26 apart.
        float ty = h / 2f - 24f;
        for (int i = 0; i < team.size(); i++) {
            JsonObject gd = team.get(i).getAsJsonObject();
            float hp = (float) XmasUi.dbl(gd, "hp");
            XmasUi.roundRect(g, 6, ty, 92, 23, 5, 0xB00B1512);
            // Shows the player name when present, else the entry's name; the text is greyed once
            // hp is 0 or less.
            XmasUi.text(g, XmasUi.fit(XmasUi.str(gd, "player").isEmpty() ? XmasUi.str(gd, "name") : XmasUi.str(gd, "player"), 60, 0.8f),
                    11, ty + 4, 0.8f, hp <= 0 ? 0xFF6F8A7F : 0xFFF4F7F5);
            XmasUi.right(g, "Lv " + XmasUi.num(gd, "level"), 93, ty + 4.6f, 0.68f, 0xFF9FB8AD);
            if (XmasUi.bool(gd, "down")) {
                XmasUi.text(g, XmasUi.bool(gd, "lost") ? "fainted" : "DOWN · revive! " + XmasUi.num(gd, "respawn") + "s",
                        11, ty + 13.5f, 0.66f, 0xFFD9404B);
            } else if (hp <= 0) {
                XmasUi.text(g, "fainted", 11, ty + 13.5f, 0.68f, 0xFFD9404B);
            } else {
                // hp is a fraction: above 0.5 is green, above 0.2 yellow, else red, e.g. 0.35
                // draws yellow.
                XmasUi.bar(g, 11, ty + 15, 82, 3.5f, hp, hp > 0.5f ? 0xFF4CC36A : hp > 0.2f ? 0xFFF2C14E : 0xFFD9404B);
            }
            ty += 26;
        }

        // The sack: snowflakes, fragments and rewards collected so far.
        JsonObject sack = XmasUi.obj(data, "sack");
        // 98 from the right edge with a width of 92 leaves a margin of 6.
        float sx = w - 98, sy = h / 2f - 44f;
        XmasUi.roundRect(g, sx, sy, 92, 41, 5, 0xB00B1512);
        XmasUi.icon(g, "sack", sx + 11, sy + 10, 13);
        XmasUi.text(g, "Sack", sx + 21, sy + 5.5f, 0.8f, 0xFFF4F7F5);
        XmasUi.icon(g, "snowflake", sx + 10, sy + 23, 9);
        XmasUi.text(g, XmasUi.number(XmasUi.num(sack, "snowflakes")), sx + 17, sy + 19.5f, 0.8f, 0xFF9FE0F2);
        XmasUi.icon(g, "fragment", sx + 54, sy + 23, 9);
        XmasUi.text(g, String.valueOf(XmasUi.num(sack, "fragments")), sx + 61, sy + 19.5f, 0.8f, 0xFFF4F7F5);
        // Singular only for exactly one reward.
        long rewards = XmasUi.arr(sack, "rewards").size();
        XmasUi.text(g, rewards + " reward" + (rewards == 1 ? "" : "s"), sx + 6, sy + 30.5f, 0.68f, 0xFF9FB8AD);

        // Run items and their counts, with the key that opens the items screen.
        JsonArray items = XmasUi.arr(data, "items");
        float iy = sy + 46;
        XmasUi.roundRect(g, sx, iy, 92, 31, 5, 0xB00B1512);
        // At most three items are shown, the same cap the items screen uses.
        for (int i = 0; i < Math.min(3, items.size()); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            long n = XmasUi.num(it, "count");
            float ix = sx + 16 + i * 30;
            XmasUi.icon(g, XmasUi.str(it, "id"), ix, iy + 10, 13);
            // Items with no count left are dimmed by a dark circle.
            if (n <= 0) XmasUi.circle(g, ix, iy + 10, 8, 0x900B1512);
            XmasUi.text(g, "×" + n, ix + 5, iy + 12, 0.65f, n > 0 ? 0xFFF2C14E : 0xFF6F8A7F);
        }
        XmasUi.centered(g, "[" + XmasClient.itemsKeyName() + "] use an item", sx + 46, iy + 22.5f, 0.62f, 0xFF9FB8AD);

        // Lanes with a wall up, with the seconds it has left.
        JsonArray lanes = XmasUi.arr(data, "lanes");
        // Wall rows stack under the items panel; lanes without a wall are skipped and leave no
        // gap.
        float wy = iy + 35;
        for (int i = 0; i < lanes.size(); i++) {
            JsonObject lane = lanes.get(i).getAsJsonObject();
            if (XmasUi.num(lane, "wall") <= 0) continue;
            XmasUi.roundRect(g, sx, wy, 92, 12, 5, 0xC0235A78);
            XmasUi.icon(g, "wall", sx + 8, wy + 6, 8);
            XmasUi.text(g, XmasUi.fit(XmasUi.str(lane, "name"), 58, 0.68f), sx + 15, wy + 3, 0.68f, 0xFFF4F7F5);
            XmasUi.right(g, XmasUi.num(lane, "wall") + "s", sx + 88, wy + 3, 0.68f, 0xFF9FE0F2);
            wy += 14;
        }

        // The wave banner: fades in, holds, and fades out over 2.8 seconds.
        float age = (net.minecraft.class_156.method_658() - bannerAt) / 1000f;
        if (!bannerTitle.isEmpty() && age < 2.8f) {
            // Ramps in over the first 0.2 s and out over the last 0.6 s: at age 0.1 fade is 0.5,
            // at age 2.5 it is 0.5, in between it is 1.
            float fade = age < 0.2f ? age / 0.2f : age > 2.2f ? (2.8f - age) / 0.6f : 1f;
            // Room for text is the width less 220, but never under 120.
            float room = Math.max(120, w - 220);
            String note = XmasUi.fit(bannerNote, room, 0.6f);
            float cy = h * 0.17f;
            // Backdrop as wide as the widest line plus padding, capped by the room available.
            float tw = Math.min(room + 40, Math.max(XmasUi.width(bannerTitle, 1.25f),
                    Math.max(XmasUi.width(bannerSub, 0.72f), XmasUi.width(note, 0.6f))) + 50);
            // The backdrop grows from 26 to 33 tall only when there is a note.
            float bh = note.isEmpty() ? 26 : 33;
            // Two halves meet at the centre: clear at the outer edges, darkest in the middle,
            // scaled by fade.
            XmasUi.rectGradH(g, w / 2f - tw / 2, cy - 4, tw / 2, bh, 0, XmasUi.alpha(0xFF0B1512, (int) (180 * fade)));
            XmasUi.rectGradH(g, w / 2f, cy - 4, tw / 2, bh, XmasUi.alpha(0xFF0B1512, (int) (180 * fade)), 0);
            XmasUi.centered(g, XmasUi.fit(bannerTitle, room, 1.25f), w / 2f, cy, 1.25f, XmasUi.alpha(bannerBoss ? 0xFFD9404B : 0xFFF4F7F5, (int) (255 * fade)));
            XmasUi.centered(g, XmasUi.fit(bannerSub, room, 0.72f), w / 2f, cy + 13.5f, 0.72f, XmasUi.alpha(bannerBoss ? 0xFFF2C14E : 0xFF9FE0F2, (int) (255 * fade)));
            XmasUi.centered(g, note, w / 2f, cy + 21.5f, 0.6f, XmasUi.alpha(0xFF9FB8AD, (int) (255 * fade)));
        }
    }

}
