/*
 * Checks the first start and the title-screen button. The first run writes a config that guides
 * the user to the CurseForge console with an empty key, and a key filled in later survives the
 * next start; the second test opens the migrator on an empty game folder and returns with Done.
 */
package lorletro.modmigrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path game;

    @Test
    void theFirstStartWritesTheGuidedConfigAndALaterKeyIsKept() throws Exception {
        Path config = game.resolve("config/modmigrator.properties");
        try (Game g = new Game(game)) {
            assertTrue(g.render().contains("22 10 [Mod Migrator]"));
        }
        // Read after the game has quit, so the first start has finished writing the file.
        String guided = Files.readString(config);
        assertTrue(guided.contains("https://console.curseforge.com/") && guided.contains("\ncurseforge-api-key=\n"), guided);

        // Filling in the key and starting again shows that an existing config is not overwritten.
        Files.writeString(config, guided.replace("curseforge-api-key=", "curseforge-api-key=mine"));
        try (Game g = new Game(game)) {
            g.render();
        }
        assertTrue(Files.readString(config).contains("curseforge-api-key=mine\n"));
    }

    @Test
    void theButtonOpensTheMigratorAndDoneGoesBackToTheTitleScreen() throws Exception {
        try (Game g = new Game(game)) {
            g.click("[Mod Migrator]");
            var screen = g.render();
            assertEquals("screen: Mod Migrator", screen.get(0));
            assertTrue(screen.contains("72 37 Installed mods (0)"), String.join("\n", screen));
            assertTrue(screen.stream().anyMatch(l -> l.endsWith(" No mod jars found in the mods folder")));

            g.click("[Done]");
            screen = g.render();
            assertEquals("screen: Title Screen", screen.get(0));
            assertTrue(screen.contains("22 10 [Mod Migrator]"));
        }
    }
}
