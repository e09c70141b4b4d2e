// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

/** Resource: opens its bytes. */
public class class_3298 {
    /** Opens the resource's bytes. */
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final Opener opener;

    public class_3298(Opener opener) {
        this.opener = opener;
    }

    public InputStream method_14482() throws IOException { return opener.open(); }
}
