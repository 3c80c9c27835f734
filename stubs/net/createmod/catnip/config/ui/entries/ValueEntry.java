// Stand-in for catnip's ValueEntry (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui.entries;

import net.createmod.catnip.config.ui.ConfigHelper;
import net.createmod.catnip.config.ui.ConfigScreenList;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A row editing one config value; an edit is kept in {@link ConfigHelper#changes} until saved. */
public class ValueEntry<T> extends ConfigScreenList.LabeledEntry {
    protected ModConfigSpec.ConfigValue<T> value;
    protected ModConfigSpec.ValueSpec spec;
    protected final String path;

    public ValueEntry(String label, ModConfigSpec.ConfigValue<T> value, ModConfigSpec.ValueSpec spec) {
        super(label);
        this.value = value;
        this.spec = spec;
        this.path = String.join(".", value.getPath());
    }

    /** Records the edit; an edit back to the saved value is no longer pending. */
    public void setValue(T newValue) {
        if (newValue.equals(value.get())) ConfigHelper.changes.remove(path);
        else ConfigHelper.changes.put(path, newValue);
        onValueChange(newValue);
    }

    /** The pending value, or the saved one. */
    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) ConfigHelper.getValue(path, value);
    }

    public void onValueChange() {
        onValueChange(getValue());
    }

    public void onValueChange(T newValue) {
    }
}
