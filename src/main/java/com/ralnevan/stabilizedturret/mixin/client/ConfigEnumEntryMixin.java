/*
 * Lets the fire control config screen replace the text an enum config row shows for its value. The
 * screen installs a translation function through the ConfigEnumRow interface. After each value
 * change, the row's value text is rewritten with that function's result.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.FireControlConfigScreen;

import java.util.function.Function;

import net.createmod.catnip.config.ui.entries.EnumEntry;
import net.createmod.catnip.gui.element.TextStencilElement;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EnumEntry.class, remap = false)
public abstract class ConfigEnumEntryMixin implements FireControlConfigScreen.ConfigEnumRow {

    @Shadow
    protected TextStencilElement valueText;

    /**
     * Stays null until the screen sets it, and while null the row keeps its default value text.
     */
    @Unique
    private Function<Enum<?>, MutableComponent> fireControl$translation;

    @Override
    public void fireControl$setTranslation(Function<Enum<?>, MutableComponent> translation) {
        fireControl$translation = translation;
    }

    /**
     * TAIL injection, so it overwrites whatever text the original onValueChange has just written.
     */
    @Inject(method = "onValueChange(Ljava/lang/Enum;)V", at = @At("TAIL"))
    private void fireControl$translateValue(Enum<?> value, CallbackInfo callback) {
        if (fireControl$translation != null)
            valueText.withText(fireControl$translation.apply(value));
    }
}
