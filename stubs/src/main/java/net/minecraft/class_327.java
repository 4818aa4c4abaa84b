package net.minecraft;

/** Stand-in for the game's font (not the game's code): every character 6 pixels wide. */
public final class class_327 {
    static final int CHAR_W = 6;

    public int method_27525(class_2561 text) {
        return text.getString().length() * CHAR_W;
    }

    /** The start of the string that fits in the width. */
    public String method_27523(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / CHAR_W)));
    }
}
