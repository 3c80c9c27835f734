// Stand-in for catnip's BooleanEntry (not served by any registry): the row the config screen builds for a boolean value.
package net.createmod.catnip.config.ui.entries;

import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A row whose button toggles a boolean config value and shows its state. */
public class BooleanEntry extends ValueEntry<Boolean> {
    protected BoxWidget button;

    public BooleanEntry(String label, ModConfigSpec.ConfigValue<Boolean> value, ModConfigSpec.ValueSpec spec) {
        super(label, value, spec);
        button = new BoxWidget(0, 0, 35, 16).withCallback(() -> setValue(!getValue()));
        listeners.add(button);
        onValueChange();
    }

    @Override
    public void onValueChange(Boolean newValue) {
        super.onValueChange(newValue);
        button.setMessage(Component.literal(newValue ? "Enabled" : "Disabled"));
    }
}
