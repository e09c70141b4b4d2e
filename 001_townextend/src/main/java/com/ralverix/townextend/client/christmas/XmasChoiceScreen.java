/*
 * Shows the vote after a cleared wave: the sack at stake on the left, extract and continue cards
 * on the right, and Snorlax Santa's health and a timer below. Everything on screen is read from a
 * JSON state that the constructor and refresh store. Draw re-reads that state on every frame. A
 * vote is sent with XmasClient.send and kept in sent, so it shows at once until the next state
 * replaces it. refresh also decides which duration the timer bar is measured against, so the bar
 * keeps shrinking across updates and restarts only when voting closes.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** After a wave the party chooses: extract with the sack or continue.
 *  Votes go to the server; the result and the timeout come back in the state. */
@Environment(EnvType.CLIENT)
public class XmasChoiceScreen extends XmasBaseScreen {
    private JsonObject s;
    /**
     * Duration the timer bar is measured against, at least 1; set on the first state and again
     * when a result first appears.
     */
    private long total;
    /**
     * Value of time() at which the current countdown reaches zero.
     */
    private float deadline;
    /**
     * Vote sent since the last state arrived, or empty; it overrides the state's "mine" so the
     * choice shows immediately and blocks a second vote until the next refresh.
     */
    private String sent = "";

    public XmasChoiceScreen(JsonObject state) {
        super("Extract or continue");
        refresh(state);
    }

    public void refresh(JsonObject state) {
        boolean wasClosed = s != null && !XmasUi.str(s, "result").isEmpty();
        s = state;
        long secs = XmasUi.num(state, "seconds");
        // Keeps the original duration across updates so the bar keeps shrinking, and resets it
        // only on the first state or when a result newly appears; e.g. seconds 30, then 20, gives
        // total 30 and a bar at 20/30, then a result with seconds 5 sets total to 5.
        if (total <= 0 || (!XmasUi.str(state, "result").isEmpty() && !wasClosed))
            total = Math.max(1, secs);
        // The deadline always restarts from the latest state's seconds, so the displayed time
        // follows the server even when total is kept.
        deadline = time() + secs;
        // Clearing the pending vote hands the displayed choice back to the server's "mine" and
        // lets the player vote again.
        sent = "";
    }

    @Override
    public boolean method_25422() { return false; }

    private String mine() { return sent.isEmpty() ? XmasUi.str(s, "mine") : sent; }

    private boolean closed() { return !XmasUi.str(s, "result").isEmpty(); }

    private void vote(boolean extract) {
        String v = extract ? "extract" : "continue";
        // Ignored once a result exists or when the choice is already the current one, so repeated
        // clicks send nothing.
        if (closed() || v.equals(mine())) return;
        sent = v;
        XmasClient.send(XmasPackets.C_CHOICE, v);
    }

    /** Avatars of the players who voted for {@code which}, right-aligned;
     *  hovering one shows their name. */
    private void heads(class_332 g, JsonArray votes, String which,
                       float right, float y, int frame) {
        List<JsonObject> who = new ArrayList<>();
        for (JsonElement e : votes)
            if (which.equals(XmasUi.str(e.getAsJsonObject(), "vote")))
                who.add(e.getAsJsonObject());
        float size = 14, gap = 3;
        // Right-aligns the row so the last avatar ends at right; e.g. three heads of 14 with gap 3
        // start at right - 48 and sit at -48, -31 and -14.
        float x = right - who.size() * (size + gap) + gap;
        for (JsonObject v : who) {
            XmasUi.roundRect(g, x - 1.2f, y - 1.2f, size + 2.4f, size + 2.4f, 2.5f, frame);
            face(g, v, x, y, size);
            if (over(x, y, size, size))
                tip(List.of(XmasUi.str(v, "name"), "extract".equals(which)
                        ? "Extracts with their sack" : "Stays and continues"));
            x += size + gap;
        }
    }

