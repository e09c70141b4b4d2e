// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

/** SharedSuggestionProvider. */
public interface class_2172 {
    static CompletableFuture<Suggestions> method_9265(Iterable<String> values, SuggestionsBuilder builder) {
        String rest = builder.getRemainingLowerCase();
        for (String v : values) {
            if (v.toLowerCase(java.util.Locale.ROOT).startsWith(rest)) builder.suggest(v);
        }
        return builder.buildFuture();
    }
}
