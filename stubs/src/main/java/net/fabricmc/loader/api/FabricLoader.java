package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Stand-in for Fabric Loader (not Fabric's code). It knows the mods on the class path (whose
 * client entrypoints it makes) and the jars in GAME/mods, each from its fabric.mod.json.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<JsonObject> entrypoints = new ArrayList<>();

    private FabricLoader(Path gameDir) throws Exception {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        Enumeration<URL> onClassPath = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (onClassPath.hasMoreElements()) {
            URL url = onClassPath.nextElement();
            if (!"file".equals(url.getProtocol())) continue;
            Path root = Path.of(url.toURI()).getParent();
            JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
            mods.add(container(json, root, root));
            if (json.has("entrypoints")) entrypoints.add(json.getAsJsonObject("entrypoints"));
        }
        Path modsDir = this.gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) return;
        // Like the loader, the jars are named under the mods folder's real path, links resolved.
        try (Stream<Path> files = Files.list(modsDir.toRealPath())) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    Path root = FileSystems.newFileSystem(jar).getPath("/");
                    JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
                    mods.add(container(json, jar, root));
                } catch (Exception e) {
                    System.out.println("[loader] skipped " + jar.getFileName() + ": " + e);
                }
            }
        }
    }

    /** Loads the mods of a game folder; the stand-in game calls this first. */
    public static void launch(Path gameDir) throws Exception {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /**
     * The config folder is not made here, even when it is missing; Fabric Loader creates it when
     * this is asked for.
     */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Only the mods found on the class path and in the mods folder are listed; Fabric Loader also
     * lists built-in mods such as minecraft, java and fabricloader.
     */
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** New instances of the class path mods' entrypoints of that key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        for (JsonObject json : entrypoints) {
            if (!json.has(key)) continue;
            for (JsonElement name : json.getAsJsonArray(key)) {
                out.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return out;
    }

    private static ModContainer container(JsonObject json, Path origin, Path root) {
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        JsonElement icon = json.get("icon");
        // Of an icon object keyed by size, only its first entry is kept, and getIconPath then
        // gives that one for any size; Fabric Loader picks the path whose size best fits the size
        // asked for.
        if (icon != null && icon.isJsonObject()) icon = icon.getAsJsonObject().entrySet().iterator().next().getValue();
        ModMetadata meta = new ModMetadata(id, name, json.get("version").getAsString(),
                icon != null ? icon.getAsString() : null);
        return new ModContainer(meta, new ModOrigin(ModOrigin.Kind.PATH, List.of(origin)), root);
    }
}
