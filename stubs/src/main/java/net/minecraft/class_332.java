package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's draw context (not the game's code): it keeps what is drawn as lines,
 * "X Y text" for each text and "X Y texture ID" for each texture, so the screen can be read.
 * Fills draw nothing readable; the scissor leaves out what starts outside it.
 */
public final class class_332 {
    private final List<String> lines = new ArrayList<>();
    private int[] scissor;

    public List<String> lines() {
        return lines;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        String s = text.getString();
        if (!s.isEmpty() && visible(x, y)) lines.add(x + " " + y + " " + s);
        return x + s.length() * class_327.CHAR_W;
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_27535(font, text, centerX - font.method_27525(text) / 2, y, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        scissor = new int[]{x1, y1, x2, y2};
    }

    public void method_44380() {
        scissor = null;
    }

    public void method_25293(class_2960 id, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        boolean known = class_310.method_1551().method_1531().textures.containsKey(id);
        if (visible(x, y)) lines.add(x + " " + y + (known ? " texture " : " missing texture ") + id);
    }

    private boolean visible(int x, int y) {
        return scissor == null || (x >= scissor[0] && x < scissor[2] && y >= scissor[1] && y < scissor[3]);
    }
}
