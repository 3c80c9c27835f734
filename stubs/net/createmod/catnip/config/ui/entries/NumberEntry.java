// Stand-in for catnip's NumberEntry (not served by any registry): the row the config screen builds for a number value.
package net.createmod.catnip.config.ui.entries;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A row with a text field for an int, long or double config value. Text that is no number of the
 * value's type, or that the spec rejects (out of range), records no edit.
 */
public class NumberEntry<T extends Number> extends ValueEntry<T> {
    protected EditBox textField;

    public NumberEntry(String label, ModConfigSpec.ConfigValue<T> value, ModConfigSpec.ValueSpec spec) {
        super(label, value, spec);
        textField = new EditBox(Minecraft.getInstance().font, 0, 0, 60, 16, Component.empty());
        textField.setResponder(text -> {
            T number = parse(text);
            if (number != null && spec.test(number)) setValue(number);
        });
        listeners.add(textField);
        onValueChange();
    }

    @SuppressWarnings("unchecked")
    protected T parse(String text) {
        try {
            Object example = value.getDefault();
            if (example instanceof Integer) return (T) Integer.valueOf(text.trim());
            if (example instanceof Long) return (T) Long.valueOf(text.trim());
            return (T) Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onValueChange(T newValue) {
        super.onValueChange(newValue);
        // Text that already reads as the value stays as typed.
        if (!newValue.equals(parse(textField.getValue()))) textField.setValue(String.valueOf(newValue));
    }
}
