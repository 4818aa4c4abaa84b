package lorletro.modmigrator;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubs.ModSites;

/**
 * The stand-in game run as a player runs it, in its own process on a game folder, and the small
 * mod jars and catalog that the tests need.
 */
final class Game implements AutoCloseable {
    /**
     * Every line the game printed, kept for failure messages and for lines such as "open <url>".
     */
    final List<String> transcript = new ArrayList<>();
    private final Process process;
    private final PrintWriter in;
    private final BufferedReader out;

    /** Starts the game on the folder; each setting is a -D option, ZENITY_CANCEL=1 an environment variable. */
    Game(Path gameDir, String... settings) throws IOException {
        // Uses the test's own java and class path, so the game runs the classes the tests were
        // built with.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        ProcessBuilder pb = new ProcessBuilder();
        for (String s : settings) {
            // Any setting starting with ZENITY_CANCEL sets the variable to 1, whatever follows the
            // name.
            if (s.startsWith("ZENITY_CANCEL")) pb.environment().put("ZENITY_CANCEL", "1");
            else cmd.add("-D" + s);
        }
        cmd.addAll(List.of("net.minecraft.client.main.Main", "--gameDir", gameDir.toString()));
        // Error output goes straight to the test's console. A pipe nobody reads could fill and
        // stall the game.
        process = pb.command(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    void send(String command) {
        // One command per line: render, wait S, click X Y, type T, back N, scroll X Y D, quit.
        in.println(command);
    }

    /** What the screen draws now: its title line first, then "X Y text" lines. */
    List<String> render() throws IOException {
        send("render");
        List<String> screen = new ArrayList<>();
        // A null line means the game exited. Lines before the last "screen: " line are kept in the
        // transcript only.
        for (String line; (line = out.readLine()) != null && !line.equals("end of screen"); ) {
            transcript.add(line);
            if (line.startsWith("screen: ")) screen.clear();
            screen.add(line);
        }
        return screen;
    }

    /** Renders until a line holds the text, letting the game run between tries. */
    List<String> await(String text) throws IOException {
        List<String> screen = List.of();
        // 150 tries with 0.1 s waits give the game about 15 seconds.
        for (int i = 0; i < 150; i++) {
            screen = render();
            if (screen.stream().anyMatch(l -> l.contains(text))) return screen;
            send("wait 0.1");
        }
        // fail always throws, so this return only gives the method its type.
        return fail("no \"" + text + "\" on " + String.join("\n", screen));
    }

    /** Clicks the first text drawn that starts with the given one. */
    void click(String text) throws IOException {
        List<String> screen = render();
        for (String line : screen) {
            // The limit of 3 keeps spaces inside the text, e.g. "111 52 Alpha Mod" splits into
            // 111, 52, "Alpha Mod".
            String[] p = line.split(" ", 3);
            if (p.length == 3 && p[2].startsWith(text)) {
                // One pixel in from the text's corner so the click lands inside it.
                send("click " + (Integer.parseInt(p[0]) + 1) + " " + (Integer.parseInt(p[1]) + 1));
                return;
            }
        }
        fail("no \"" + text + "\" to click on " + String.join("\n", screen));
    }

    /** Types the version and presses Search. */
    List<String> search(String version, String awaited) throws IOException {
        // The empty version field is found by its placeholder text.
        click("e.g. 1.20.1");
        send("type " + version);
        click("[Search]");
        return await(awaited);
    }

    @Override
    public void close() throws Exception {
        send("quit");
        // Output is read to its end before waiting. The game can't block on a full pipe, and its
        // last lines reach the transcript.
        for (String line; (line = out.readLine()) != null; ) transcript.add(line);
        process.waitFor();
    }

    /** A mod jar holding its fabric.mod.json, and an icon when asked. */
    static Path modJar(Path file, String id, String name, String version, boolean icon) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The values are spliced in unescaped, so they must hold no quotes or backslashes.
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"version\":\"" + version + "\""
                    + (icon ? ",\"icon\":\"assets/" + id + "/icon.png\"}" : "}")).getBytes(StandardCharsets.UTF_8));
            if (icon) {
                zip.putNextEntry(new ZipEntry("assets/" + id + "/icon.png"));
                // A blank 4x4 PNG is enough to count as an icon.
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip);
            }
        }
        return file;
    }

    /**
     * Installs six mods in ROOT/game/mods and serves ROOT/catalog with the CurseForge key. Lithium
     * has a Fabric build for 1.20.1, Sodium only its equivalent Embeddium, Mod Menu only a Forge
     * build, Mystery is unknown; CF Only and Manual Mod are on CurseForge alone, Manual Mod's
     * file for manual download only. Fabric API (Modrinth) and Architectury (CurseForge) share
     * lib.jar; CF Only needs Lithium's CurseForge file too. CurseForge takes the key "right-key";
     * the game's config holds the one given.
     */
    static ModSites sites(Path root, String key) throws Exception {
        Path catalog = root.resolve("catalog");
        Path mods = Files.createDirectories(root.resolve("game/mods"));
        // Columns: id, name, version, and "i" when the jar is installed. The newer build of each
        // mod is the installed one.
        String[][] jars = {
                {"lithium", "Lithium", "0.11.2", "i"}, {"lithium", "Lithium", "0.11.0", ""},
                {"sodium", "Sodium", "0.5.8", "i"}, {"embeddium", "Embeddium", "0.3.0", ""},
                {"modmenu", "Mod Menu", "11.0", "i"}, {"modmenu", "Mod Menu", "7.2", ""},
                {"cfonly", "CF Only", "2.0", "i"}, {"cfonly", "CF Only", "1.5", ""},
                {"manual", "Manual Mod", "3.0", "i"}, {"manual", "Manual Mod", "2.5", ""},
                {"lib", "Lib", "1", ""}};
        for (String[] j : jars) {
            Path jar = modJar(catalog.resolve(j[0] + "-" + j[2] + ".jar"), j[0], j[1], j[2], false);
            // Installed copies are named id.jar, catalog files id-version.jar.
            if (!j[3].isEmpty()) Files.copy(jar, mods.resolve(j[0] + ".jar"));
        }
        // One lib.jar serves Fabric API on both sites and Architectury, so identical bytes get two
        // names in the results.
        Files.move(catalog.resolve("lib-1.jar"), catalog.resolve("lib.jar"));
        // Installed only and absent from the catalog, so no site knows it.
        modJar(mods.resolve("mystery.jar"), "mystery", "Mystery", "1.0", false);
        // Entries with "id" are Modrinth projects, and those with "cf_id" are CurseForge ones. CF
        // Only 1.5 requires 200, 300 and 400.
        Files.writeString(catalog.resolve("catalog.json"), """
            [{"id": "LITH", "slug": "lithium", "title": "Lithium", "versions": [
               {"version_number": "0.11.2", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "lithium-0.11.2.jar"},
               {"version_number": "0.11.0", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "lithium-0.11.0.jar", "requires": ["FAPI"]}]},
             {"id": "SOD", "slug": "sodium", "title": "Sodium", "versions": [
               {"version_number": "0.5.8", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "sodium-0.5.8.jar"}]},
             {"id": "EMB", "slug": "embeddium", "title": "Embeddium", "versions": [
               {"version_number": "0.3.0", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "embeddium-0.3.0.jar", "requires": ["FAPI", "LITH"]}]},
             {"id": "MENU", "slug": "modmenu", "title": "Mod Menu", "versions": [
               {"version_number": "11.0", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "modmenu-11.0.jar"},
               {"version_number": "7.2", "loaders": ["forge"], "game_versions": ["1.20.1"], "file": "modmenu-7.2.jar"}]},
             {"id": "FAPI", "slug": "fabric-api", "title": "Fabric API", "versions": [
               {"version_number": "0.92.0", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "lib.jar"}]},
             {"cf_id": 100, "cf_name": "CF Only", "website": "https://cf.example/cfonly", "versions": [
               {"version_number": "2.0", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "cfonly-2.0.jar"},
               {"version_number": "1.5", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "cfonly-1.5.jar", "cf_requires": [200, 300, 400]}]},
             {"cf_id": 101, "cf_name": "Manual Mod", "website": "https://cf.example/manual", "versions": [
               {"version_number": "3.0", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "manual-3.0.jar"},
               {"version_number": "2.5", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "manual-2.5.jar", "cf_downloadable": false}]},
             {"cf_id": 200, "cf_name": "Architectury", "website": "https://cf.example/arch", "versions": [
               {"version_number": "9.0", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "lib.jar"}]},
             {"cf_id": 300, "cf_name": "Fabric API", "website": "https://cf.example/fapi", "versions": [
               {"version_number": "0.92.0+cf", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "lib.jar"}]},
             {"cf_id": 400, "cf_name": "Lithium", "website": "https://cf.example/lithium", "versions": [
               {"version_number": "0.11.0+cf", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "lithium-0.11.0.jar"}]}]
            """);
        Files.createDirectories(root.resolve("game/config"));
        // The site always expects "right-key", so any other key here tests a refusal.
        Files.writeString(root.resolve("game/config/modmigrator.properties"), "curseforge-api-key=" + key + "\n");
        // Port 0 lets the system pick a free port.
        return ModSites.start(catalog, 0, "right-key");
    }
}
