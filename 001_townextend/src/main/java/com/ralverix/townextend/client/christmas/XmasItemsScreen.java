/*
 * Shows a board of run items read from the HUD's shared state and sends a use request for one.
 * draw runs every frame against XmasHud.state(), so counts and the wave and down conditions follow
 * each new update; an enabled button calls use, which sends C_USE with the item id and then calls
 * method_25419.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Using a run item. Each of up to three items gets a card with its count, description and a use
 * button. The bell can only be used during a wave, and the potion not while your Pokémon is down.
 */
@Environment(EnvType.CLIENT)
public class XmasItemsScreen extends XmasBaseScreen {
    public XmasItemsScreen() {
        super("Run items");
    }

    private void use(String what) {
        XmasClient.send(XmasPackets.C_USE, what);
        method_25419();
    }

    @Override
    protected void draw(net.minecraft.class_332 g) {
        JsonObject state = XmasHud.state();
        JsonArray items = XmasUi.arr(state, "items");
        boolean wave = "wave".equals(XmasUi.str(state, "phase"));
        boolean down = XmasUi.bool(XmasUi.obj(state, "champ"), "down");
        // A fixed 300 by 160 board centred on (240, 135).
        float w = 300, h = 160, x = 240f - w / 2, y = 135f - h / 2;
        XmasUi.board(g, x, y, w, h);
        XmasUi.text(g, "Run items", x + 14, y + 12, 1.1f, 0xFFF4F7F5);
        XmasUi.right(g, "From cards and rotation rewards · lost when the run ends", x + w - 14, y + 14,
                0.62f, 0xFF6F8A7F);
        int n = Math.min(3, items.size());
        // Three card widths fill the board less 14 padding each side and two 6 gaps: (300-40)/3 ≈
        // 86.7.
        float cw = (w - 28 - 12) / 3;
        for (int i = 0; i < n; i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            String id = XmasUi.str(it, "id");
            long count = XmasUi.num(it, "count");
            float cx = x + 14 + i * (cw + 6), cy = y + 30;
            XmasUi.card(g, cx, cy, cw, h - 44, false);
            XmasUi.icon(g, id, cx + cw / 2, cy + 18, 22);
            XmasUi.centered(g, XmasUi.str(it, "name"), cx + cw / 2, cy + 33, 0.85f, count > 0 ? 0xFFF4F7F5 : 0xFF9FB8AD);
            XmasUi.centered(g, "×" + count, cx + cw / 2, cy + 44, 0.85f, count > 0 ? 0xFFF2C14E : 0xFF6F8A7F);
            float ty = cy + 55;
            for (String line : XmasUi.wrap(XmasUi.str(it, "description"), cw - 10, 0.62f)) {
                XmasUi.centered(g, line, cx + cw / 2, ty, 0.62f, 0xFF9FB8AD);
                ty += 7;
            }
            boolean bell = "bell".equals(id), potion = "potion".equals(id);
            // The label explains a disabled button; the button is enabled only with a count above
            // 0, the bell during a wave and the potion while your Pokémon is not down.
            String label = bell && !wave ? "Only in a wave" : potion && down ? "Pokémon is down" : "Use";
            button(g, cx + 5, cy + h - 44 - 22, cw - 10, 16, label, 0,
                    count > 0 && (!bell || wave) && (!potion || !down), () -> use(id));
        }
    }
}
