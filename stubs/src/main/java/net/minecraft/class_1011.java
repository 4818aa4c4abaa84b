package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for the game's native image (not the game's code): a PNG read with ImageIO. */
public final class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not an image");
        return new class_1011(image);
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }
}
