/*
 * Adds a cannon-type toggle to the item block editing screen so the edited block can be marked as
 * a medium barrel or cleared. After the screen's own init, a two-state cycle button starts from
 * what the block state currently reports. Each click resizes and re-places the button to fit its
 * new label, then sends the block position and chosen value to the server. The width and X helpers
 * are always applied together, so the button stays centred on its text.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.ralnevan.stabilizedturret.network.SetYuushyaCannonTypePayload;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.gui.itemblock.ItemBlockScreen;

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

@Mixin(ItemBlockScreen.class)
public abstract class YuushyaItemBlockScreenMixin extends Screen {
    /**
     * Shadows the screen's own block entity, so the button reads and reports the same block the
     * screen is editing.
     */
    @Shadow
    @Final
    private ItemBlockEntity blockEntity;

    protected YuushyaItemBlockScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injected at the tail of init, so the button is added after the screen's own widgets and
     * starts from the block state at that moment.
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
                // The client only changes the label locally; the block's real state changes
                // through this payload.
                PacketDistributor.sendToServer(new SetYuushyaCannonTypePayload(this.blockEntity.getBlockPos(), value));
            });
        this.addRenderableWidget(button);
    }

    @Unique
    private Component stabilizedTurret$cannonTypeText(boolean barrel) {
        return Component.translatable(barrel
            ? "gui.create_fire_control.yuushya_cannon_type.medium_barrel"
            : "gui.create_fire_control.yuushya_cannon_type.none");
    }

    @Unique
    private int stabilizedTurret$buttonWidth(boolean enabled) {
        // Label width plus 12 pixels of padding, so a 40-pixel label gives a 52-pixel button.
        return this.font.width(stabilizedTurret$cannonTypeText(enabled)) + 12;
    }

    @Unique
    private int stabilizedTurret$buttonX(int buttonWidth) {
        // Centres the button but never lets it start left of x 252. A 52-wide button sits at 294
        // on a 640-wide screen, while on a 400-wide screen centring gives 174 and it is held at
        // 252.
        return Math.max(252, (this.width - buttonWidth) / 2);
    }
}
