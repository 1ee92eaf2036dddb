// Stand-in for Minecraft's CycleButton: a button that steps through a list of values ("Label: value").
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component label, List<T> values, int index,
                        Function<T, Component> toText, OnValueChange<T> onValueChange) {
        super(x, y, w, h, Component.empty());
        this.label = label;
        this.values = values;
        this.index = index;
        this.toText = toText;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    public T getValue() {
        return values.get(index);
    }

    private void updateMessage() {
        setMessage(Component.literal(label.getString() + ": " + toText.apply(getValue()).getString()));
    }

    /**
     * Only a press steps the value in this stub; Minecraft's CycleButton also steps it when the
     * mouse wheel is scrolled over the button.
     */
    @Override
    public void onPress() {
        int step = Screen.hasShiftDown() ? -1 : 1;
        index = Math.floorMod(index + step, values.size());
        updateMessage();
        onValueChange.onValueChange(this, getValue());
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private List<T> values = List.of();
        private T initial;

        Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component label, OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, w, h, label, values, index, toText, onValueChange);
        }
    }
}
