// Stand-in for catnip's BaseConfigScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import net.createmod.catnip.gui.widget.BoxWidget;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Entry screen listing the client, common and server configs of one mod. Its widgets are laid out
 * at fixed offsets from the screen centre.
 */
public class BaseConfigScreen extends ConfigScreen {
    public static final Color COLOR_TITLE_A = new Color(0xFF_FF_92_A9);
    public static final Color COLOR_TITLE_B = new Color(0xFF_B1_9D_FF);
    public static final Color COLOR_TITLE_C = new Color(0xFF_92_C8_FF);

    protected final String id;
    protected ModConfigSpec clientSpec;
    protected ModConfigSpec commonSpec;
    protected ModConfigSpec serverSpec;

    public BaseConfigScreen(Screen parent, String modID) {
        super(parent);
        this.id = modID;
    }

    public BaseConfigScreen withSpecs(ModConfigSpec client, ModConfigSpec common, ModConfigSpec server) {
        clientSpec = client;
        commonSpec = common;
        serverSpec = server;
        return this;
    }

    protected void init() {
        super.init();
        int top = height / 2 - 45;
        addRenderableWidget(new BoxWidget(-5, height / 2 - 110, 0, 0));
        addRenderableWidget(new BoxWidget(width / 2 - 100, top, 200, 16));
        addRenderableWidget(new BoxWidget(width / 2 - 100, top + 30, 200, 16));
        addRenderableWidget(new BoxWidget(width / 2 - 100, top + 60, 200, 16));
        addRenderableWidget(new BoxWidget(width / 2 - 100, top + 120, 200, 16));
        addRenderableWidget(new BoxWidget(width / 2 - 134, height / 2, 20, 20));
    }
}
