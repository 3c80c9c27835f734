// Stand-in for catnip's TextStencilElement (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text element; the stand-in holds its text and centring. */
public class TextStencilElement extends DelegatedStencilElement {
    protected final Font font;
    protected Component component;
    protected boolean centerVertically;
    protected boolean centerHorizontally;

    public TextStencilElement(Font font, Component component) {
        this.font = font;
        this.component = component;
    }

    public TextStencilElement withText(Component component) {
        this.component = component;
        return this;
    }

    public TextStencilElement centered(boolean vertical, boolean horizontal) {
        centerVertically = vertical;
        centerHorizontally = horizontal;
        return this;
    }
}
