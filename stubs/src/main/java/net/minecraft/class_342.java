package net.minecraft;

import java.util.function.Consumer;

/**
 * Stand-in for the game's text field (not the game's code): drawn as its text, or its
 * placeholder while empty, with "_" while focused. Typing appends up to the maximum length.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> listener;
    boolean focused;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 label) {
        super(x, y, width, height, label);
    }

    public void method_1880(int maxLength) {
        // Text already longer is kept here; the game's text field cuts it to the new maximum
        // length.
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public String method_1882() {
        return text;
    }

    /** Typed characters, as far as the maximum length allows. */
    public void type(String typed) {
        method_1852(text + typed);
    }

    public void backspace(int count) {
        method_1852(text.substring(0, Math.max(0, text.length() - count)));
    }

    private void changed() {
        if (listener != null) listener.accept(text);
    }

    @Override
    public void render(class_332 g, class_327 font) {
        String shown = text.isEmpty() && placeholder != null && !focused ? placeholder.getString() : text;
        g.method_27535(font, class_2561.method_43470(shown + (focused ? "_" : "")), x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }

    @Override
    protected void click() {
        focused = true;
    }
}
