/*
 * Adds a 20x20 icon button to the title screen, and to the pause screen when the settings allow,
 * placed beside the mods button. On the pause screen it falls back to the return-to-menu or
 * disconnect button. After a screen finishes initialising, the handler scans its visible widgets
 * for that anchor, then searches leftward in the same row for a free slot. It adds a button there
 * that opens the config menu with the current screen as parent. The button draws the stabilizer
 * controller item in place of its text label.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class FireControlConfigButton extends Button {
    /**
     * Built on the first render and reused on every later frame.
     */
    private ItemStack icon;

    private FireControlConfigButton(int x, int y, Screen parent) {
        // The 20x20 size must match the slot search in addToMenus. The click opens the menu with
        // the screen the button sits on as parent, so closing the menu returns there.
        super(x, y, 20, 20, FireControlConfigMenu.text("title"),
            button -> Minecraft.getInstance().setScreen(new FireControlConfigMenu(parent)), DEFAULT_NARRATION);
        setTooltip(Tooltip.create(FireControlConfigMenu.text("title")));
    }

    @SubscribeEvent
    public static void addToMenus(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        boolean pauseMenu = screen instanceof PauseScreen;
        if (!(screen instanceof TitleScreen) && !pauseMenu) {
            return;
        }
        if (pauseMenu && !FireControlSettings.showPauseButton()) {
            return;
        }
        // Stops early if the listener list already holds one of these buttons, so a second one is
        // never added.
        if (event.getListenersList().stream().anyMatch(FireControlConfigButton.class::isInstance)) {
            return;
        }

        AbstractWidget anchor = null;
        AbstractWidget disconnect = null;
        // A visible widget counts as the mods anchor by its shown text (the translated mods label,
        // or "Mod"/"Mods" in any case) or by its translation key. Later matches overwrite earlier
        // ones, so the last matching widget wins.
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget && widget.visible) {
                String label = widget.getMessage().getString();
                if (label.equals(Component.translatable("fml.menu.mods").getString())
                        || label.equalsIgnoreCase("Mod") || label.equalsIgnoreCase("Mods")) {
                    anchor = widget;
                }
                if (widget.getMessage().getContents() instanceof TranslatableContents translated) {
                    String key = translated.getKey();
                    if (key.equals("fml.menu.mods")) {
                        anchor = widget;
                    }
                    if (key.equals("menu.returnToMenu") || key.equals("menu.disconnect")) {
                        disconnect = widget;
                    }
                }
            }
        }
        // The disconnect fallback applies only on the pause screen, so a title screen without a
        // mods button gets no button.
        if (anchor == null && pauseMenu) {
            anchor = disconnect;
        }
        if (anchor == null) {
            return;
        }

        // Step left of the anchor until a free 20x20 slot is found
        int x = anchor.getX() - 24;
        int y = anchor.getY();
        // Each pass tests the candidate rectangle against every visible widget and moves 24 left
        // on the first overlap. For example, with the anchor at x=100 the candidates are 76, 52,
        // 28, 4, then -20, where the loop stops.
        while (true) {
            boolean occupied = false;
            for (GuiEventListener listener : event.getListenersList()) {
                if (listener instanceof AbstractWidget other && other.visible
                        && x < other.getRight() && x + 20 > other.getX()
                        && y < other.getBottom() && y + 20 > other.getY()) {
                    x -= 24;
                    occupied = true;
                    break;
                }
            }
            if (!occupied || x < 0) {
                break;
            }
        }
        // If no free slot was found to the left, the button goes 4 pixels right of the anchor,
        // clamped so its 20-pixel width stays on screen.
        if (x < 0) {
            x = Math.min(screen.width - 20, anchor.getRight() + 4);
        }
        event.addListener(new FireControlConfigButton(x, y, screen));
    }

    @Override
    public void renderString(GuiGraphics graphics, Font font, int color) {
        if (icon == null) {
            icon = new ItemStack((ItemLike) ModItems.STABILIZER_CONTROLLER.get());
        }
        // The 2-pixel offset centres the 16x16 item in the 20x20 button. Overriding renderString
        // means the text label is never drawn.
        graphics.renderItem(icon, getX() + 2, getY() + 2);
    }
}
