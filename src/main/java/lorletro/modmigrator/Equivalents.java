package lorletro.modmigrator;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Curated, offline map from a mod id to known equivalent mods (by slug) on
 * another loader, e.g. Sodium → Embeddium, Iris → Oculus.
 *
 * Unknown ids map to an empty list.
 */
@Environment(EnvType.CLIENT)
public final class Equivalents {

    /**
     * Map.of rejects null keys, so get must not be passed null.
     */
    private static final Map<String, List<String>> MAP = Map.of(
            "sodium", List.of("embeddium"),
            "iris", List.of("oculus"),
            "lithium", List.of("canary", "radium")
    );

    private Equivalents() {}

    public static List<String> get(String modId) {
        // Unknown ids give an immutable empty list, never null.
        return MAP.getOrDefault(modId, List.of());
    }
}