    private static void face(class_332 g, JsonObject v, float x, float y, float size) {
        UUID id;
        // A missing or malformed id becomes null, and the head is drawn from the name alone.
        try { id = UUID.fromString(XmasUi.str(v, "id")); } catch (Exception e) { id = null; }
        XmasHeads.head(g, id, XmasUi.str(v, "name"), x, y, size);
    }

    @Override
    protected void draw(class_332 g) {
        JsonObject sack = XmasUi.obj(s, "sack"), next = XmasUi.obj(s, "next");
        JsonObject santa = XmasUi.obj(s, "santa");
        JsonArray votes = XmasUi.arr(s, "votes");
        // A single vote entry counts as solo play, which changes the wording, hides the result
        // banner and hides the waiting row.
        boolean team = votes.size() > 1;
        boolean closed = closed();
        String mine = mine(), result = XmasUi.str(s, "result");

        int ext = 0, cont = 0; List<JsonObject> waiting = new ArrayList<>();
        for (JsonElement e : votes) {
            String v = XmasUi.str(e.getAsJsonObject(), "vote");
            // Any vote other than "extract" or "continue", including a missing one, counts as not
            // yet chosen.
            if ("extract".equals(v)) ext++; else if ("continue".equals(v)) cont++;
            else waiting.add(e.getAsJsonObject());
        }
        long keep = XmasUi.num(s, "keepOnDefeat");

        XmasUi.centered(g, "Wave " + XmasUi.num(s, "wave") + " cleared",
                W / 2, 18, 1.5f, 0xFFF4F7F5);
        XmasUi.centered(g, team
                ? "Everyone chooses: Continue stays in the defense, Extract leaves with their sack."
                : "Leave with everything, or stay and risk the sack?",
                W / 2, 35, 0.8f, 0xFF9FB8AD);

        // left: the sack at stake
        float x = 38, y = 54, w = 168, h = 150;
        XmasUi.board(g, x, y, w, h);
        XmasUi.icon(g, "sack", x + 20, y + 20, 24);
        XmasUi.text(g, "Your sack", x + 38, y + 10, 1.0f, 0xFFF4F7F5);
        XmasUi.text(g, "Safe only when you extract", x + 38, y + 22, 0.65f, 0xFF9FB8AD);
        float ry = y + 40;
        XmasUi.icon(g, "snowflake", x + 16, ry + 5, 12);
        XmasUi.text(g, XmasUi.number(XmasUi.num(sack, "snowflakes")) + " snowflakes",
                x + 28, ry + 1, 0.9f, 0xFFF4F7F5); ry += 16;
        XmasUi.icon(g, "fragment", x + 16, ry + 5, 12);
        XmasUi.text(g, XmasUi.num(sack, "fragments") + (XmasUi.num(sack, "fragments") == 1
                ? " blueprint fragment" : " blueprint fragments"), x + 28, ry + 1, 0.9f,
                0xFFF4F7F5); ry += 18;
        JsonArray rewards = XmasUi.arr(sack, "rewards");
        JsonArray won = XmasUi.arr(s, "reward");
        // At most four rewards are listed; the rest collapse into a "+ N more rewards" line.
        for (int i = 0; i < Math.min(4, rewards.size()); i++) {
            XmasUi.circle(g, x + 16, ry + 4, 1.6f, 0xFFF2C14E);
            XmasUi.text(g, XmasUi.fit(rewards.get(i).getAsString(), w - 36, 0.75f),
                    x + 24, ry + 0.5f, 0.75f, 0xFFF4F7F5); ry += 11;
        }
        if (rewards.size() > 4) XmasUi.text(g, "+ " + (rewards.size() - 4) + " more rewards",
                x + 24, ry + 0.5f, 0.7f, 0xFF9FB8AD);
        if (won.size() > 0) {
            XmasUi.roundRect(g, x + 8, y + h - 30, w - 16, 22, 4, 0xFF3A3413);
            XmasUi.text(g, "This rotation gave you", x + 14, y + h - 27, 0.62f, 0xFFF2C14E);
            // Shows the first reward of this rotation plus a count of the others, e.g. three
            // entries read "<first> +2".
            XmasUi.text(g, XmasUi.fit(won.get(0).getAsString()
                    + (won.size() > 1 ? " +" + (won.size() - 1) : ""), w - 28, 0.75f),
                    x + 14, y + h - 19, 0.75f, 0xFFF4F7F5);
        }

        // right: the two choices
        float ox2 = 218, ow = 224;
        boolean mineA = "extract".equals(mine), mineB = "continue".equals(mine);
        boolean winA = closed && mineA, winB = closed && mineB;
        // Voting is allowed once per state: after a click, sent stays filled until refresh clears
        // it.
        boolean canVote = !closed && sent.isEmpty();
        // Hover only highlights the cards while a vote is possible; the player's own choice keeps
        // its card highlighted.
        boolean hoverA = over(ox2, 54, ow, 62) && canVote;
        boolean hoverB = over(ox2, 124, ow, 80) && canVote;
        XmasUi.roundRect(g, ox2 - 1.2f, 52.8f, ow + 2.4f, 64.4f, 8,
                hoverA || mineA || winA ? 0xFF4CC36A : 0xFF2E5A4B);
        XmasUi.roundRect(g, ox2, 54, ow, 62, 7,
                hoverA || mineA || winA ? 0xFF1F4A33 : 0xFF16302A);
        XmasUi.text(g, "Extract", ox2 + 12, 62, 1.2f, 0xFF4CC36A);
        heads(g, votes, "extract", ox2 + ow - 10, 59, 0xFF4CC36A);
        XmasUi.text(g, "Leave now with 100% of your sack.", ox2 + 12, 77, 0.75f, 0xFFF4F7F5);
        String labelA = mineA ? "Your choice: Extract" : "Extract with everything";
        // The button registers no click region when disabled, which includes the player's current
        // choice.
        button(g, ox2 + 12, 91, ow - 24, 18, labelA, 2, canVote && !mineA, () -> vote(true));

        XmasUi.roundRect(g, ox2 - 1.2f, 122.8f, ow + 2.4f, 82.4f, 8,
                hoverB || mineB || winB ? 0xFFD9404B : 0xFF2E5A4B);
        XmasUi.roundRect(g, ox2, 124, ow, 80, 7,
                hoverB || mineB || winB ? 0xFF3A1A1E : 0xFF16302A);
        XmasUi.text(g, "Continue", ox2 + 12, 132, 1.2f, 0xFFD9404B);
        heads(g, votes, "continue", ox2 + ow - 10, 129, 0xFFD9404B);
        XmasUi.text(g, "Waves " + XmasUi.num(next, "from") + "-" + XmasUi.num(next, "to")
                        + " \u00b7 enemies Lv " + XmasUi.num(next, "levelMin") + "-"
                        + XmasUi.num(next, "levelMax"), ox2 + 12, 147, 0.75f, 0xFFF4F7F5);
        String boss = XmasUi.str(next, "boss"); long mods = XmasUi.num(next, "mods");
        // Joins the boss and the modifier count with a dot only when both exist; e.g. a boss with
        // 2 modifiers reads "Boss: <name> · 2 modifiers", and neither gives the fallback text.
        String danger = (boss.isEmpty() ? "" : "Boss: " + boss)
                + (mods > 0 ? (boss.isEmpty() ? "" : " \u00b7 ") + mods + " modifier"
                + (mods > 1 ? "s" : "") : "");
        XmasUi.text(g, XmasUi.fit(danger.isEmpty() ? "No boss in this rotation."
                : danger, ow - 24, 0.72f), ox2 + 12, 157, 0.72f,
                boss.isEmpty() ? 0xFF9FB8AD : 0xFFF2C14E);
        XmasUi.text(g, "If Snorlax Santa falls you keep only " + keep + "%.",
                ox2 + 12, 167, 0.72f, 0xFF9FB8AD);
        String labelB = mineB ? "Your choice: Continue" : "Continue and choose a card";
        button(g, ox2 + 12, 179, ow - 24, 18, labelB, 1, canVote && !mineB, () -> vote(false));

        // result banner once voting has closed
        if (closed && team) {
            float by = 100, bh = 40;
            XmasUi.roundRect(g, ox2 + 8 - 1.2f, by - 1.2f, ow - 16 + 2.4f, bh + 2.4f, 7,
                    winB ? 0xFFD9404B : 0xFF4CC36A);
            XmasUi.roundRect(g, ox2 + 8, by, ow - 16, bh, 6, 0xF2101E19);
            XmasUi.centered(g, winB ? "You stay!" : "You extract with your sack!",
                    ox2 + ow / 2, by + 8, 1.2f, winB ? 0xFFD9404B : 0xFF4CC36A);
            XmasUi.centered(g, "Staying " + cont + " \u00b7 Leaving " + ext,
                    ox2 + ow / 2, by + 25, 0.75f, 0xFFF4F7F5);
        }

        // Snorlax Santa's health
        float pct = XmasUi.num(santa, "max") <= 0 ? 0
                : (float) XmasUi.num(santa, "hp") / XmasUi.num(santa, "max");
        XmasUi.text(g, "Snorlax Santa", 38, 214, 0.75f, 0xFF9FB8AD);
        XmasUi.right(g, XmasUi.number(XmasUi.num(santa, "hp")) + " / "
                + XmasUi.number(XmasUi.num(santa, "max")), 442, 214, 0.75f, 0xFFF4F7F5);
        // pct falls back to 0 when max is zero or missing, so a missing health block draws an
        // empty bar instead of dividing by zero.
        XmasUi.candyBar(g, 38, 224, 404, 7, pct, time());

        // countdown
        String onTimeout = XmasUi.str(s, "onTimeout");
        boolean onCont = "continue".equals(onTimeout);
        String label;
        // Once closed, the label follows this player's own choice; before that, team play also
        // shows how many entries have a vote.
        if (closed)
            label = winB ? "Your card in %ss" : "Leaving in %ss";
        else if (team)
            label = "%ss \u00b7 " + (votes.size() - waiting.size()) + "/" + votes.size()
                    + " chose \u00b7 no answer means you " + (onCont ? "continue" : "extract");
        else
            label = onCont ? "%ss \u00b7 no answer means you continue"
                    : "%ss \u00b7 no answer means you extract";
        float left = Math.max(0, deadline - time());
        // Uses the deadline rather than countdown() because the deadline restarts on every
        // refresh; min(1) caps the bar when a later state reports more seconds than total, e.g. 40
        // against 30.
        XmasUi.bar(g, W / 2 - 90, 240, 180, 3, total <= 0 ? 0
                : Math.min(1, left / total), left < 6 ? 0xFFD9404B : 0xFFF2C14E);
        XmasUi.centered(g, label.replace("%s", String.valueOf((int) Math.ceil(left))),
                W / 2, 246, 0.75f, 0xFF9FB8AD);

        // players who haven't voted yet
        if (team && !closed && !waiting.isEmpty()) {
            // Starts 140 units from the right edge; each face steps 12 units after the label.
            float wx = W - 140;
            XmasUi.text(g, "Waiting for", wx, 240, 0.6f, 0xFF6F8A7F);
            wx += XmasUi.width("Waiting for", 0.6f) + 4;
            for (JsonObject v : waiting) {
                face(g, v, wx, 237, 10);
                // A translucent black square over each face dims players who have not chosen yet.
                XmasUi.rect(g, wx, 237, 10, 10, 0x66000000);
                if (over(wx, 237, 10, 10)) tip(List.of(XmasUi.str(v, "name"), "Hasn't chosen yet"));
                wx += 12;
            }
        }
    }
}
