// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.datagen.v1;

/** The fabric-datagen entrypoint: it fills the data generator with packs. */
public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
