/*
 * A screen for choosing a controller input channel, either by clicking an entry in the input list
 * or by recording the next mouse button or key press. It runs in two modes. Opened for a block
 * position, it preselects and writes the current channel through ControllerWireClient, and it
 * closes itself once that source can no longer be selected. Opened with a parent and a callback,
 * it hands the chosen channel to the callback, offers a clear option, and returns to the parent on
 * close.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.content.remote.ControllerInput;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ControllerChannelScreen extends ControllerPanelScreen {
    private final BlockPos source;
    private final ControllerInputPanel inputs = new ControllerInputPanel();
    private String selected;
    private boolean recording;
    private ControllerPanelScreen.BrassButton confirm;
    private ControllerPanelScreen.BrassButton record;
    private java.util.function.Consumer<String> selection;
    private net.minecraft.client.gui.screens.Screen parent;
    /**
     * Defaults to an empty set so select can call contains before exclude is ever used.
     */
    private java.util.Set<String> excluded = java.util.Set.of();

    /**
     * Returns this so it can be chained after a constructor. Channels listed here are ignored by
     * select, whether they were clicked or recorded. Set.of throws on a null or duplicate channel.
     */
    public ControllerChannelScreen exclude(String... channels) {
        this.excluded = java.util.Set.of(channels);
        return this;
    }

    public ControllerChannelScreen(BlockPos source) {
        super(text("select_title"));
        this.source = source;
        String current = ControllerWireClient.current();
        // Only a channel that ControllerInput recognises is kept as the preselection. Otherwise
        // selected stays null and confirm starts inactive.
        if (ControllerInput.fromChannel(current) != null) {
            this.selected = current;
        }
    }

    public ControllerChannelScreen(net.minecraft.client.gui.screens.Screen parent, String current, java.util.function.Consumer<String> selection) {
        super(text("select_title"));
        this.source = null;
        this.parent = parent;
        this.selection = selection;
        if (ControllerInput.fromChannel(current) != null) {
            this.selected = current;
        }
    }

    /**
     * In callback mode, closing goes back to the screen that opened this one.
     */
    public void onClose() {
        if (parent != null) {
            minecraft.setScreen(parent);
        } else {
            super.onClose();
        }
    }

    protected void init() {
        this.panel(198);
        int y = this.top + 28;
        int right = this.left + this.panelWidth - 10;
        // Buttons are placed right to left from the panel's right edge. Each step subtracts the
        // next button's width plus a gap, so the search box fills whatever width remains left of
        // all_inputs.
        right -= buttonWidth("record");
        this.record = button(right, y, "record", b -> {
            this.recording = true;
            // Focus is dropped so no widget holds it while the next button or key is captured.
            setFocused(null);
        });
        right -= 4 + buttonWidth("next");
        button(right, y, "next", b -> this.inputs.page(1));
        right -= 3 + buttonWidth("previous");
        button(right, y, "previous", b -> this.inputs.page(-1));
        right -= 4 + buttonWidth("all_inputs");
        button(right, y, "all_inputs", b -> this.inputs.toggle());
        EditBox search = this.addRenderableWidget(new EditBox(this.font, this.left + 10, y, right - this.left - 14, 16, text("search")));
        search.setHint(text("search"));
        search.setResponder(this.inputs::query);
        this.inputs.bounds(this.left + 10, this.top + 50, this.panelWidth - 20, this.panelHeight - 78);
        int cancelX = this.left + this.panelWidth - 10 - buttonWidth("cancel");
        this.confirm = button(cancelX - buttonWidth("confirm") - 4, this.top + this.panelHeight - 22, "confirm", b -> {
            // Validity is checked again on press, because the source may have stopped being
            // selectable since init.
            if (this.selected != null && valid()) {
                if (this.selection != null) {
                    this.selection.accept(this.selected);
                } else {
                    ControllerWireClient.select(this.selected);
                }
                onClose();
            }
        });
        this.confirm.active = this.selected != null;
        button(cancelX, this.top + this.panelHeight - 22, "cancel", b -> onClose());
        if (this.selection != null) {
            button(this.left + 10, this.top + this.panelHeight - 42, "clear_channel", b -> {
                // An empty string tells the callback that no channel is set. The select method
                // would reject this value.
                this.selection.accept("");
                onClose();
            });
        }
    }

    private boolean valid() {
        // Callback mode is always valid. Block mode also needs the client to still be allowed to
        // select, and its selected position must equal source. Objects.equals handles null on
        // either side.
        return this.selection != null || (ControllerWireClient.canSelect() && Objects.equals(this.source, ControllerWireClient.selected()));
    }

    public void tick() {
        // Runs every tick, so block mode closes as soon as the selection is lost.
        if (!valid()) {
            onClose();
        }
    }

    private void select(String channel) {
        // Null, empty and excluded channels are ignored, and recording stays on, so the next input
        // gets a chance.
        if (channel == null || channel.isEmpty() || this.excluded.contains(channel)) {
            return;
        }
        this.selected = channel;
        this.recording = false;
        this.confirm.active = true;
    }

    public boolean mouseClicked(double x, double y, int button) {
        if (this.recording) {
            // While recording, any mouse button becomes a channel, even one pressed over a widget.
            select(ControllerInput.channel(true, button));
            return true;
        } else if (button == 0) {
            String input = this.inputs.hit(x, y);
            if (input != null) {
                select(input);
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (this.recording) {
            // 256 is the GLFW Escape key. It stops recording without closing the screen, and any
            // other key becomes a key channel.
            if (key == 256) {
                this.recording = false;
            } else {
                select(ControllerInput.channel(false, key));
            }
            return true;
        } else {
            return super.keyPressed(key, scan, modifiers);
        }
    }

    public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        this.inputs.render(graphics, x, y, this.selected);
        Component message = this.recording ? text("record_hint") : (this.selected == null ? text("select_input") : WirelessControllerClient.name(this.selected));
        // The label width leaves room for confirm, cancel and 34 pixels of margins, so the text is
        // cut before it runs under those buttons.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(message.getString(), this.panelWidth - buttonWidth("confirm") - buttonWidth("cancel") - 34), this.left + 10, this.top + this.panelHeight - 18, 0xFF3D382F, false);
    }
}
