// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.Optional;

/** FormattedText: only its visitor type, through which a component hands out its styled parts. */
public interface class_5348 {
    /** StyledContentConsumer: takes one styled part; a value stops the visit. */
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
