package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint (not Fabric's code). */
public interface ClientModInitializer {
    void onInitializeClient();
}
