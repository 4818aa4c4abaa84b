package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

/** Stand-in for Fabric Loader's mod origin (not Fabric's code): where a mod was loaded from. */
public final class ModOrigin {
    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = paths;
    }

    public Kind getKind() {
        return kind;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public enum Kind {
        PATH
    }
}
