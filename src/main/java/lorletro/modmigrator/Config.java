package lorletro.modmigrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Plain {@code .properties} config under {@code config/modmigrator.properties}.
 * The CurseForge API key lives here. The file is created with inline guidance
 * on first run.
 */
@Environment(EnvType.CLIENT)
public final class Config {

    private Config() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("modmigrator.properties");
    }

    /** Creates the config file with guidance if it doesn't exist yet. */
    public static void ensure() {
        try {
            // Nothing is written when the file already exists, so a user's key is never
            // overwritten by the template.
            Path p = file();
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                Files.writeString(p,
                        "# Mod Migrator config\n" +
                        "# To enable CurseForge search & downloads, get a free API key at\n" +
                        "# https://console.curseforge.com/ and paste it below. Keep this file private.\n" +
                        "curseforge-api-key=\n");
            }
        } catch (Exception ignored) {
            // Config is optional; failures are ignored.
        }
    }

    /**
     * Returns the trimmed key, or an empty string when the file is missing, unreadable or has no
     * key line; callers treat empty as "no key".
     */
    public static String curseForgeKey() {
        try {
            Properties props = new Properties();
            try (var reader = Files.newBufferedReader(file())) {
                props.load(reader);
            }
            return props.getProperty("curseforge-api-key", "").trim();
        } catch (Exception e) {
            return "";
        }
    }
}
