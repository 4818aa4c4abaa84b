/*
 * Client entry point that runs Config.ensure at startup and registers a listener for screen
 * initialisation. When the screen is a class_442, the listener adds a 120 by 20 button at (4, 4).
 * The button passes a new MigratorScreen, built around the current screen, to mc.method_1507.
 */
package lorletro.modmigrator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_442;

@Environment(EnvType.CLIENT)
public class ModMigratorClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Config.ensure();
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (screen instanceof class_442) {
                class_4185 btn = class_4185.method_46430(
                                class_2561.method_43471("modmigrator.button"),
                                b -> mc.method_1507(new MigratorScreen(screen)))
                        .method_46434(4, 4, 120, 20)
                        .method_46431();
                Screens.getButtons(screen).add(btn);
            }
        });
    }
}
