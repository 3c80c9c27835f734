// Stand-in for net.minecraft.client.gui.screens.TitleScreen (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The main menu; the stand-in lays out its first three rows of buttons, the third being NeoForge's mod list. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int top = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> { }).bounds(width / 2 - 100, top, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> { }).bounds(width / 2 - 100, top + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"), button -> { }).bounds(width / 2 - 100, top + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), button -> { }).bounds(width / 2 + 2, top + 48, 98, 20).build());
    }
}
