// Stand-in for net.minecraft.client.gui.components.CycleButton (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button that steps through a list of values on each press and reports the new value. */
public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final Function<T, Tooltip> tooltip;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component message, List<T> values, T value,
            Function<T, Component> valueText, Function<T, Tooltip> tooltip, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.values = values;
        this.valueText = valueText;
        this.tooltip = tooltip;
        this.onValueChange = onValueChange;
        show(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    @Override
    public void onPress() {
        // Always steps forward in this stub, whereas Minecraft steps backward while Shift is held.
        int index = values.indexOf(value);
        show(values.get((index + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public T getValue() {
        return value;
    }

    private void show(T next) {
        value = next;
        setMessage(valueText.apply(next));
        setTooltip(tooltip.apply(next));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initialValue;
        private Function<T, Tooltip> tooltip = value -> null;

        public Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * Does nothing in this stub, where the message is always the value's text alone; in
         * Minecraft, without this call, the message shows the button's caption followed by the
         * value.
         */
        public Builder<T> displayOnlyValue() {
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message,
                OnValueChange<T> onValueChange) {
            T initial = initialValue != null ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, message, values, initial, valueText, tooltip, onValueChange);
        }
    }
}
