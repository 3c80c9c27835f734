// Stand-in for catnip's EnumEntry (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui.entries;

import net.createmod.catnip.gui.element.TextStencilElement;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A row cycling through the constants of an enum config value; shows the current constant. */
public class EnumEntry extends ValueEntry<Enum<?>> {
    protected TextStencilElement valueText;
    protected BoxWidget cycle;

    public EnumEntry(String label, ModConfigSpec.ConfigValue<Enum<?>> value, ModConfigSpec.ValueSpec spec) {
        super(label, value, spec);
        valueText = new TextStencilElement(Minecraft.getInstance().font, Component.empty());
        // Each press moves to the next constant, from the last back to the first.
        cycle = new BoxWidget(0, 0, 16, 16).withCallback(() -> {
            Enum<?>[] constants = getValue().getDeclaringClass().getEnumConstants();
            setValue(constants[(getValue().ordinal() + 1) % constants.length]);
        });
        listeners.add(cycle);
        onValueChange();
    }

    @Override
    public void onValueChange(Enum<?> newValue) {
        super.onValueChange(newValue);
        valueText.withText(Component.literal(newValue.name()));
    }
}
