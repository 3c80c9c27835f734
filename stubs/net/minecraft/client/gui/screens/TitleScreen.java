// Stand-in for net.minecraft.client.gui.screens.TitleScreen (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
