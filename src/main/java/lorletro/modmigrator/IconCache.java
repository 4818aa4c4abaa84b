package lorletro.modmigrator;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Loads each installed mod's own icon (from its metadata) into a dynamic texture
 * the first time it's needed and caches the resource location. Loaded lazily,
 * without any remote lookup.
 */
@Environment(EnvType.CLIENT)
public final class IconCache {

    @Environment(EnvType.CLIENT)
    public record Icon(class_2960 location, int width, int height) {}

    /**
     * A plain HashMap with no locking, so get is meant to be called from a single thread.
     */
    private static final Map<String, Icon> CACHE = new HashMap<>();

    private IconCache() {}

    /** Returns the icon for a mod id, or {@code null} if it has none / not installed. */
    public static Icon get(String modId) {
        if (modId == null || modId.isEmpty()) return null;
        // containsKey is checked so a cached null, meaning no icon, is not loaded again on every
        // call.
        if (CACHE.containsKey(modId)) return CACHE.get(modId);
        Icon icon = load(modId);
        CACHE.put(modId, icon);
        return icon;
    }

    private static Icon load(String modId) {
        try {
            ModContainer container = FabricLoader.getInstance().getModContainer(modId).orElse(null);
            if (container == null) return null;
            // Asks for the icon nearest 64 pixels; the loaded image's real size is returned in the
            // Icon record.
            String iconPath = container.getMetadata().getIconPath(64).orElse(null);
            if (iconPath == null) return null;
            Path file = container.findPath(iconPath).orElse(null);
            if (file == null) return null;

            class_1011 image;
            try (InputStream in = Files.newInputStream(file)) {
                image = class_1011.method_4309(in);
            }
            class_2960 loc = class_2960.method_60655(
                    "modmigrator", "icons/" + modId.replaceAll("[^a-z0-9/._-]", "_"));
            class_310.method_1551().method_1531()
                    .method_4616(loc, new class_1043(image));
            return new Icon(loc, image.method_4307(), image.method_4323());
        } catch (Exception e) {
            return null;
        }
    }
}
