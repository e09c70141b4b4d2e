// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public final class ModContainer {
    private final ModMetadata metadata;
    private final List<Path> roots;

    public ModContainer(String id, String version, List<Path> roots) {
        this.metadata = new ModMetadata(id, version);
        this.roots = roots;
    }

    public ModMetadata getMetadata() { return metadata; }

    public List<Path> getRootPaths() { return roots; }

    public static final class ModMetadata {
        private final String id;
        private final String version;

        ModMetadata(String id, String version) {
            this.id = id;
            this.version = version;
        }

        public String getId() { return id; }

        /**
         * Echoes the raw string back; Fabric parses versions into comparable objects.
         */
        public Version getVersion() { return () -> version; }
    }

    public interface Version {
        String getFriendlyString();
    }
}
