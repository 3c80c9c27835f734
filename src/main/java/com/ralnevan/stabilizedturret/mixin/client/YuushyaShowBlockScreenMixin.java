/*
 * Adds the same cannon-type toggle to the show block editing screen, labelled none or medium
 * barrel. The initial value is read from the block state when init finishes. Each change
 * recomputes the label-based width and clamped X position, then asks the server to apply the new
 * type at the block's position.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.ralnevan.stabilizedturret.network.SetYuushyaCannonTypePayload;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.gui.showblock.ShowBlockScreen;

import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShowBlockScreen.class)
public abstract class YuushyaShowBlockScreenMixin extends Screen {
    /**
     * Shadowed so the button works on the show block this screen was opened for.
     */
    @Shadow
    @Final
    private ShowBlockEntity blockEntity;

    protected YuushyaShowBlockScreenMixin(Component title) {
        super(title);
    }

    /**
     * Runs after the screen's own init, so this widget is added after its existing widgets.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void stabilizedTurret$addCannonTypeSelector(CallbackInfo ci) {
        boolean enabled = YuushyaCannonCompat.isBarrel(this.blockEntity.getBlockState());
        int width = stabilizedTurret$buttonWidth(enabled);
        CycleButton<Boolean> button = CycleButton.<Boolean>builder(this::stabilizedTurret$cannonTypeText)
            .displayOnlyValue()
            .withValues(false, true)
            .withInitialValue(enabled)
            .withTooltip(type -> Tooltip.create(Component.translatable("gui.create_fire_control.yuushya_cannon_type.tooltip")))
            .create(stabilizedTurret$buttonX(width), 10, width, 20, Component.empty(), (selectedButton, value) -> {
                int nextWidth = stabilizedTurret$buttonWidth(value);
                selectedButton.setWidth(nextWidth);
                selectedButton.setX(stabilizedTurret$buttonX(nextWidth));
                // Only the position and boolean are sent; the server side decides how the block
                // changes.
                PacketDistributor.sendToServer(new SetYuushyaCannonTypePayload(this.blockEntity.getBlockPos(), value));
            });
        this.addRenderableWidget(button);
    }

    @Unique
    private Component stabilizedTurret$cannonTypeText(boolean barrel) {
        // True maps to the medium barrel label and false to none, matching the false-then-true
        // cycle order.
        return Component.translatable(barrel
            ? "gui.create_fire_control.yuushya_cannon_type.medium_barrel"
            : "gui.create_fire_control.yuushya_cannon_type.none");
    }

    @Unique
    private int stabilizedTurret$buttonWidth(boolean enabled) {
        // The 12 added pixels pad the label; a 60-pixel label makes a 72-wide button.
        return this.font.width(stabilizedTurret$cannonTypeText(enabled)) + 12;
    }

    @Unique
    private int stabilizedTurret$buttonX(int buttonWidth) {
        // With a 500-wide screen and a 72-wide button, centring gives 214, so the 252 floor keeps
        // the button clear of the screen's left-hand controls.
        return Math.max(252, (this.width - buttonWidth) / 2);
    }
}
