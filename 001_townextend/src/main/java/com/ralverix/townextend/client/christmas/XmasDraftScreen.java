/*
 * Shows the server's draft state as a row of cards and answers through XmasClient.send on the
 * C_DRAFT opcode with a pick, a reroll or a skip. draw runs every frame, lays the cards out
 * centred on x 240 and registers a click zone for each one. A move card, when the state lists
 * known moves, only marks itself as chosen; a second row of buttons then asks which move slot it
 * replaces, and that button sends the pick. The sent flag stops a second pick or skip from leaving
 * this screen.
 */
package com.ralverix.townextend.client.christmas;

import com.ralverix.townextend.packets.christmas.XmasPackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Card pick screen: the starting Pokémon, or one card per rotation.
 *
 * It can't be closed with escape; a skip button is offered when the server
 * allows it. A move card asks which known move it replaces before the pick
 * is sent.
 */
@Environment(EnvType.CLIENT)
public class XmasDraftScreen extends XmasBaseScreen {

    /** The state the screen opened with. */
    private final com.google.gson.JsonObject s;

    /**
     * Read once from the opening state; the same value goes to countdown on every frame.
     */
    private final long seconds;
    /** The card waiting on the question of which move it pushes out. */
    private int chosen = -1;
    /** So one click cannot send the same decision twice before the next screen arrives. */
    private boolean sent;

    public XmasDraftScreen(com.google.gson.JsonObject state) {
        super("Choose a card");
        this.s = state;
        this.seconds = XmasUi.num(state, "seconds");
    }

    @Override
    public boolean method_25422() {
        // Returning false keeps escape from closing the screen, so it ends with a pick, a skip or
        // a screen change coming from the server.
        return false;
    }

