package com.ralverix.townextend.spins;

import java.util.Locale;

/** Rareza de un premio de giro. El ordinal define el orden de menor a mayor. */
public enum SpinRarity {
    /**
     * Declaration order is rank, and byOrdinal depends on it, so a new rarity goes in its rank
     * position. Colors are ARGB with full alpha.
     */
    COMMON("COMMON", 0xFFC9CEDA, "§f"),
    UNCOMMON("UNCOMMON", 0xFF7BE38B, "§a"),
    RARE("RARE", 0xFF5A9BF5, "§9"),
    EPIC("EPIC", 0xFF9B8CFF, "§5"),
    LEGENDARY("LEGENDARY", 0xFFFF9A3C, "§6"),
    MYTHICAL("MYTHICAL", 0xFFEB6E96, "§d");

    private final String label;
    private final int color;
    /** Código de chat Minecraft equivalente (para tellraw). */
    private final String chatColor;

    SpinRarity(String label, int color, String chatColor) {
        this.label = label;
        this.color = color;
        this.chatColor = chatColor;
    }

    public String label() { return label; }
    public int color() { return color; }
    public String chatColor() { return chatColor; }

    /** Legendarios y míticos cuentan como premio grande. */
    public boolean isBig() {
        return this == LEGENDARY || this == MYTHICAL;
    }

    /** Acepta nombres en inglés y en español; cualquier otro valor es COMMON. */
    public static SpinRarity parse(String s) {
        if (s == null) return COMMON;
        // Locale.ROOT keeps uppercasing independent of the server locale; accented Spanish forms
        // are listed separately because uppercasing keeps the accent.
        return switch (s.trim().toUpperCase(Locale.ROOT)) {
            case "UNCOMMON", "POCO_COMUN", "POCOCOMUN" -> UNCOMMON;
            case "RARE", "RARO" -> RARE;
            case "EPIC", "EPICO", "ÉPICO" -> EPIC;
            case "LEGENDARY", "LEGENDARIO" -> LEGENDARY;
            case "MYTHICAL", "MYTHIC", "MITICO", "MÍTICO" -> MYTHICAL;
            // Unknown or misspelled names fall back to COMMON instead of failing.
            default -> COMMON;
        };
    }

    public static SpinRarity byOrdinal(int ordinal) {
        SpinRarity[] v = values();
        // Out-of-range ordinals clamp: -1 gives COMMON, 99 gives MYTHICAL.
        return v[Math.max(0, Math.min(v.length - 1, ordinal))];
    }
}
