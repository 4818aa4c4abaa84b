/*
 * Runs searches against the served Modrinth and CurseForge sites and reads the result rows. The
 * first test has no CurseForge key, so only Modrinth answers; the second gives the right key, then
 * a refused one, and checks that Modrinth results survive the refusal. A last test calls the
 * fingerprint hash directly on small files.
 */
package lorletro.modmigrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModSites;

class SearchTest {
    @TempDir
    Path root;

    /** Whether the right pane has a row with this title and a subtitle starting so. */
    static void assertRow(List<String> screen, String title, String subtitle) {
        for (int i = 0; i + 1 < screen.size(); i++) {
            if (screen.get(i).matches("419 \\d+ " + title) && screen.get(i + 1).matches("419 \\d+ \\Q" + subtitle + "\\E.*")) return;
        }
        throw new AssertionError("no row " + title + " / " + subtitle + " on\n" + String.join("\n", screen));
    }

    static List<String> settings(ModSites sites) {
        // Both API bases become -D options, so the game talks to the local sites instead of the
        // public ones.
        return List.of("modmigrator.modrinth.api=" + sites.modrinthApi(), "modmigrator.curseforge.api=" + sites.curseForgeApi());
    }

    @Test
    void modrinthFindsUpdatesEquivalentsAndDependenciesForTheChosenLoader() throws Exception {
        ModSites sites = Game.sites(root, "");
        try (Game g = new Game(root.resolve("game"), settings(sites).toArray(String[]::new))) {
            g.click("[Mod Migrator]");
            List<String> screen = g.search("1.20.1", "Not available (");
            // "94 198 S" is Sodium's letter in the left pane, since the installed jars carry no
            // icon.
            assertTrue(screen.containsAll(List.of("383 58 Updates (2)", "383 142 Dependencies (1)", "383 198 Not available (4)", "94 198 S")),
                    String.join("\n", screen));
            assertRow(screen, "Lithium", "0.11.2 -> 0.11.0");
            assertRow(screen, "Embeddium", "replaces Sodium · 0.3.0");
            assertRow(screen, "Fabric API", "needed by Lithium, Embeddium · 0.92.0");
            assertRow(screen, "Mod Menu", "No build for this version and loader");
            assertRow(screen, "Mystery", "Not found on Modrinth (add a CurseForge key");

            // The loader button, reading Fabric, switches the target loader; now Mod Menu's Forge
            // build matches and Lithium's Fabric build no longer does.
            g.click("[Fabric]");
            g.click("[Search]");
            screen = g.await("11.0 -> 7.2");
            assertRow(screen, "Mod Menu", "11.0 -> 7.2");
            assertRow(screen, "Lithium", "No build for this version and loader");
        } finally {
            sites.stop();
        }
    }

    @Test
    void curseForgeMatchesFingerprintsWithTheKeyAndNotesARefusedOne() throws Exception {
        ModSites sites = Game.sites(root, "right-key");
        String[] settings = settings(sites).toArray(String[]::new);
        try (Game g = new Game(root.resolve("game"), settings)) {
            g.click("[Mod Migrator]");
            List<String> screen = g.search("1.20.1", "Not available (");
            assertTrue(screen.containsAll(List.of("383 58 Updates (4)", "383 198 Dependencies (2)", "383 282 Not available (2)")),
                    String.join("\n", screen));
            assertRow(screen, "CF Only", "2.0 -> 1.5");
            assertRow(screen, "Manual Mod", "Manual download on CurseForge");
            assertRow(screen, "Architectury", "needed by CF Only · 9.0");
            assertRow(screen, "Fabric API", "needed by Lithium, Embeddium · 0.92.0");
            assertRow(screen, "Mystery", "Not found on Modrinth or CurseForge");
            // CF Only also needs CurseForge's Fabric API and Lithium files, yet no row may show
            // their +cf versions.
            assertFalse(screen.stream().anyMatch(l -> l.contains("0.92.0+cf") || l.contains("0.11.0+cf")));

            // The arrow opens the row's website, which the game logs as an "open" line in the
            // transcript.
            g.click("↗");
            g.render();
            assertTrue(g.transcript.contains("open https://cf.example/manual"), String.join("\n", g.transcript));
        }

        // A key the sites refuse: CurseForge answers HTTP 403, yet the Modrinth rows still appear
        // and Manual Mod falls back to not found.
        Files.writeString(root.resolve("game/config/modmigrator.properties"), "curseforge-api-key=wrong-key\n");
        try (Game g = new Game(root.resolve("game"), settings)) {
            g.click("[Mod Migrator]");
            List<String> screen = g.search("1.20.1", "CurseForge: the API key was refused (HTTP 403)");
            assertRow(screen, "Lithium", "0.11.2 -> 0.11.0");
            assertRow(screen, "Manual Mod", "Not found on Modrinth or CurseForge");
        } finally {
            sites.stop();
        }
    }

    @Test
    void fingerprintDropsWhitespaceAndHashesWithMurmur2() throws Exception {
        // The spaced file must hash like the plain one, so the space and the newline are left out
        // before hashing.
        Path spaced = Files.writeString(root.resolve("spaced"), "ab c\n");
        Path plain = Files.writeString(root.resolve("plain"), "abc");
        Path hello = Files.writeString(root.resolve("hello"), "Hello, World!\n");
        assertEquals(1621425345L, CurseForgeApi.fingerprint(spaced));
        assertEquals(1621425345L, CurseForgeApi.fingerprint(plain));
        assertEquals(1961219979L, CurseForgeApi.fingerprint(hello));
    }
}
