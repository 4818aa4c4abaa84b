package net.minecraft;

import java.net.URI;

/** Stand-in for the game's utilities (not the game's code): the operating system's link opener. */
public final class class_156 {

    private class_156() {}

    public static class_158 method_668() {
        return class_158.LINUX;
    }

    public enum class_158 {
        LINUX;

        /** There is no browser here: the link is printed as "open URI". */
        public void method_673(URI uri) {
            System.out.println("open " + uri);
        }
    }
}
