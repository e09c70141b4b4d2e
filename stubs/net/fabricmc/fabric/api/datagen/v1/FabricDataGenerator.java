// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

/** The data generator handed to the fabric-datagen entrypoints: the packs they create (no provider runs here). */
public final class FabricDataGenerator {
    private final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /** Host side: the packs created, oldest first. */
    public List<Pack> packs() { return packs; }

    /** A pack of generated data; the project adds no provider to it. */
    public final class Pack {
    }
}
