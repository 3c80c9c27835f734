// Stand-in for catnip's ValueEntry (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui.entries;

import net.createmod.catnip.config.ui.ConfigScreenList;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A row editing one config value. */
public class ValueEntry<T> extends ConfigScreenList.LabeledEntry {
    protected ModConfigSpec.ConfigValue<T> value;
    protected ModConfigSpec.ValueSpec spec;

    public ValueEntry(String label, ModConfigSpec.ConfigValue<T> value, ModConfigSpec.ValueSpec spec) {
        super(label);
        this.value = value;
        this.spec = spec;
    }

    public void onValueChange() {
        onValueChange(value.get());
    }

    public void onValueChange(T newValue) {
    }
}
