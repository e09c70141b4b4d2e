/*
 * Shows a queue of reward entries one at a time as a reveal panel. show replaces the queue and
 * starts the clock, and render draws the head entry. After a delay, render also places a CLAIM
 * button. click removes the head entry when that button is hit, then restarts the clock for the
 * next entry. The button rectangle is stored by render and read by click, so a click is tested
 * against the last rectangle that was drawn.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public final class SpinsDelivery {

    private static final float FX_SIZE = 190f;
    /**
     * Elapsed-time threshold before the CLAIM button is drawn and before clicks are accepted. It
     * is measured from the last show or claim.
     */
    private static final long CLAIM_AT = 900;

    private final List<SpinDataPacket.Entry> queue = new ArrayList<>();
    private long start;
    /**
     * These fields are written only by render once the threshold has passed. Until then they keep
     * their earlier values, which are zero before the first claim, giving an empty hit area.
     */
    private float claimX, claimY, claimW, claimH;

    public boolean active() {
        return !queue.isEmpty();
    }

    public void clear() {
        queue.clear();
    }

    public void show(List<SpinDataPacket.Entry> entries) {
        // A null or empty list leaves the current queue and timer untouched, so a delivery in
        // progress is not cleared.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        queue.clear();
        queue.addAll(entries);
        start = class_156.method_658();
        SpinsTheme.sound(class_3417.field_15195, 1.0f);
    }

    private SpinDataPacket.Entry current() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    public void render(class_332 g, float cx, float cy, double mouseX, double mouseY) {
        SpinDataPacket.Entry entry = current();
        if (entry == null) {
            return;
        }
        // Elapsed time since the entry became current. It drives the effect animation and the
        // claim delay.
        long t = class_156.method_658() - start;
        boolean limited = entry.limit() > 0;
        int rarity = entry.rarity();
        int tone = SpinsTheme.pulseColor(rarity, limited);
        // A pulse colour of 0 means none is given, so the plain rarity colour is used instead.
        if (tone == 0) {
            tone = SpinsTheme.rarityColor(rarity);
        }
        String kicker = limited ? "LIMITED EDITION DELIVERY" : SpinsTheme.rarityName(rarity) + " REWARD";
        SpinsTheme.center(g, kicker, cx, cy - 120f, 0.7f, SpinsTheme.mix(tone, 0xFFB8862F, 0.35f));

        // A custom name is used only when it is non-null and not blank. Otherwise the item stack's
        // own name is shown.
        class_2561 name = entry.name() != null && !entry.name().getString().isEmpty()
                ? entry.name() : entry.stack().method_7964();
        SpinsTheme.title(g, SpinsTheme.fit(SpinsTheme.legacy(name).toUpperCase(Locale.ROOT), 400f, 1.5f),
                cx, cy - 106f, 1.5f, limited ? 0xFFF5D67B : tone);

        float fxCy = cy + 4f;
        SpinsFx.deliveryBack(g, cx, fxCy, FX_SIZE, t, tone);
        // The item is drawn between the back and front effect layers. It is scaled by 4 around the
        // effect centre, and the -8,-8 offset centres the 16-pixel item on that point. The pose
        // push/pop keeps the scale from leaking into later drawing.
        if (entry.stack() != null && !entry.stack().method_7960()) {
            class_4587 pose = g.method_51448();
            pose.method_22903();
            pose.method_46416(cx, fxCy, 0f);
            pose.method_22905(4f, 4f, 1f);
            g.method_51427(entry.stack(), -8, -8);
            pose.method_22909();
        }
        SpinsFx.deliveryFront(g, cx, fxCy, FX_SIZE, t, tone);

        if (limited) {
            // Example: limit 10 with remaining 3 reads "ONLY 3/10 LEFT IN THE WORLD". A remaining
            // value of 0 or less switches to the last-one text.
            String left = entry.remaining() <= 0
                    ? "THE LAST ONE IS YOURS"
                    : "ONLY " + entry.remaining() + "/" + entry.limit() + " LEFT IN THE WORLD";
            float w = SpinsTheme.width(left, 0.8f) + 20f;
            SpinsTex.chip(g, cx - w / 2f, cy + 98f, w, 16f, 0xFFFF6A6A);
            SpinsTheme.center(g, left, cx, cy + 102f, 0.8f, 0xFFFFD2D2);
        } else {
            String label = SpinsTheme.rarityName(rarity);
            float w = SpinsTheme.width(label, 0.8f) + 26f;
            SpinsTex.chip(g, cx - w / 2f, cy + 98f, w, 16f, tone);
            SpinsTheme.center(g, label, cx, cy + 102f, 0.8f, SpinsTheme.mix(tone, 0xFFFFFFFF, 0.45f));
        }

        if (t >= CLAIM_AT) {
            claimW = 90f;
            claimH = 26f;
            claimX = cx - claimW / 2f;
            claimY = cy + 120f;
            boolean hover = SpinsTheme.inRect(mouseX, mouseY, claimX, claimY, claimW, claimH);
            SpinsScreen.button(g, true, hover, true, claimX, claimY, claimW, claimH, "CLAIM");
        }
        // Counts the entries waiting behind the current one. A queue of 3 shows "+2 MORE" under
        // the button.
        if (queue.size() > 1 && t >= CLAIM_AT) {
            SpinsTheme.center(g, "+" + (queue.size() - 1) + " MORE", cx, claimY + claimH + 4f, 0.7f, 0xFF8A7350);
        }
    }

    public boolean click(double mouseX, double mouseY) {
        if (queue.isEmpty()) {
            return false;
        }
        // The same delay as render is enforced here, so a click cannot claim an entry before its
        // button has appeared.
        if ((class_156.method_658() - start) < CLAIM_AT) {
            return false;
        }
        if (!SpinsTheme.inRect(mouseX, mouseY, claimX, claimY, claimW, claimH)) {
            return false;
        }
        queue.remove(0);
        // Restarting the clock makes the next entry replay its reveal and wait the full delay
        // again.
        start = class_156.method_658();
        SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0f);
        return true;
    }
}
