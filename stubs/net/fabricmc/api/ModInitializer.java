// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
