// Stand-in for catnip's ConfigScreenList (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.element.TextStencilElement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** The scrolling list of config rows; the stand-in holds the rows and the scroll amount. */
public class ConfigScreenList {
    public static String currentText;

    private final List<Entry> children = new ArrayList<>();
    private double scrollAmount;

    public List<Entry> children() {
        return children;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, amount);
    }

    public abstract static class Entry {
        protected final List<GuiEventListener> listeners = new ArrayList<>();

        public List<GuiEventListener> getGuiListeners() {
            return listeners;
        }
    }

    public static class LabeledEntry extends Entry {
        protected TextStencilElement label;
        protected final List<Component> labelTooltip = new ArrayList<>();

        public LabeledEntry(String label) {
            this.label = new TextStencilElement(Minecraft.getInstance().font, Component.literal(label));
        }

        public List<Component> getLabelTooltip() {
            return labelTooltip;
        }
    }
}
