/*
 * Shows a paged list of every entry in a spin data snapshot: open stores the snapshot and resets
 * to page 0, render lays out the current page in a grid and records where the BACK button and page
 * arrows were drawn, and click hit-tests against those recorded positions. So click only matches
 * what the most recent render put on screen. The page stays active while a snapshot is held, and
 * hovered rows append their lines to the caller's tooltip list.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * The "all rewards" page — every prize in the pool with its item name (stylized), lore
 * and drop chance.
 */
@Environment(EnvType.CLIENT)
public final class SpinsRewardsList {
    /**
     * Eight entries in two columns make four grid rows; render places the page arrows below
     * exactly four rows, so that constant must change with these two.
     */
    private static final int PER_PAGE = 8;
    private static final int COLS = 2;
    private static final float ROW_H = 44F;
    private static final float GAP_X = 8F;
    private static final float GAP_Y = 7F;
    private static final float NAV = 16F;
    private static final float BACK_W = 56F;
    private static final float BACK_H = 18F;

    private SpinDataPacket data;
    private int page;

    /**
     * Written by render and read by click; prevX and nextX are NaN when there is a single page, so
     * click skips the arrows.
     */
    private float prevX, nextX, navY, closeX, closeY;

    public boolean active() {
        return data != null;
    }

    public void open(SpinDataPacket data) {
        this.data = data;
        this.page = 0;
        SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.1F);
    }

    public void close() {
        data = null;
    }

    /** Replaces the open page's data with a fresh snapshot; the entry count may change, so clamp the page. */
    public void refresh(SpinDataPacket fresh) {
        // A closed page, a null snapshot or one that is not ok leaves the current state untouched.
        if (data == null || fresh == null || !fresh.ok()) {
            return;
        }
        data = fresh;
        // Example: on page 2 of 3 (17 entries), a fresh snapshot with 9 entries has 2 pages, so
        // page becomes min(2, 1) = 1.
        page = Math.min(page, Math.max(0, pages() - 1));
    }

    private List<SpinDataPacket.Entry> entries() {
        return data == null ? List.of() : data.rewards();
    }

    private int pages() {
        // Ceiling division, e.g. 17 entries give (17 + 7) / 8 = 3; an empty pool still counts as
        // one page, so page 0 stays valid and the modulo in click never divides by zero.
        return Math.max(1, (entries().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private float totalWeight() {
        float sum = 0F;
        for (var e : entries()) {
            // Negative chances count as zero weight, the same as in row.
            sum += Math.max(0F, e.chance());
        }
        return sum <= 0F ? 1F : sum; // avoid dividing by zero when there is no weight
    }

    public void render(class_332 g, float fx, float fy, float fw, float fh, double mouseX, double mouseY,
                       List<class_2561> tooltip) {
        if (data == null) {
            return;
        }
        List<SpinDataPacket.Entry> all = entries();
        float total = totalWeight();
        float left = fx + 16F;
        float right = fx + fw - 16F;

        SpinsTheme.title(g, "REWARDS", left + SpinsTheme.width("REWARDS", 1.5F) / 2F, fy + 10F, 1.5F, 0xFFF5D67B);
        SpinsTheme.text(g, all.size() + " IN THE POOL", left, fy + 28F, 0.7F, 0xFFB8862F);

        // back button
        closeX = right - BACK_W;
        closeY = fy + 10F;
        boolean backHover = SpinsTheme.inRect(mouseX, mouseY, closeX, closeY, BACK_W, BACK_H);
        SpinsScreen.button(g, true, backHover, true, closeX, closeY, BACK_W, BACK_H, "BACK", 0xFFFFFFFF);

        // reward rows, two per line
        float rowW = (right - left - GAP_X) / COLS;
        float y0 = fy + 42F;
        int from = page * PER_PAGE;
        // Stops at the end of the list, so the last page may be partly filled.
        for (int i = 0; i < PER_PAGE; i++) {
            int index = from + i;
            if (index >= all.size()) {
                break;
            }
            // Slot i sits in column i % 2 and grid row i / 2; slot 5 lands in column 1, row 2.
            float x = left + (i % COLS) * (rowW + GAP_X);
            float y = y0 + (i / COLS) * (ROW_H + GAP_Y);
            row(g, all.get(index), x, y, rowW, total, mouseX, mouseY, tooltip);
        }

        // paging — centered under the grid
        float cx = fx + fw / 2F;
        navY = y0 + 4 * (ROW_H + GAP_Y) + 2F;
        if (pages() > 1) {
            prevX = cx - 34F - NAV;
            nextX = cx + 34F;
            arrow(g, true, prevX, navY, mouseX, mouseY);
            arrow(g, false, nextX, navY, mouseX, mouseY);
            SpinsTheme.center(g, (page + 1) + "/" + pages(), cx, navY + 4F, 0.95F, 0xFFF5D67B);
        } else {
            prevX = nextX = Float.NaN;
            SpinsTheme.center(g, "1/1", cx, navY + 4F, 0.95F, 0xFFB8862F);
        }
    }

    private void row(class_332 g, SpinDataPacket.Entry entry, float x, float y, float w, float total,
                     double mouseX, double mouseY, List<class_2561> tooltip) {
        // Only entries with a positive limit can sell out; a limit of zero or less means the entry
        // has no stock limit.
        boolean soldOut = entry.limit() > 0 && entry.remaining() <= 0;
        int rc = soldOut ? 0xFF8A7350 : SpinsTheme.rarityColor(entry.rarity());
        boolean hover = SpinsTheme.inRect(mouseX, mouseY, x, y, w, ROW_H);

        // row panel tinted by rarity; pulsing rarities beat slowly
        int pulse = SpinsTheme.pulseColor(entry.rarity(), entry.limit() > 0 && !soldOut);
        // The beat ranges from 0.72 to 1; adding x to the phase puts the two columns out of step.
        float beat = pulse == 0 ? 1F : 0.72F + 0.28F * (0.5F + 0.5F * (float) Math.sin(class_156.method_658() / 260.0 + x));
        int line = hover ? SpinsTheme.mix(rc, 0xFFFFFFFF, 0.25F) : rc;
        SpinsTex.row(g, x, y, w, ROW_H, SpinsTheme.withAlpha(line, beat));

        // item
        float ix = x + 22F;
        float iy = y + ROW_H / 2F;
        SpinsTex.glow(g, ix, iy, pulse == 0 ? 16F : 16F + 6F * (beat - 0.72F), SpinsTheme.withAlpha(rc, (hover ? 0.45F : 0.25F) * beat));
        SpinsTheme.item(g, entry.stack(), ix, iy, 1.5F);

        // chance (right aligned)
        float pct = Math.max(0F, entry.chance()) / total * 100F;
        String chance = pct >= 10F ? String.format("%.0f%%", pct)
                : pct >= 1F ? String.format("%.1f%%", pct) : String.format("%.2f%%", pct);
        float pctW = SpinsTheme.width(chance, 0.95F);
        SpinsTheme.right(g, chance, x + w - 10F, y + (ROW_H - SpinsTheme.height(0.95F)) / 2F, 0.95F,
                soldOut ? 0xFF8A7350 : 0xFFF5D67B);

        // stylized name (fit), plus the limit state
        class_2561 nameC = entry.name() != null && !entry.name().getString().isEmpty() ? entry.name() : entry.stack().method_7964();
        String name = SpinsTheme.legacy(nameC);
        float nx = x + 42F;
        // The name gets whatever width is left after the row's left offset, the chance text and a
        // 16px right margin.
        float nameW = x + w - 16F - pctW - nx;
        boolean limited = entry.limit() > 0;
        // Limited rows move the name up so the stock badge fits below it at y + 24.
        float nameY = limited ? y + 9F : y + (ROW_H - SpinsTheme.height(0.95F)) / 2F;
        SpinsTheme.text(g, SpinsTheme.fit(name, nameW, 0.95F), nx, nameY, 0.95F, soldOut ? 0xFF8A7350 : rc);
        if (limited) {
            String stock = soldOut ? "SOLD OUT" : "LIMITED " + entry.remaining() + "/" + entry.limit();
            float cw = SpinsTheme.width(stock, 0.7F) + 10F;
            SpinsTex.box(g, nx - 2F, y + 24F, cw, 11F, soldOut ? 0xFF6E6E6E : 0xFFC84A4A, 0xB0221008);
            SpinsTheme.text(g, stock, nx + 3F, y + 26.5F, 0.7F, soldOut ? 0xFF8A7350 : 0xFFFFB0B0);
        }

        if (hover) {
            // Tooltip order: name, rarity with chance, the stock line for limited entries, then
            // the lore.
            tooltip.add(nameC);
            List<class_2561> lore = entry.lore() == null ? List.of() : entry.lore();
            tooltip.add(class_2561.method_43470("§7" + SpinsTheme.rarityName(entry.rarity()) + " §8· §7" + chance));
            if (limited) {
                tooltip.add(class_2561.method_43470(soldOut
                        ? "§cSOLD OUT §7(" + entry.limit() + " existieron)"
                        : "§cLIMITED §7" + entry.remaining() + " de " + entry.limit()));
            }
            tooltip.addAll(lore);
        }
    }

    private void arrow(class_332 g, boolean left, float x, float y, double mouseX, double mouseY) {
        boolean hover = SpinsTheme.inRect(mouseX, mouseY, x, y, NAV, NAV);
        int color = hover ? 0xFFF5D67B : 0xFFE3B341;
        if (left) {
            SpinsTex.triangleLeft(g, x + NAV / 2F, y + NAV / 2F, 9F, color);
        } else {
            // The right arrow reuses the left triangle turned 180 degrees around the button
            // centre; the push and pop keep the rotation from affecting later drawing.
            class_4587 pose = g.method_51448();
            pose.method_22903();
            pose.method_46416(x + NAV / 2F, y + NAV / 2F, 0.0F);
            pose.method_22907(class_7833.field_40718.rotationDegrees(180F));
            SpinsTex.triangleLeft(g, 0F, 0F, 9F, color);
            pose.method_22909();
        }
    }

    /** Handles a click; while the page is open every click is swallowed. @return false only when closed */
    public boolean click(double mouseX, double mouseY) {
        if (data == null) {
            return false;
        }
        // These rectangles come from the last render, so a click before any render tests against
        // the default zero positions.
        if (SpinsTheme.inRect(mouseX, mouseY, closeX, closeY, BACK_W, BACK_H)) {
            close();
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 0.9F);
            return true;
        }
        if (!Float.isNaN(prevX) && SpinsTheme.inRect(mouseX, mouseY, prevX, navY, NAV, NAV)) {
            // Wraps around, so going back from page 0 lands on the last page.
            page = (page - 1 + pages()) % pages();
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0F);
            return true;
        }
        if (!Float.isNaN(nextX) && SpinsTheme.inRect(mouseX, mouseY, nextX, navY, NAV, NAV)) {
            page = (page + 1) % pages();
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0F);
            return true;
        }
        // Clicks that hit nothing are still consumed while the page is open.
        return true;
    }
}
