/*
 * Shows a modal panel for editing a transponder channel, seeded from the open payload's channel,
 * position and sub-level id. Typing is limited by the channel validator and a nine-character cap.
 * Done or Enter re-validates the text, sends a SetIffChannelPayload with the original position and
 * sub-level id, and closes. A Copy button puts the current text on the clipboard. The copy
 * confirmation and the invalid-channel error share one message field, and render draws whichever
 * was set last.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.ralnevan.stabilizedturret.network.OpenIffTransponderPayload;
import com.ralnevan.stabilizedturret.network.SetIffChannelPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class IffTransponderScreen extends Screen {
    /**
     * Fill colors shared by the panel drawn in render and by BrassButton; the panel is a fixed
     * 286x142 box centred on the screen.
     */
    private static final int PANEL_OUTLINE = -13357272;
    private static final int PANEL_BRASS = -4681667;
    private static final int PANEL_INNER_BORDER = -9017782;
    private static final int PANEL_BACKGROUND = -1912148;
    private static final int PANEL_HEADER = -11844552;
    private static final int LABEL_COLOR = -12765137;
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 142;

    /**
     * Kept for the screen's whole lifetime, because its pos and subLevelId are sent back unchanged
     * in the save payload.
     */
    private final OpenIffTransponderPayload initial;
    private EditBox channel;
    /**
     * Starts empty, so render shows no message line until a copy or a failed save sets one.
     */
    private Component validationMessage = Component.empty();

    public IffTransponderScreen(OpenIffTransponderPayload initial) {
        super(Component.translatable("screen.create_fire_control.iff_transponder"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        // Centres the panel, so on a 480-wide screen panelLeft is (480 - 286) / 2 = 97; render
        // recomputes the same offsets every frame.
        int panelLeft = (this.width - PANEL_WIDTH) / 2;
        int panelTop = (this.height - PANEL_HEIGHT) / 2;
        channel = new EditBox(font, panelLeft + 18, panelTop + 61, 174, 20,
                Component.translatable("screen.create_fire_control.iff_transponder.channel"));
        // The cap and filter are set before setValue so the initial channel passes through both;
        // EditBox refuses any value, the initial one included, that the filter rejects.
        channel.setMaxLength(9);
        channel.setFilter(IffTransponderBlockEntity::isValidChannel);
        channel.setValue(initial.channel());
        addRenderableWidget(channel);
        addRenderableWidget(new BrassButton(panelLeft + 198, panelTop + 61, 70, 20,
                Component.translatable("screen.create_fire_control.iff_transponder.copy"), button -> {
                    // Copies whatever text is in the box, even text that would fail the save
                    // check, and uses the message line for the confirmation.
                    Minecraft.getInstance().keyboardHandler.setClipboard(channel.getValue());
                    validationMessage = Component.translatable("screen.create_fire_control.iff_transponder.copied");
                }));
        addRenderableWidget(new BrassButton(panelLeft + PANEL_WIDTH / 2 - 40, panelTop + 103, 80, 20,
                Component.translatable("gui.done"), button -> saveAndClose()));
        setInitialFocus(channel);
    }

    private void saveAndClose() {
        String value = channel.getValue();
        // An invalid value keeps the screen open with an error, and nothing is sent.
        if (!IffTransponderBlockEntity.isValidChannel(value)) {
            validationMessage = Component.translatable("screen.create_fire_control.iff_transponder.invalid");
            return;
        }
        // Only a value that passes the check reaches the server.
        PacketDistributor.sendToServer(new SetIffChannelPayload(initial.pos(), initial.subLevelId(), value));
        onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys submit and return true, so the key is not passed on to the focused
        // widget.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            saveAndClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen dims itself; renderBackground is left empty so that super.render does not
        // paint another background over this panel.
        graphics.fill(0, 0, width, height, 0x68000000);
        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;

        // Four nested fills, each inset 2 more pixels, leave 2-pixel bands of outline, brass and
        // inner border around the background; the header band then covers rows top+6 to top+31.
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, PANEL_OUTLINE);
        graphics.fill(left + 2, top + 2, left + PANEL_WIDTH - 2, top + PANEL_HEIGHT - 2, PANEL_BRASS);
        graphics.fill(left + 4, top + 4, left + PANEL_WIDTH - 4, top + PANEL_HEIGHT - 4, PANEL_INNER_BORDER);
        graphics.fill(left + 6, top + 6, left + PANEL_WIDTH - 6, top + PANEL_HEIGHT - 6, PANEL_BACKGROUND);
        graphics.fill(left + 6, top + 6, left + PANEL_WIDTH - 6, top + 31, PANEL_HEADER);

        graphics.drawCenteredString(font, title, width / 2, top + 14, -726059);
        graphics.drawString(font,
                Component.translatable("screen.create_fire_control.iff_transponder.channel"),
                left + 18, top + 47, LABEL_COLOR, false);
        // Drawn only when a message is set, on the line between the channel box and the Done
        // button.
        if (!validationMessage.getString().isEmpty()) {
            graphics.drawCenteredString(font, validationMessage, width / 2, top + 87, -10331572);
        }
        // Widgets are drawn after the panel so the box and buttons appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws a flat bordered button in place of the vanilla texture, with the inner fill switching
     * on hover.
     */
    private static final class BrassButton extends Button {
        private BrassButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int fill = isHovered() ? -8949660 : -10528176;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, PANEL_OUTLINE);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, PANEL_BRASS);
            graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, fill);
            // Text is centred vertically for an 8-pixel glyph height, so a 20-high button places
            // it at y + 6.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                    getY() + (height - 8) / 2, -726059);
        }
    }
}
