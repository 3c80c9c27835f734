/*
 * Keeps the last remaining-round count sent by the server and draws it beside a cartridge icon in
 * the lower-left corner while scoped. A count of -1 means hidden: accept stores -1 for payloads
 * that arrive outside scoped, non-pod view, and clear resets the count to -1. visible rechecks the
 * scope, pod-view and weapon-view states on every frame, so a stale count is never shown. The icon
 * stack is created on the first draw and reused afterwards.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.ScopeAmmoPayload;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Client-only display of the remaining-round count supplied by the server. The item icon is a
 * cached medium-calibre APFSDS cartridge; the display is hidden in pod view.
 */
public final class ScopeAmmoHud {

    private static int remaining = -1;
    private static ItemStack icon = ItemStack.EMPTY;

    public static void accept(ScopeAmmoPayload payload) {
        remaining = ClientAimState.isScoped() && !ClientAimState.isPodView() ? payload.remaining() : -1;
    }

    static void clear() {
        remaining = -1;
    }

    static boolean visible() {
        return remaining >= 0 && ClientAimState.isScoped() && !ClientAimState.isPodView()
                && !ClientWeaponViewState.isActive();
    }

    static void draw(GuiGraphics graphics) {
        if (!visible()) {
            return;
        }
        if (icon.isEmpty()) {
            icon = ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance();
        }
        // Sizes follow GUI height against 800. At a guiHeight of 400 the icon draws at 1x (2 ×
        // 0.5), 56 units above the bottom edge.
        float scale = graphics.guiHeight() / 800.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(12.0F, graphics.guiHeight() - 112.0F * scale, 0.0F);
        graphics.pose().scale(2.0F * scale, 2.0F * scale, 1.0F);
        graphics.renderItem(icon, 0, 0);
        graphics.drawString(Minecraft.getInstance().font, Integer.toString(remaining), 20, 4, 0xFFFFFFFF, true);
        graphics.pose().popPose();
    }

    private ScopeAmmoHud() {
    }
}
