// Stand-in for catnip's BoxWidget (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.createmod.catnip.gui.element.DelegatedStencilElement;
import net.createmod.catnip.gui.element.FadableScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A boxed button; the stand-in holds its tooltip, label element and click callback. */
public class BoxWidget extends AbstractWidget {
    public static final Function<BoxWidget, FadableScreenElement> gradientFactory =
            widget -> (graphics, width, height, alpha) -> {
            };

    protected final List<Component> toolTip = new ArrayList<>();
    protected DelegatedStencilElement element;
    protected Runnable callback = () -> {
    };

    public BoxWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public BoxWidget withCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public BoxWidget showingElement(DelegatedStencilElement element) {
        this.element = element;
        return this;
    }

    public void onClick(double mouseX, double mouseY) {
        callback.run();
    }

    /**
     * Draws nothing in this stub, unlike catnip's BoxWidget, which paints the box, its gradient
     * border and the element it shows.
     */
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
