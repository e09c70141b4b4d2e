// Stand-in for the fabric-permissions-api provider, written for this project's build.
// A node is granted when the setting townextend.permissions lists it: entries split by commas,
// "node" grants it to every player, "player:node" to that player alone. Anything else is refused.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_2168;

public final class Permissions {
    private Permissions() {}

    public static boolean check(class_2168 source, String node) {
        String player = source.method_44023() == null ? null : source.method_44023().method_7334().getName();
        for (String entry : System.getProperty("townextend.permissions", "").split(",")) {
            String e = entry.trim();
            if (e.equals(node)) return true;
            if (player != null && e.equalsIgnoreCase(player + ":" + node)) return true;
        }
        return false;
    }
}
