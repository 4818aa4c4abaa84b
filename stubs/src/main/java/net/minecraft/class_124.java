package net.minecraft;

/** Stand-in for the game's text formatting (not the game's code): only bold is used. */
public enum class_124 {
    field_1067
}
