package net.minecraft;

/**
 * Stand-in for the game's text (not the game's code): a literal or a translation key with its
 * arguments, resolved through the assets' en_us.json files on the class path.
 */
public interface class_2561 {

    /** The text resolved, its appended parts included. */
    String getString();

    /** A copy that can grow without touching this one. */
    class_5250 method_27661();

    static class_5250 method_43471(String key) {
        return new class_5250(key, null);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key, null, args);
    }

    static class_5250 method_43470(String literal) {
        return new class_5250(null, literal);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
