// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** EntitySelector over players: @s, @p, @a, @r or a player name. */
public class class_2300 {
    private final String token;
    private final boolean single;

    public class_2300(String token, boolean single) {
        this.token = token;
        this.single = single;
    }

    public List<class_3222> method_9813(class_2168 source) throws CommandSyntaxException {
        List<class_3222> all = source.method_9211().method_3760().method_14571();
        List<class_3222> out = new ArrayList<>();
        switch (token) {
            case "@s" -> { if (source.method_44023() != null) out.add(source.method_44023()); }
            case "@a" -> out.addAll(all);
            // Both give the source's player, else the first in the list; Minecraft takes the
            // nearest player for @p and a random one for @r.
            case "@p", "@r" -> { if (!all.isEmpty()) out.add(source.method_44023() != null ? source.method_44023() : all.get(0)); }
            default -> {
                class_3222 p = source.method_9211().method_3760().method_14566(token);
                if (p != null) out.add(p);
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (single && out.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return out;
    }
}
