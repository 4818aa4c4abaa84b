/*
 * Runs the game through a search and then the download step, checking what lands in the home
 * folder. Each test serves the catalog with the right CurseForge key, so the search yields five
 * downloadable jars, and stops the sites in a finally block so the server ends even when an
 * assertion fails. Results are checked by the status line, by comparing saved bytes with the
 * catalog copies, and by listing the home folder afterwards.
 */
package lorletro.modmigrator;

import static lorletro.modmigrator.SearchTest.assertRow;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModSites;

class DownloadTest {
    /**
     * The five ticked rows fetch these four catalog files; lib.jar serves both Fabric API and
     * Architectury, so it is saved twice.
     */
    static final List<String> PICKED = List.of("cfonly-1.5.jar", "lithium-0.11.0.jar", "embeddium-0.3.0.jar", "lib.jar");

    @TempDir
    Path root;

    /** The game with the replacement's addresses and ROOT/home as the home folder, after a search. */
    Game searched(ModSites sites, String... more) throws Exception {
        List<String> settings = new ArrayList<>(SearchTest.settings(sites));
        // Pointing user.home at ROOT/home keeps the save target inside the temporary folder, where
        // the tests can list it.
        settings.add("user.home=" + Files.createDirectories(root.resolve("home")));
        settings.addAll(List.of(more));
        Game g = new Game(root.resolve("game"), settings.toArray(String[]::new));
        g.click("[Mod Migrator]");
        // Waiting for the Not available heading means the search has finished and the result rows
        // are drawn.
        g.search("1.20.1", "Not available (");
        return g;
    }

    @Test
    void savesTheTickedJarsToAFolderAndToAZip() throws Exception {
        ModSites sites = Game.sites(root, "right-key");
        Path home = root.resolve("home");
        try (Game g = searched(sites)) {
            // A click on the Updates heading unticks its rows, so the count falls from 5 to 2, and
            // a second click ticks them again.
            g.click("Updates (4)");
            g.await("[Download (2)]");
            g.click("Updates (4)");
            g.await("[Download (5)]");

            g.click("mods");
            // Erases the four letters of the name field and types a new one, so the files are
            // expected in home/pack.
            g.send("back 4");
            g.send("type pack");
            g.click("[Download (5)]");
            List<String> screen = g.await("Saved 5 files to " + home.resolve("pack"));
            assertRow(screen, "Lithium", "0.11.2 -> 0.11.0 · done");
            for (String jar : PICKED) {
                assertArrayEquals(Files.readAllBytes(root.resolve("catalog").resolve(jar)), Files.readAllBytes(home.resolve("pack").resolve(jar)));
            }
            // Both dependency rows name their file lib.jar, so the second copy gets " (2)" added
            // before the extension.
            assertArrayEquals(Files.readAllBytes(root.resolve("catalog/lib.jar")), Files.readAllBytes(home.resolve("pack/lib (2).jar")));

            // After switching to a zip and erasing the name again, the archive is expected at
            // home/mods.zip.
            g.click("[Save as folder]");
            g.click("pack");
            g.send("back 4");
            g.click("[Download (5)]");
            g.await("Saved 5 files into " + home.resolve("mods.zip"));
        } finally {
            sites.stop();
        }
        // The zip is read only after the game has closed, and its names are compared as a set, so
        // their order does not matter.
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(home.resolve("mods.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertEquals(Set.of("cfonly-1.5.jar", "lithium-0.11.0.jar", "embeddium-0.3.0.jar", "lib.jar", "lib (2).jar"), Set.copyOf(entries));
    }

    @Test
    void aLostJarIsTriedTwiceAndWhenAllFailNoZipIsLeft() throws Exception {
        ModSites sites = Game.sites(root, "right-key");
        Path home = root.resolve("home");
        try (Game g = searched(sites)) {
            // Deleting the file after the search makes the served download answer with an error
            // status.
            Files.delete(root.resolve("catalog/embeddium-0.3.0.jar"));
            g.click("[Download (5)]");
            List<String> screen = g.await("Saved 4 files, 1 failed, to " + home.resolve("mods"));
            assertRow(screen, "Embeddium", "replaces Sodium · 0.3.0 · failed: download answered HTTP");
            // Two requests for the file mean one retry after the first failure.
            assertEquals(2, sites.timesAsked("embeddium-0.3.0.jar"));

            for (String jar : PICKED) Files.deleteIfExists(root.resolve("catalog").resolve(jar));
            g.click("[Save as folder]");
            g.click("[Download (5)]");
            g.await("Every download failed");
        } finally {
            sites.stop();
        }
        // Only the folder from the first save remains: the zip whose every download failed is not
        // left behind.
        try (Stream<Path> files = Files.list(home)) {
            assertEquals(List.of(home.resolve("mods")), files.toList());
        }
    }

    @Test
    void aCancelledDialogSavesNothing() throws Exception {
        ModSites sites = Game.sites(root, "right-key");
        // Game turns this setting into the ZENITY_CANCEL environment variable, which makes the
        // save dialog report a cancel.
        try (Game g = searched(sites, "ZENITY_CANCEL")) {
            g.click("[Download (5)]");
            g.await("Save cancelled");
        } finally {
            sites.stop();
        }
        try (Stream<Path> files = Files.list(root.resolve("home"))) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
