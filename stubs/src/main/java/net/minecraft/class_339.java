package net.minecraft;

/**
 * Stand-in for the game's widget base (not the game's code): a box with a message, drawn as
 * "[message]", with " (inactive)" after it while it can't be used.
 */
public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected class_2561 message;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void render(class_332 g, class_327 font) {
        String label = "[" + message.getString() + "]" + (field_22763 ? "" : " (inactive)");
        g.method_27534(font, class_2561.method_43470(label), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A left click on this active widget. */
    protected abstract void click();
}
