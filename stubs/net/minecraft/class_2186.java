// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

/** EntityArgument, for players. */
public class class_2186 implements ArgumentType<class_2300> {
    private final boolean single;

    private class_2186(boolean single) {
        this.single = single;
    }

    public static class_2186 method_9305() { return new class_2186(true); }

    public static class_2186 method_9308() { return new class_2186(false); }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        // The token simply ends at the first space, with no selector syntax, so bracketed options
        // such as limit stay part of the text; Minecraft parses them.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.isEmpty()) throw new CommandSyntaxException("Expected name or selector");
        return new class_2300(token, single);
    }

    public static class_3222 method_9315(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, class_2300.class).method_9813(ctx.getSource()).get(0);
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, class_2300.class).method_9813(ctx.getSource());
    }
}
