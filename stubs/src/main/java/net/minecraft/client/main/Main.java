package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Stand-in game (not the game's code). It loads the mods, shows the title screen, then takes typed
 * commands from standard input, one a line, running the game thread's queued work between them:
 * render, click X Y, scroll X Y N, type TEXT, back N, wait S, quit.
 * Options: --gameDir DIR (default: the current folder), --width W and --height H (854 by 480).
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        int width = 854;
        int height = 480;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                default -> System.out.println("unknown option " + args[i]);
            }
        }
        FabricLoader.launch(gameDir);
        class_310 client = new class_310(width, height);
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        client.method_1507(new class_442());
        System.out.println("game started in " + FabricLoader.getInstance().getGameDir());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            client.runTasks(0);
            String[] w = line.trim().split(" ", 2);
            class_437 screen = client.screen();
            switch (w[0]) {
                case "" -> { }
                case "render" -> {
                    class_332 g = new class_332();
                    screen.method_25394(g, -1, -1, 0);
                    System.out.println("screen: " + screen.title().getString());
                    g.lines().forEach(System.out::println);
                    System.out.println("end of screen");
                }
                case "click" -> {
                    double[] p = numbers(w[1]);
                    screen.method_25402(p[0], p[1], 0);
                }
                case "scroll" -> {
                    double[] p = numbers(w[1]);
                    screen.method_25401(p[0], p[1], 0, p[2]);
                }
                case "type", "back" -> {
                    class_342 field = screen.focused();
                    if (field == null) System.out.println("no text field is focused");
                    else if (w[0].equals("type")) field.type(w.length > 1 ? w[1] : "");
                    else field.backspace(Integer.parseInt(w[1]));
                }
                case "wait" -> client.runTasks((long) (Double.parseDouble(w[1]) * 1000));
                case "quit" -> {
                    return;
                }
                default -> System.out.println("unknown command: " + line);
            }
            System.out.flush();
        }
    }

    private static double[] numbers(String text) {
        String[] parts = text.trim().split("\\s+");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i]);
        return out;
    }
}
