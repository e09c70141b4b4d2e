/*
 * Draws the end-of-run summary from a JSON state object given at construction. On each draw it
 * picks a title from the outcome, shows the wave reached, the run time and the group size, then
 * lists what was kept, set against the sack totals unless the run was extracted. It also lists up
 * to four kept rewards, counts the rewards left behind, and adds a blueprint notice when one
 * dropped. Every value is read through the XmasUi getters, and the only input is the single button
 * whose action is method_25419.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class XmasResultScreen extends XmasBaseScreen {
    /**
     * Set once by the constructor and read again on every draw; nothing here changes it.
     */
    private final JsonObject state;

    public XmasResultScreen(JsonObject state) {
        super("Run result");
        this.state = state;
    }

    /**
     * Clamps negative input to zero and truncates to whole seconds, and hours appear only from
     * 3600 s. For example, 3,725,000 ms gives 3725 s and "1:02:05", while 65,000 ms gives "1:05";
     * the leading field is never zero-padded.
     */
    private static String clockMs(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void draw(class_332 context) {
        String outcome = XmasUi.str(state, "outcome");
        boolean extracted = "extracted".equals(outcome);
        boolean defeat = "defeat".equals(outcome);
        JsonObject kept = XmasUi.obj(state, "kept");
        JsonObject sack = XmasUi.obj(state, "sack");
        long percent = XmasUi.num(state, "percent");

        float w = 260, h = 202;
        float x = 110, y = 34;
        XmasUi.board(context, x, y, w, h);
        XmasUi.ribbon(context, x, y + 10, w, 24);
        // Checked in this order: extracted, then defeat, then idle. Any other outcome, including
        // an absent one, falls through to "You left the workshop".
        String title = extracted ? "Extracted!"
                : defeat ? "Snorlax Santa has fallen"
                : "idle".equals(outcome) ? "You were idle too long"
                : "You left the workshop";
        XmasUi.centered(context, title, 240f, y + 17.5f, 1.2f, -722955);

        if (extracted) {
            XmasUi.glow(context, 240f, y + 62, 46, XmasUi.alpha(-11746454, 50), XmasUi.alpha(-11746454, 0));
        }
        XmasUi.centered(context, "Wave " + XmasUi.num(state, "wave"), 240f, y + 48, 2.2f, extracted ? -11746454 : -722955);
        // The group suffix is added only when size is above 1, so solo runs show just the time.
        XmasUi.centered(context, "completed in " + clockMs(XmasUi.num(state, "timeMs"))
                        + (XmasUi.num(state, "size") > 1 ? " \u00b7 group of " + XmasUi.num(state, "size") : ""),
                240f, y + 71, 0.75f, -6309715);

        float cy = y + 86;
        // The kept percentage is shown only for non-extracted runs; when extracted, percent is
        // read but not displayed.
        XmasUi.text(context, extracted ? "You take everything"
                        : "You keep " + percent + "% of the sack",
                x + 16, cy, 0.85f, extracted ? -11746454 : -868018);
        XmasUi.rect(context, x + 16, cy + 11, w - 32, 0.8f, XmasUi.alpha(-13739445, 220));
        cy += 17;

        XmasUi.icon(context, "snowflake", x + 23, cy + 4.5f, 12);
        XmasUi.text(context, XmasUi.number(XmasUi.num(kept, "snowflakes")) + " snowflakes", x + 34, cy, 0.9f, -722955);
        // Sack totals are shown only when something could have been lost, that is, when the run
        // was not extracted.
        if (!extracted) {
            XmasUi.right(context, "of " + XmasUi.number(XmasUi.num(sack, "snowflakes")), x + w - 16, cy + 1, 0.72f, -9467265);
        }
        cy += 14;
        XmasUi.icon(context, "fragment", x + 23, cy + 4.5f, 12);
        XmasUi.text(context, XmasUi.num(kept, "fragments") + (XmasUi.num(kept, "fragments") == 1 ? " blueprint fragment" : " blueprint fragments"), x + 34, cy, 0.9f, -722955);
        if (!extracted) {
            XmasUi.right(context, "of " + XmasUi.num(sack, "fragments"), x + w - 16, cy + 1, 0.72f, -9467265);
        }
        cy += 15;

        JsonArray rewards = XmasUi.arr(kept, "rewards");
        // At most four rewards are listed, each trimmed to the board width less margins at the
        // same 0.78 scale it is drawn with; cy advances 10.5 per line.
        for (int i = 0; i < Math.min(4, rewards.size()); i++) {
            XmasUi.circle(context, x + 23, cy + 4, 1.6f, -868018);
            XmasUi.text(context, XmasUi.fit(rewards.get(i).getAsString(), w - 54, 0.78f), x + 34, cy, 0.78f, -722955);
            cy += 10.5f;
        }
        if (rewards.size() > 4) {
            XmasUi.text(context, "+ " + (rewards.size() - 4) + " more", x + 34, cy, 0.72f, -6309715);
        }
        // The number left behind is the sack's reward count minus the kept count, computed in
        // long. For example, a sack of 6 with 4 kept gives 2. Zero or negative results draw
        // nothing.
        long lost = (long) XmasUi.arr(sack, "rewards").size() - rewards.size();
        if (lost > 0) {
            XmasUi.text(context, lost + " reward" + (lost > 1 ? "s" : "") + " stayed in the workshop",
                    x + 34, cy + (rewards.size() > 4 ? 10 : 0), 0.72f, -9467265);
        }

        // Positioned from the board's bottom edge rather than from cy, so its place does not
        // depend on how many rewards were listed.
        if (XmasUi.num(state, "blueprints") > 0) {
            XmasUi.icon(context, "blueprint", x + 23, y + h - 44, 12);
            XmasUi.text(context, "A blueprint dropped this run. It is already yours.", x + 34, y + h - 48, 0.75f, -868018);
        }

        // 240 - 60 with width 120 centres the button on the same x = 240 axis used by the centred
        // text above.
        button(context, 240f - 60, y + h - 30, 120, 20, "Back to spawn", 0, true, this::method_25419);
    }
}
