// Stand-in for net.minecraft.client.gui.screens.PauseScreen (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The pause menu; the stand-in lays out its first and last buttons. */
public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> { }).bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), button -> { }).bounds(width / 2 - 102, height / 4 + 104, 204, 20).build());
    }
}
