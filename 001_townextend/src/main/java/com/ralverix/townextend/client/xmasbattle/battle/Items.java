package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** Battle items: healing and curing the mon from the player's inventory. */
@Environment(EnvType.CLIENT)
public final class Items {
    private Items() {}

    /** id, share of maxHp that it heals, whether it also cures a major status, display name */
    @Environment(EnvType.CLIENT)
    public record Kind(String id, double heal, boolean cure, String name) {}

    /** Ordered from least to most potency. */
    public static final Kind[] KINDS = {
        new Kind("cobblemon:oran_berry",     0.12, false, "Baya Aranja"),
        new Kind("cobblemon:berry_juice",    0.15, false, "Zumo de Baya"),
        new Kind("cobblemon:fresh_water",    0.15, false, "Agua Fresca"),
        new Kind("cobblemon:soda_pop",       0.22, false, "Refresco"),
        new Kind("cobblemon:potion",         0.25, false, "Poción"),
        new Kind("cobblemon:lemonade",       0.30, false, "Limonada"),
        new Kind("cobblemon:sitrus_berry",   0.30, false, "Baya Zidra"),
        new Kind("cobblemon:moomoo_milk",    0.40, false, "Leche Mu-mu"),
        new Kind("cobblemon:super_potion",   0.45, false, "Superpoción"),
        new Kind("cobblemon:hyper_potion",   0.70, false, "Hiperpoción"),
        new Kind("cobblemon:max_potion",     1.00, false, "Máx. Poción"),
        new Kind("cobblemon:full_restore",   1.00, true,  "Restaurar Todo"),
        new Kind("cobblemon:full_heal",      0.00, true,  "Cura Total"),
        new Kind("cobblemon:lum_berry",      0.00, true,  "Baya Ziuela"),
    };

    /** null if it is not a battle item. */
    @Nullable
    public static Kind kind(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) return null;
        String s = id.toString();
        for (Kind k : KINDS) if (k.id().equals(s)) return k;
        return null;
    }

    /** How many battle items we carry, in items. */
    public static int count(class_1661 inv) {
        int n = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 st = inv.method_5438(i);
            if (kind(st) != null) n += st.method_7947();
        }
        return n;
    }

    /** Slot of the best-fitting item, or -1 if none helps.
     *
     *  @param missing fraction (0..1) of HP that the mon has lost
     *  @param major   whether it has a major status */
    public static int pick(class_1661 inv, double missing, boolean major) {
        int best = -1;
        double cost = Double.MAX_VALUE;
        for (int i = 0; i < inv.method_5439(); i++) {
            Kind k = kind(inv.method_5438(i));
            if (k == null) continue;
            double c;
            if (missing < 0.04) {
                // Nearly full HP: only a cure is of use, and only with a status.
                if (!major || !k.cure()) continue;
                c = k.heal();
            } else {
                // Prefer the smallest heal that covers most of the missing HP; short ones rank after.
                if (k.heal() <= 0) continue;
                c = k.heal() >= missing * 0.85 ? k.heal() - missing : 2 + (missing - k.heal());
                if (major && k.cure()) c -= 0.15;
            }
            if (c < cost) { cost = c; best = i; }
        }
        return best;
    }

    /** Uses one battle item from the player's inventory on their mon.
     *
     *  @return a message for the player when nothing was used, else null. */
    @Nullable
    public static String use(Session S, class_3222 player) {
        if (!CustomCobbleBattle.config.battle_items) return "Los objetos están desactivados en este servidor.";
        long now = BattleManager.now();
        Combatant cb = S.combatant();
        if (cb.fainted || cb.introUntil > now) return null;
        if (S.itemReadyAt > now) return "Aún no (" + (int) Math.ceil((S.itemReadyAt - now) / 20.0) + " s).";

        int maxHp = Combat.maxHp(S.mob);
        int hp = Combat.hp(S.mob);
        double missing = maxHp <= 0 ? 0 : 1 - hp / (double) maxHp;
        boolean major = cb.hasMajor(now);

        class_1661 inv = player.method_31548();
        int slot = pick(inv, missing, major);
        if (slot < 0) {
            int total = count(inv);
            if (total == 0) return "No llevas objetos de curación.";
            return missing < 0.04 ? "No le hace falta." : "No llevas nada que le sirva ahora.";
        }

        class_1799 st = inv.method_5438(slot);
        Kind k = kind(st);
        if (k == null) return null;

        // Consume one before touching the mon.
        st.method_7934(1);
        inv.method_5431();

        int add = (int) Math.ceil(maxHp * k.heal());
        if (add > 0) Combat.heal(S.mob, add, true);

        if (k.cure()) Combat.cureMajor(cb);

        S.itemReadyAt = now + Math.max(0, CustomCobbleBattle.config.item_cooldown_seconds) * 20L;

        if (S.mob.method_37908() instanceof class_3218 level) {
            Net.fx(level, 0, "~item", 1, S.mob, null,
                    S.mob.method_19538(), null, 0, 24, (int) Math.round(k.heal() * 100));
        }
        BattleManager.msg(player, "§a" + k.name() + " §7→ +" + Math.max(0, Math.min(add, maxHp - hp)) + " PS"
                + (k.cure() && major ? " §7y curado" : ""));
        S.sendState(true);
        return null;
    }
}
