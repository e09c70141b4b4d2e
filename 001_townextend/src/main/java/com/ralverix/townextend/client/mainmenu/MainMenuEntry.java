package com.ralverix.townextend.client.mainmenu;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** A single row in the Main Menu: a label, an icon, and an action. */
@Environment(EnvType.CLIENT)
public record MainMenuEntry(String label, int icon, String command, Runnable action) {
    /** Row that sends a server command (with or without leading '/'). */
    public static MainMenuEntry cmd(String label, int icon, String command) {
        return new MainMenuEntry(label, icon, command, null);
    }

    /** Row that runs an arbitrary client-side action (e.g. opening a screen). */
    public static MainMenuEntry run(String label, int icon, Runnable action) {
        return new MainMenuEntry(label, icon, null, action);
    }

    /** Row that opens a client-side screen. */
    public static MainMenuEntry screen(String label, int icon, Supplier<class_437> screen) {
        // The supplier runs at click time, so each activation opens a fresh screen.
        return run(label, icon, () -> class_310.method_1551().method_1507(screen.get()));
    }

    /** Resolve to a runnable either way (no-op for an entry with no action). */
    public Runnable activate() {
        // An action takes precedence over a command; the factories never set both.
        if (action != null) return action;
        if (command != null) {
            return () -> {
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    // Only one leading slash is stripped, so "/pc" and "pc" send the same command.
                    mc.field_1724.field_3944.method_45730(
                            command.startsWith("/") ? command.substring(1) : command);
                }
            };
        }
        // A no-op instead of null, so callers can always run the result.
        return () -> {};
    }
}
