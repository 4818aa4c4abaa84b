package net.minecraft;

import java.util.function.Function;

/**
 * Stand-in for the game's cycling button (not the game's code): a click steps to the next value
 * and calls the callback.
 */
public class class_5676<T> extends class_339 {
    private final T[] values;
    private final Function<T, class_2561> valueText;
    private final UpdateCallback<T> callback;
    private int index;

    private class_5676(Builder<T> b, int x, int y, int width, int height, class_2561 optionText,
                       UpdateCallback<T> callback) {
        super(x, y, width, height, optionText);
        this.values = b.values;
        this.valueText = b.valueText;
        this.callback = callback;
        this.index = Math.max(0, java.util.Arrays.asList(values).indexOf(b.initial));
        showValue();
    }

    public static <T> Builder<T> method_32606(Function<T, class_2561> valueText) {
        return new Builder<>(valueText);
    }

    public T method_32603() {
        return values[index];
    }

    @Override
    protected void click() {
        // A click always steps forward here; the game's button steps back while Shift is held.
        index = (index + 1) % values.length;
        showValue();
        callback.onValueChange(this, method_32603());
    }

    private void showValue() {
        message = valueText.apply(method_32603());
    }

    public interface UpdateCallback<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, class_2561> valueText;
        private T[] values;
        private T initial;

        private Builder(Function<T, class_2561> valueText) {
            this.valueText = valueText;
        }

        public Builder<T> method_32624(T[] values) {
            this.values = values;
            return this;
        }

        public Builder<T> method_32619(T initial) {
            this.initial = initial;
            return this;
        }

        /**
         * This does nothing here, where only the value is ever shown; the game's button shows the
         * option name before the value unless this is called.
         */
        public Builder<T> method_32616() {
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText,
                                          UpdateCallback<T> callback) {
            return new class_5676<>(this, x, y, width, height, optionText, callback);
        }
    }
}
