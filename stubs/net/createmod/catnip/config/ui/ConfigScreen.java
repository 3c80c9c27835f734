// Stand-in for catnip's ConfigScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base of the config screens: the id of the mod being edited and the shared cog animation. */
public abstract class ConfigScreen extends Screen {
    public static String modID;
    public static final LerpedFloat cogSpin = LerpedFloat.linear().startWithValue(0);

    protected final Screen parent;

    protected ConfigScreen(Screen parent) {
        super(Component.empty());
        this.parent = parent;
    }

    /** Turns a config key such as "maxEditBlocks" or "max_edit_blocks" into "Max Edit Blocks". */
    public static String toHumanReadable(String key) {
        StringBuilder words = new StringBuilder();
        boolean startWord = true;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_' || c == ' ' || c == '.') {
                startWord = true;
                continue;
            }
            if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(key.charAt(i - 1))) startWord = true;
            if (startWord && !words.isEmpty()) words.append(' ');
            words.append(startWord ? Character.toUpperCase(c) : c);
            startWord = false;
        }
        return words.toString();
    }

    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
