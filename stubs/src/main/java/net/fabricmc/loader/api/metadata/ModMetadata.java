package net.fabricmc.loader.api.metadata;

import java.util.Optional;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's mod metadata (not Fabric's code): what fabric.mod.json says. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;
    private final String icon;

    public ModMetadata(String id, String name, String version, String icon) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return () -> version;
    }

    /** The one icon a fabric.mod.json names serves every size. */
    public Optional<String> getIconPath(int size) {
        return Optional.ofNullable(icon);
    }
}
