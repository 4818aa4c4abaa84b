package net.minecraft;

/** Stand-in for the game's dynamic texture (not the game's code): an image held for drawing. */
public final class class_1043 {
    final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }
}
