// Stand-in for net.minecraft.client.gui.screens.PauseScreen (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }
}
