// Stand-in for catnip's ConfigModListScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import net.minecraft.client.gui.screens.Screen;

/** Lists the mods with config screens; the stand-in lists none. */
public class ConfigModListScreen extends ConfigScreen {
    public ConfigModListScreen(Screen parent) {
        super(parent);
    }
}