    /** Sends the pick, with the move slot to replace if any, and closes the screen. */
    private void pick(int index, int slot) {
        // sent is never cleared, so only the first call on this screen sends anything.
        if (sent) return;
        sent = true;
        // Card 2 replacing slot 0 sends "pick:2:0"; a slot of -1 drops the suffix and sends
        // "pick:2".
        XmasClient.send(XmasPackets.C_DRAFT, "pick:" + index + (slot >= 0 ? ":" + slot : ""));
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    /**Which drawing a card gets, by what it does.*/
    private static String art(String kind, com.google.gson.JsonObject card) {
        return switch (kind) {
            case "damage" -> "power";
            case "energy" -> "energy";
            case "cooldown" -> "haste";
            case "move" -> "move";
            // Other kinds use the card's own id as the icon name.
            default -> XmasUi.str(card, "id");
        };
    }

    @Override
    protected void draw(net.minecraft.class_332 g) {
        boolean start = "start".equals(XmasUi.str(s, "kind"));
        com.google.gson.JsonArray cards = XmasUi.arr(s, "cards");
        com.google.gson.JsonArray moves = XmasUi.arr(s, "moves");

        XmasUi.centered(g, start ? "Pick your Pokémon" : "Choose a card", 240f, 18f, 1.5f, 0xFFF4F7F5);
        XmasUi.centered(g, start
                        ? "You control it in real time. It starts at level " + XmasUi.num(s, "level")
                        + " and grows with every wave."
                        : "One card per rotation, or go on without one.",
                240f, 35f, 0.8f, 0xFF9FB8AD);

        int n = cards.size();
        float w = 136f, h = 148f, gap = 10f;
        // Three cards take 3*136 + 2*10 = 428 wide, so x0 = 240 - 214 = 26 and the cards start at
        // 26, 172 and 318.
        float x0 = 240f - (n * w + (n - 1) * gap) / 2f, y0 = 46f;
        for (int i = 0; i < n; i++) {
            com.google.gson.JsonObject o = cards.get(i).getAsJsonObject();
            String kind = XmasUi.str(o, "kind");
            float x = x0 + i * (w + gap);
            boolean hover = over(x, y0, w, h);
            boolean on = chosen == i;
            int accent = switch (kind) {
                case "pokemon" -> 0xFFF2C14E;
                case "item" -> 0xFF4CC36A;
                case "move" -> 0xFF4FA3E8;
                default -> 0xFFD9404B;
            };

            // Shadow, rim, body and a tinted wash at the top.
            XmasUi.roundRect(g, x + 1.5f, y0 + 3f, w, h, 7f, 0x60000000);
            // The rim turns gold for the chosen card or the one under the mouse.
            XmasUi.roundRect(g, x - 1.2f, y0 - 1.2f, w + 2.4f, h + 2.4f, 7.5f, on || hover ? 0xFFF2C14E : 0xFF2E5A4B);
            XmasUi.roundRect(g, x, y0, w, h, 6.5f, on ? 0xFF27523F : 0xFF16302A);
            XmasUi.rectGrad(g, x + 2f, y0 + 2f, w - 4f, 62f, XmasUi.alpha(accent, 46), 0x00000000);
            XmasUi.glow(g, x + w / 2f, y0 + 40f, 34f, XmasUi.alpha(accent, 60), XmasUi.alpha(accent, 0));

            if ("pokemon".equals(kind)) {
                XmasUi.pokemon(g, XmasUi.str(o, "icon"), x + w / 2f, y0 + 66f, 56f);
            } else {
                XmasUi.icon(g, art(kind, o), x + w / 2f, y0 + 38f, 40f);
            }

            String tag = XmasUi.str(o, "tag");
            float tw = XmasUi.width(tag, 0.7f) + 10f;
            XmasUi.roundRect(g, x + w / 2f - tw / 2f, y0 + 72f, tw, 11f, 5.5f, accent);
            XmasUi.centered(g, tag, x + w / 2f, y0 + 74.4f, 0.7f, 0xFF2A1A0C);
            XmasUi.centered(g, XmasUi.fit(XmasUi.str(o, "name"), w - 14f, 1.1f), x + w / 2f, y0 + 89f, 1.1f, 0xFFF4F7F5);
            XmasUi.rect(g, x + 14f, y0 + 103f, w - 28f, 0.8f, XmasUi.alpha(0xFF2E5A4B, 220));

            // Description lines, cut off at the card's bottom edge.
            float ly = y0 + 109f;
            com.google.gson.JsonArray lines = XmasUi.arr(o, "lines");
            for (int l = 0; l < lines.size(); l++) {
                for (String line : XmasUi.wrap(lines.get(l).getAsString(), w - 16f, 0.72f)) {
                    // ly grows only when a line is drawn, so once past the limit every later line
                    // is skipped too. Lines start at y0+109 and step 9 against a limit of y0+138,
                    // so at most four lines fit (109, 118, 127, 136).
                    if (ly > y0 + h - 10f) break;
                    // The first description entry gets the brighter colour.
                    XmasUi.centered(g, line, x + w / 2f, ly, 0.72f, l == 0 ? 0xFF9FE0F2 : 0xFF9FB8AD);
                    ly += 9f;
                }
            }

            final int index = i;
            zone(x, y0, w, h, () -> {
                // A move asks what it throws out; everything else needs no asking.
                if ("move".equals(kind) && moves.size() > 0) {
                    chosen = index;
                } else {
                    pick(index, -1);
                }
            });
        }

        float by = y0 + h + 7f;
        // The upper bound keeps cards.get from failing if chosen points past the cards in the
        // current state.
        if (chosen >= 0 && chosen < n) {
            XmasUi.centered(g, "Which move makes room for "
                    + XmasUi.str(cards.get(chosen).getAsJsonObject(), "name") + "?", 240f, by, 0.85f, 0xFFF2C14E);
            // Four moves take 4*104 + 3*6 = 434 wide, so the first button starts at 240 - 217 =
            // 23.
            float bw = 104f, tx = 240f - (moves.size() * bw + (moves.size() - 1) * 6f) / 2f;
            for (int i = 0; i < moves.size(); i++) {
                int slot = i;
                // The label counts from 1, but the slot sent counts from 0, so the button labelled
                // "1" sends slot 0.
                button(g, tx + i * (bw + 6f), by + 10f, bw, 16f,
                        (i + 1) + " · " + XmasUi.fit(moves.get(i).getAsString(), bw - 34f, 0.8f), 1, true, () -> pick(chosen, slot));
            }
        } else if (!start) {
            com.google.gson.JsonObject c = XmasUi.obj(s, "champ");
            XmasUi.centered(g, XmasUi.str(c, "name") + " · Lv " + XmasUi.num(c, "level")
                            + " · +" + XmasUi.num(c, "damage") + "% damage"
                            + " · -" + XmasUi.num(c, "energy") + "% damage taken"
                            + " · -" + XmasUi.num(c, "cooldown") + "% cooldown",
                    240f, by + 2f, 0.75f, 0xFF9FB8AD);
        }

        boolean canReroll = XmasUi.bool(s, "canReroll");
        // A reroll does not set sent and leaves the screen open; a new S_DRAFT from the server
        // replaces it through XmasClient. The button is disabled once a pick or skip has been
        // sent.
        button(g, 30f, 238f, 96f, 18f, canReroll ? "Reroll · 1 left" : "Reroll used", 3, canReroll && !sent,
                () -> XmasClient.send(XmasPackets.C_DRAFT, "reroll"));
        if (XmasUi.bool(s, "canSkip")) {
            // Works like pick: it sets sent first, then sends "skip" and closes the screen.
            button(g, 354f, 238f, 96f, 18f, "No card", 3, !sent, () -> {
                sent = true;
                XmasClient.send(XmasPackets.C_DRAFT, "skip");
                if (this.field_22787 != null) this.field_22787.method_1507(null);
            });
        }
        countdown(g, 160f, 242f, 160f, seconds, start
                ? "%ss · no pick takes the first one"
                : "%ss · no pick goes on without a card");
    }
}
