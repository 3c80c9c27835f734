/*
 * Lets the player pick a two-item frequency for a fire-control weapon input by copying items from
 * their own inventory into two frequency slots. Picking only reads inventory stacks; nothing is
 * moved or taken. Clicking an inventory slot loads a normalized stack onto an on-screen cursor.
 * Clicking a frequency slot then drops that cursor into it with the left button, or empties it
 * with the right button, and the cursor is cleared either way. Save passes copies of both stacks
 * to the save callback and returns to the parent screen. Back returns without saving.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.network.SetFireControlInputPayload;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FireControlFrequencyScreen extends ControllerPanelScreen {
    private final Screen parent;
    private final BiConsumer<ItemStack, ItemStack> save;
    /**
     * Working copies of the two frequency slots; either may be empty.
     */
    private ItemStack first;
    private ItemStack second;
    /**
     * Stack picked from the inventory grid, drawn under the mouse until it is dropped into a
     * frequency slot.
     */
    private ItemStack cursor = ItemStack.EMPTY;
    private int inventoryX;
    private int inventoryY;
    private int frequencyX;
    private int frequencyY;

    /**
     * Builds a save callback that sends the chosen pair to the server for this block position and
     * input index, with -1 and an empty string in the other payload fields; the input's label
     * becomes the title.
     */
    public FireControlFrequencyScreen(StabilizerControllerScreen parent, BlockPos source, int input,
                                      ItemStack first, ItemStack second) {
        this(parent, FireControlWeaponInputs.label(input), first, second,
                (left, right) -> PacketDistributor.sendToServer(
                        new SetFireControlInputPayload(source, input, -1, "", left, right)));
    }

    /**
     * Both stacks are copied on entry, so edits made here stay local until Save hands them to the
     * callback.
     */
    public FireControlFrequencyScreen(Screen parent, Component title, ItemStack first, ItemStack second,
                                      BiConsumer<ItemStack, ItemStack> save) {
        super(title);
        this.parent = parent;
        this.save = save;
        this.first = first.copy();
        this.second = second.copy();
    }

    @Override
    protected void init() {
        panel(244, 102);
        // Recomputes top so the panel, a 6-pixel gap and the player inventory texture are centred
        // together as one block, replacing the top set by panel().
        top = (height - panelHeight - 6 - AllGuiTextures.PLAYER_INVENTORY.getHeight()) / 2;
        frequencyX = left + 96;
        frequencyY = top + 38;
        button(left + 10, top + 76, "clear_channel", button -> {
            first = ItemStack.EMPTY;
            second = ItemStack.EMPTY;
        });
        // Buttons are laid out from the panel's right edge: Back sits 10 pixels in, and Save sits
        // 4 pixels to its left.
        int back = left + panelWidth - 10 - buttonWidth("back");
        button(back - buttonWidth("save") - 4, top + 76, "save", button -> {
            save.accept(first.copy(), second.copy());
            onClose();
        });
        button(back, top + 76, "back", button -> onClose());
        // The +8 and +18 offsets place the first slot inside the texture's border and below its
        // title row; render draws the texture back at -8 and -18.
        inventoryX = (width - AllGuiTextures.PLAYER_INVENTORY.getWidth()) / 2 + 8;
        inventoryY = top + panelHeight + 6 + 18;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left (0) and right (1) clicks are handled here; other buttons, and clicks outside
        // every slot, fall through to the superclass so the panel buttons keep working.
        if (button == 0 || button == 1) {
            for (int i = 0; i < 2; i++) {
                int slotX = frequencyX + i * 26;
                if (mouseX >= slotX && mouseX < slotX + 20 && mouseY >= frequencyY && mouseY < frequencyY + 20) {
                    // A left click with an empty cursor also clears the slot, because the empty
                    // cursor is copied in.
                    ItemStack stack = button == 1 ? ItemStack.EMPTY : cursor.copy();
                    if (i == 0) first = stack; else second = stack;
                    cursor = ItemStack.EMPTY;
                    return true;
                }
            }
            // Grid index i maps to inventory slots: 0-26 show main slots 9-35 and 27-35 show
            // hotbar slots 0-8, so i = 30 reads slot 3.
            for (int i = 0; i < 36; i++) {
                int slotX = inventoryX + i % 9 * 18;
                int slotY = slotY(i);
                if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                    cursor = ControllerSettings.normalize(minecraft.player.getInventory().getItem(i < 27 ? i + 9 : i - 27));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, text("frequency"), left + 10, frequencyY + 6, 0xFF3D382F, false);
        for (int i = 0; i < 2; i++) {
            int slotX = frequencyX + i * 26;
            graphics.fill(slotX, frequencyY, slotX + 20, frequencyY + 20, 0xFFB8903D);
            graphics.fill(slotX + 1, frequencyY + 1, slotX + 19, frequencyY + 19, 0xFF665A42);
            ItemStack stack = i == 0 ? first : second;
            graphics.renderItem(stack, slotX + 2, frequencyY + 2);
            // The tooltip appears only for a non-empty slot under the mouse.
            if (mouseX >= slotX && mouseX < slotX + 20 && mouseY >= frequencyY && mouseY < frequencyY + 20
                    && !stack.isEmpty()) {
                graphics.renderTooltip(font, stack, mouseX, mouseY);
            }
        }

        AllGuiTextures.PLAYER_INVENTORY.render(graphics, inventoryX - 8, inventoryY - 18);
        graphics.drawString(font, Component.translatable("container.inventory"), inventoryX, inventoryY - 12,
                0xFF404040, false);
        // Only the hovered slot's stack is kept, and its tooltip is drawn after the whole grid so
        // later items can't cover it.
        ItemStack tooltip = ItemStack.EMPTY;
        for (int i = 0; i < 36; i++) {
            int slotX = inventoryX + i % 9 * 18;
            int slotY = slotY(i);
            ItemStack stack = minecraft.player.getInventory().getItem(i < 27 ? i + 9 : i - 27);
            graphics.renderItem(stack, slotX, slotY);
            graphics.renderItemDecorations(font, stack, slotX, slotY);
            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0x40FFFFFF);
                tooltip = stack;
            }
        }
        if (!tooltip.isEmpty()) graphics.renderTooltip(font, tooltip, mouseX, mouseY);
        // The cursor item is drawn last, offset by 8 pixels so it is centred on the mouse.
        if (!cursor.isEmpty()) graphics.renderItem(cursor, mouseX - 8, mouseY - 8);
    }

    /**
     * Main rows are 18 pixels apart (0, 18, 36). The hotbar sits at 58, which leaves 4 extra
     * pixels after the third row's regular 18-pixel step.
     */
    private int slotY(int i) {
        return inventoryY + (i < 27 ? i / 9 * 18 : 58);
    }
}
