/*
 * Checks the cosmetics v2 client inside the Game host. Sync and config packets sent with
 * Launch.toClient fill ClientCosmeticsV2's per-player slot items and transforms, and an item
 * override in the config replaces the slot's transform. /cosmetics opens CosmeticsV2Screen over
 * the server menu, chosen by the menu's title. Game.boot runs once for the class, so every test
 * shares one joined player.
 */
package com.ralverix.townextend.client.cosmeticv2;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Transform;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2ConfigPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;
import host.Launch;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_476;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cosmetics v2 on the client: what players wear, and the /cosmetics GUI. */
class ClientCosmeticsV2JobsTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.boot();
    }

    @Test
    void joinAsksTheServerForTheConfig() {
        // The log still holds the config packet that went to Player when the player joined at
        // boot.
        assertTrue(saw(Launch.log, "[to client Player] townextend:cosmeticv2_config"));
    }

    @Test
    void syncAndConfigPayloadsSayWhatThePlayerWears() {
        UUID ana = UUID.randomUUID();
        class_1799 wings = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654("minecraft:elytra")));
        Map<CosmeticV2Slot, class_1799> items = new EnumMap<>(CosmeticV2Slot.class);
        items.put(CosmeticV2Slot.WINGS, wings);
        // An empty stack reads back as empty, like a slot that was never sent, while an unknown
        // player gives null.
        items.put(CosmeticV2Slot.BALLOON, class_1799.field_8037);
        Map<CosmeticV2Slot, CosmeticV2Transform> transforms = new EnumMap<>(CosmeticV2Slot.class);
        // The seventh value is the scale that transform() reads back as 2.
        transforms.put(CosmeticV2Slot.WINGS, new CosmeticV2Transform(0f, 0.5f, 0f, 0f, 0f, 0f, 2f));
        Launch.toClient(Launch.player, new CosmeticV2SyncPacket(ana, items, transforms));

        assertEquals("minecraft:elytra", class_7923.field_41178.method_10221(
                ClientCosmeticsV2.equipped(ana, CosmeticV2Slot.WINGS).method_7909()).toString());
        assertTrue(ClientCosmeticsV2.equipped(ana, CosmeticV2Slot.BALLOON).method_7960());
        assertTrue(ClientCosmeticsV2.equipped(ana, CosmeticV2Slot.BACKPACK).method_7960());
        assertNull(ClientCosmeticsV2.equipped(UUID.randomUUID(), CosmeticV2Slot.WINGS));
        assertEquals(2f, ClientCosmeticsV2.transform(ana, CosmeticV2Slot.WINGS).scale());

        // An override in the config for the item wins over the slot's transform.
        Launch.toClient(Launch.player, new CosmeticV2ConfigPacket(Map.of(), Map.of(), List.of(
                new CosmeticV2ConfigPacket.OverrideEntry("minecraft:elytra", new CosmeticV2Transform(0f, 0f, 0f, 0f, 0f, 0f, 3f)))));
        assertEquals(3f, ClientCosmeticsV2.transform(ana, CosmeticV2Slot.WINGS).scale());
    }

    @Test
    void cosmeticsCommandOpensTheGuiOverTheMenu() {
        List<String> out = run("/cosmetics");
        assertTrue(saw(out, "[menu Player] CosmeticV2Menu"), out.toString());
        assertTrue(class_310.method_1551().field_1755 instanceof CosmeticsV2Screen);
        // The three cosmetic slots stand in a column at x 202, 27 px apart.
        List<class_1735> slots = ((CosmeticsV2Screen) class_310.method_1551().field_1755).method_17577().field_7761;
        // The slots' y values run 52, 79 and 106.
        for (int i = 0; i < 3; i++) {
            assertEquals(List.of(202, 52 + 27 * i), List.of(slots.get(i).field_7873, slots.get(i).field_7872));
        }
        out = run("screen");
        assertTrue(saw(out, "[screen] CosmeticsV2Screen"), out.toString());
        assertTrue(saw(out, "Cosmetics @"), out.toString());
        assertTrue(saw(out, "Balloon @"), out.toString());
        run("esc");
        assertNull(class_310.method_1551().field_1755);
        // isOurs matches the menu by its title, here 'Cosmetics' followed by a zero-width space; a
        // plain 'Chest' title is not taken.
        assertTrue(CosmeticsV2Screen.isOurs(net.minecraft.class_2561.method_43470("Cosmetics\u200b")));
        assertTrue(!CosmeticsV2Screen.isOurs(net.minecraft.class_2561.method_43470("Chest")));
    }

    @Test
    void otherOneRowMenusKeepTheVanillaScreen() {
        // A 9-slot menu with another title must keep the vanilla container screen, so the custom
        // screen depends on the title and not only on the menu's shape; the screen is cleared
        // afterwards for later tests.
        net.minecraft.class_3929.method_17541(net.minecraft.class_3917.field_18664, class_310.method_1551(), 9,
                net.minecraft.class_2561.method_43470("Cofre"));
        assertTrue(class_310.method_1551().field_1755 instanceof class_476);
        class_310.method_1551().method_1507(null);
    }
}
