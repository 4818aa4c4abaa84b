/*
 * Checks the installed-mods pane and how its selection shapes a search. The first test reaches the
 * game folder through a symbolic link, so jars are matched against the real mods path, and expects
 * an icon texture or a first letter for each mod. The second installs thirteen mods and points
 * Modrinth at a refused port, so every searched mod ends up as a network failure whose count shows
 * what the search took.
 */
package lorletro.modmigrator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenTest {
    @TempDir
    Path game;

    @Test
    void listsEachModJarWithItsIconOrLetter() throws Exception {
        Game.modJar(game.resolve("real/mods/alpha.jar"), "alpha", "Alpha", "1.0", true);
        // Beta has no icon, so its row is expected to show the letter B in its place.
        Game.modJar(game.resolve("real/mods/beta.jar"), "beta", "Beta", "2.0", false);
        // The game folder is reached through a link, as the loader names the jars by their real path.
        try (Game g = new Game(Files.createSymbolicLink(game.resolve("link"), game.resolve("real")))) {
            g.click("[Mod Migrator]");
            List<String> screen = g.render();
            // The mod itself comes from the class path, not from a jar, and is left out.
            assertTrue(screen.containsAll(List.of("72 37 Installed mods (2)", "391 20 Found 2 mods",
                    "87 52 texture modmigrator:icons/alpha", "111 52 Alpha", "111 63 1.0 · alpha",
                    "94 86 B", "111 80 Beta", "111 91 2.0 · beta")), String.join("\n", screen));
        }
    }

    @Test
    void rowClicksAllNoneAndScrollingDecideWhatASearchTakes() throws Exception {
        for (int i = 1; i <= 13; i++) {
            Game.modJar(game.resolve(String.format("mods/m%02d.jar", i)), String.format("m%02d", i), String.format("Mod %02d", i), "1", false);
        }
        int closed;
        // Binding port 0 picks a free port; closing it at once leaves an address where connections
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (Game g = new Game(game, "modmigrator.modrinth.api=http://127.0.0.1:" + closed + "/v2")) {
            g.click("[Mod Migrator]");
            g.click("[Search]");
            g.await("Enter a target game version first");

            assertFalse(g.render().stream().anyMatch(l -> l.endsWith(" Mod 13")));
            // Scrolling down two steps brings Mod 13 into view and moves Mod 01 out.
            g.send("scroll 200 200 -2");
            List<String> screen = g.render();
            assertTrue(screen.contains("111 352 Mod 13") && screen.contains("111 72 Mod 03"), String.join("\n", screen));
            assertFalse(screen.stream().anyMatch(l -> l.endsWith(" Mod 01")));
            // Unticking Mod 03 leaves twelve mods for the search, and its row must not appear
            // among the failures.
            g.click("Mod 03");

            screen = g.search("1.20.1", "Search failed: network error: ConnectException");
            assertTrue(screen.contains("383 58 Not available (12)"), String.join("\n", screen));
            assertTrue(screen.contains("419 80 Mod 01") && screen.contains("419 91 network error: ConnectException"));
            assertFalse(screen.stream().anyMatch(l -> l.startsWith("419 ") && l.endsWith(" Mod 03")));

            // With one mod unticked, All / None ticks all thirteen; pressed again, it clears every
            // mark, so the search refuses to start.
            g.click("[All / None]");
            g.click("[Search]");
            g.await("383 58 Not available (13)");
            g.click("[All / None]");
            g.click("[Search]");
            g.await("Select at least one mod to search");
        }
    }
}
