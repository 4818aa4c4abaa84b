package lorletro.modmigrator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Lists the mods Fabric loaded from a jar file of their own (the mods folder),
 * with the hashes that Modrinth and CurseForge identify them by. Builtin and
 * nested (jar-in-jar) mods are left out.
 */
@Environment(EnvType.CLIENT)
public final class ModScanner {

    private ModScanner() {}

    /**
     * Only jars lying directly in the mods folder are listed, sorted by name ignoring case. A jar
     * that can't be read is dropped, so the list may be shorter than the mods Fabric loaded.
     */
    public static List<ModEntry> scan() {
        List<ModEntry> out = new ArrayList<>();
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
        try {
            // The loader names the jars under the mods folder's real path, links resolved.
            modsDir = modsDir.toRealPath();
        } catch (IOException e) {
            // Without a mods folder no jar matches it.
        }
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModOrigin origin = container.getOrigin();
            // A mod loaded from several paths has no single jar to hash, and builtin or nested
            // mods have another origin kind.
            if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().size() != 1) continue;
            Path jar = origin.getPaths().get(0);
            // Jars in subfolders of mods are skipped. The comparison works only because both sides
            // are real paths.
            if (!modsDir.equals(jar.getParent())) continue;
            if (!Files.isRegularFile(jar) || !jar.getFileName().toString().endsWith(".jar")) continue;
            ModMetadata meta = container.getMetadata();
            try {
                out.add(new ModEntry(meta.getId(), meta.getName(), meta.getVersion().getFriendlyString(),
                        sha1(jar), CurseForgeApi.fingerprint(jar)));
            } catch (IOException | RuntimeException e) {
                // A jar that can't be read is left out.
            }
        }
        // toLowerCase uses the default locale.
        out.sort(Comparator.comparing(e -> e.name.toLowerCase()));
        return out;
    }

    private static String sha1(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1. Wrapping the exception keeps the method's
            // only checked exception IOException.
            throw new IOException(e);
        }
    }
}
