// Stand-in for catnip's ConfirmationScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui;

import java.util.function.Consumer;

import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A yes/no (or three-way) prompt over another screen; the stand-in holds its text and action. */
public class ConfirmationScreen extends Screen {
    protected Component text = Component.empty();
    protected Consumer<Response> action = response -> {
    };
    protected boolean centered;
    protected boolean threeActions;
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
        threeActions = true;
        return this;
    }

    /** One answer button each, in order: confirm and cancel, or confirm, deny and cancel for three actions. */
    @Override
    protected void init() {
        Response[] answers = threeActions ? Response.values() : new Response[] {Response.Confirm, Response.Cancel};
        for (int i = 0; i < answers.length; i++) {
            Response answer = answers[i];
            addRenderableWidget(new BoxWidget(width / 2 - 110 + i * 75, height / 2 + 20, 70, 16))
                    .withCallback(() -> answer(answer));
        }
    }

    /** Returns to the screen that opened the prompt, then hands the answer to the action. */
    protected void answer(Response response) {
        Minecraft.getInstance().setScreen(source);
        action.accept(response);
    }

    public void open(Screen source) {
        this.source = source;
        Minecraft.getInstance().setScreen(this);
    }

    public enum Response {
        Confirm, Deny, Cancel
    }
}
