package net.fabricmc.api;

/** Stand-in for Fabric Loader's environment type (not Fabric's code). */
public enum EnvType {
    CLIENT
}
