package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** Stand-in for Fabric Loader's mod container (not Fabric's code): a mod, its origin and files. */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;
    private final Path root;

    ModContainer(ModMetadata metadata, ModOrigin origin, Path root) {
        this.metadata = metadata;
        this.origin = origin;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    /** A file inside the mod (inside its jar, for a jar), when it is there. */
    public Optional<Path> findPath(String file) {
        Path p = root.resolve(file.startsWith("/") ? file.substring(1) : file);
        return Files.exists(p) ? Optional.of(p) : Optional.empty();
    }
}
