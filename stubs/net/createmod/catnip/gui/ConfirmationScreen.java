// Stand-in for catnip's ConfirmationScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A yes/no (or three-way) prompt over another screen; the stand-in holds its text and action. */
public class ConfirmationScreen extends Screen {
    protected Component text = Component.empty();
    protected Consumer<Response> action = response -> {
    };
    protected boolean centered;
    protected Screen source;

    public ConfirmationScreen() {
        super(Component.empty());
    }

    public ConfirmationScreen centered() {
        centered = true;
        return this;
    }

    public ConfirmationScreen withText(Component text) {
        this.text = text;
        return this;
    }

    public ConfirmationScreen withAction(Consumer<Boolean> action) {
        this.action = response -> action.accept(response == Response.Confirm);
        return this;
    }

    public ConfirmationScreen withThreeActions(Consumer<Response> action) {
        this.action = action;
        return this;
    }

    public void open(Screen source) {
        this.source = source;
        Minecraft.getInstance().setScreen(this);
    }

    public enum Response {
        Confirm, Deny, Cancel
    }
}
