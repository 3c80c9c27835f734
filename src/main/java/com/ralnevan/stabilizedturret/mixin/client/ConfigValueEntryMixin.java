/*
 * Exposes a value config row's backing config entry and its label element to the fire control
 * config screen through the ConfigValueRow interface. The screen can then match rows to config
 * values and relabel them.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.FireControlConfigScreen;

import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.entries.ValueEntry;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ValueEntry.class, remap = false)
public abstract class ConfigValueEntryMixin<T> extends ConfigScreenList.LabeledEntry
    implements FireControlConfigScreen.ConfigValueRow {

    @Shadow
    protected ModConfigSpec.ConfigValue<T> value;

    /**
     * Present only to satisfy the LabeledEntry superclass constructor; a mixin class is never
     * instantiated on its own.
     */
    protected ConfigValueEntryMixin(String label) {
        super(label);
    }

    @Override
    public ModConfigSpec.ConfigValue<?> fireControl$configValue() {
        return value;
    }

    @Override
    public void fireControl$setLabel(net.minecraft.network.chat.MutableComponent text) {
        // Changes the text of the inherited label element in place.
        label.withText(text);
    }

}
