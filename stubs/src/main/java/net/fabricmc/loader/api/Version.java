package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's mod version (not Fabric's code). */
public interface Version {
    String getFriendlyString();
}
