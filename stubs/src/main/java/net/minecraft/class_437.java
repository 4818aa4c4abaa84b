package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's screen (not the game's code): a title and its widgets. */
public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;
    private final List<class_339> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.font();
        widgets.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<class_339> widgets() {
        return widgets;
    }

    public class_2561 title() {
        return field_22785;
    }

    /** The text field clicked last, while it keeps the focus. */
    public class_342 focused() {
        for (class_339 widget : widgets) if (widget instanceof class_342 field && field.focused) return field;
        return null;
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (class_339 widget : widgets) widget.render(g, field_22793);
    }

    /** Clicks the widget under the mouse, and says whether one took the click. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 widget : widgets) if (widget instanceof class_342 field) field.focused = false;
        for (class_339 widget : List.copyOf(widgets)) {
            if (button == 0 && widget.field_22763 && widget.contains(mouseX, mouseY)) {
                widget.click();
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolling never reaches a widget here; the game's screen passes it to the element under the
     * mouse.
     */
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(new class_442());
    }
}
