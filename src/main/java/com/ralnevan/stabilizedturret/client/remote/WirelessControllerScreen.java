/*
 * Provides the client screen for editing a wireless controller's input bindings, exit key and
 * color, starting from a tag the constructor copies. The screen has two layouts chosen by init: a
 * searchable input list when editing is null, and a per-input editor with a frequency slot row and
 * the player's inventory otherwise. Mode changes set fields and then call rebuildWidgets, so
 * widgets are re-created from the draft fields each time. Key and mouse chords are recorded
 * through InputChordCapture, and choosingExit redirects the next input to pick the exit channel.
 * Saving sends draft(), the copied state overlaid with the local edits, to the server with an
 * action code and closes the screen.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.content.remote.ControllerChords;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.network.WirelessControllerActionPayload;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WirelessControllerScreen extends ControllerPanelScreen {
    /**
     * Last accepted server tag; draft() copies it, so local edits are never written into it.
     */
    private CompoundTag state;
    /**
     * Keyed by channel; insertion order is the order draft() hands the bindings to putBindings.
     */
    private final Map<String, ControllerSettings.Binding> bindings = new LinkedHashMap<>();
    /**
     * Channels read from the "Wired" list of the tag; re-read on every accepted refresh and used
     * for tooltips and effective().
     */
    private Set<String> wired;
    private Set<String> actions;
    private final ControllerInputPanel inputs = new ControllerInputPanel();
    /**
     * Null selects the main list, non-null the editor; an empty string means Escape was pressed
     * while recording, and save_input then stores nothing for it.
     */
    private String editing;
    /**
     * Channel the editor was opened for; save_input removes it first, so recording a different key
     * moves the binding instead of copying it.
     */
    private String originalEditing;
    private EditBox label;
    private ItemStack first = ItemStack.EMPTY;
    private ItemStack second = ItemStack.EMPTY;
    /**
     * Item picked from the inventory grid, held until it is dropped on a frequency slot.
     */
    private ItemStack cursor = ItemStack.EMPTY;
    private boolean enabled;
    private boolean recording;
    private boolean confirmClear;
    private String exitChannel;
    private boolean choosingExit;
    private BrassButton exitButton;
    /**
     * Layout positions set only in editor() and read by mouseClicked and render while in the
     * editor.
     */
    private int inventoryX;
    private int inventoryY;
    private int frequencyX;
    private int frequencyY;
    private int inventoryPanelX;
    private int inventoryPanelY;
    /**
     * Drafts outlive rebuildWidgets because editor() seeds its boxes from them; an empty strength
     * string is treated as 16.
     */
    private String draftLabel = "";
    private String secondInput = "";
    private String draftSignalStrength = Integer.toString(16);

    private String color;
    private final InputChordCapture capture = new InputChordCapture();

    /**
     * Needs a loaded client level for its registry access; bindings, exit channel and color are
     * read only here.
     */
    public WirelessControllerScreen(CompoundTag state) {
        super(text("title"));
        this.state = state.copy();
        exitChannel = ControllerSettings.exitChannel(state);
        color = ControllerSettings.color(state);
        RegistryAccess registries = Minecraft.getInstance().level.registryAccess();
        for (ControllerSettings.Binding binding : ControllerSettings.bindings(state, registries)) bindings.put(binding.channel(), binding);
        wired = ControllerSessions.readStrings(state, "Wired");
        actions = ControllerSessions.readStrings(state, "Actions");
        inputs.tooltips(this::inputDetails);
    }

    /**
     * Accepts the tag only if both tags carry equal "Id" and equal "EditToken" UUIDs, otherwise
     * returns false and changes nothing. Only state, wired and actions are replaced, so local
     * bindings, exit channel and color survive the refresh.
     */
    boolean refreshConfig(CompoundTag incoming) {
        if (!state.hasUUID("Id") || !incoming.hasUUID("Id")
                || !state.getUUID("Id").equals(incoming.getUUID("Id"))
                || !state.hasUUID("EditToken") || !incoming.hasUUID("EditToken")
                || !state.getUUID("EditToken").equals(incoming.getUUID("EditToken"))) return false;
        state = incoming.copy();
        wired = ControllerSessions.readStrings(state, "Wired");
        actions = ControllerSessions.readStrings(state, "Actions");
        rebuildWidgets();
        return true;
    }

    /**
     * Tooltip lines: the channel name, then the label if not blank, the second chord key, wireless
     * status only when a frequency item is set, and wire and action use.
     */
    private List<Component> inputDetails(String channel) {
        List<Component> details = new ArrayList<>();
        details.add(WirelessControllerClient.name(channel));
        ControllerSettings.Binding binding = bindings.get(channel);
        if (binding != null) {
            if (!binding.label().isBlank()) details.add(Component.literal(binding.label()));
            if (!binding.secondInput().isEmpty()) details.add(Component.literal("+ ").append(WirelessControllerClient.name(binding.secondInput())));
            if (!binding.first().isEmpty() || !binding.second().isEmpty()) details.add(text(binding.wireless()
                    ? "wireless_used" : "wireless_disabled"));
        }
        if (wired.contains(channel)) details.add(text("wire_used"));
        if (actions.contains(channel)) details.add(text("action_used"));
        return details;
    }

    /**
     * Channels to show as enabled: wireless bindings and chord pairs go through
     * ControllerInput.effective and ControllerChords.physicalUses, then the default mouse buttons
     * are added. The exit channel is removed last, so it never shows enabled even when it is a
     * default mouse button.
     */
    private Set<String> effective() {
        List<String> wireless = bindings.values().stream().filter(ControllerSettings.Binding::wireless).map(ControllerSettings.Binding::channel).toList();
        Map<String, String> chords = new HashMap<>();
        for (ControllerSettings.Binding binding : bindings.values()) if (!binding.secondInput().isEmpty()) chords.put(binding.channel(), binding.secondInput());
        var result = new HashSet<>(ControllerChords.physicalUses(ControllerInput.effective(wireless, wired, actions, exitChannel), chords, exitChannel));
        result.addAll(ControllerInput.DEFAULT_MOUSE_BUTTONS);
        result.remove(exitChannel);
        return Set.copyOf(result);
    }

    /**
     * The editor panel is centered together with a 6 px gap and the inventory texture below it;
     * with height 240 and panel height 122, top is (112 minus the texture height) / 2.
     */
    @Override protected void init() {
        if (editing == null) panel(216); else panel(244, 122);
        if (editing != null) top = (height - panelHeight - 6 - AllGuiTextures.PLAYER_INVENTORY.getHeight()) / 2;
        if (editing == null) main(); else editor();
    }

    /**
     * Header buttons are placed right to left, each step subtracting its width plus a gap, and the
     * search box fills what remains, from left + 10 to right - 4.
     */
    private void main() {
        int y = top + 28, right = left + panelWidth - 10;
        right -= buttonWidth("next"); button(right, y, "next", button -> inputs.page(1));
        right -= 3 + buttonWidth("previous"); button(right, y, "previous", button -> inputs.page(-1));
        right -= 5 + buttonWidth("show_enabled"); button(right, y, "show_enabled", button -> inputs.toggleEnabled());
        right -= 4 + buttonWidth("all_inputs"); button(right, y, "all_inputs", button -> inputs.toggle());
        EditBox search = addRenderableWidget(new EditBox(font, left + 10, y, right - left - 14, 16, text("search")));
        search.setHint(text("search")); search.setResponder(inputs::query);
        inputs.bounds(left + 10, top + 50, panelWidth - 20, panelHeight - 92);
        inputs.enabled(effective());
        inputs.reserved(exitChannel);
        int bottom = top + panelHeight;
        exitButton = button(left + 10, bottom - 42, exitButtonWidth(), "exit_capture",
                button -> { choosingExit = !choosingExit; setFocused(null); updateExitButton(); });
        updateExitButton();
        // Sized to the wider of the two labels so the button keeps its size when its text flips.
        int clearWidth = Math.max(buttonWidth("clear_all"), buttonWidth("clear_confirm"));
        // Reset on every rebuild so a half-finished clear never carries over; the first click only
        // arms it, the second empties bindings.
        confirmClear = false;
        button(left + 10, bottom - 22, clearWidth, "clear_all", button -> {
            if (confirmClear) { bindings.clear(); confirmClear = false; inputs.enabled(effective());
                button.setMessage(text("clear_all")); }
            else { confirmClear = true; button.setMessage(text("clear_confirm")); }
        });
        BrassButton colorButton = button(left + 15 + clearWidth, bottom - 22, "switch_color", button -> {
            // Cycles to the next color, wrapping by modulo: with four colors, index 3 goes to 0; a
            // color not in the list gives index -1 and so picks the first.
            color = ControllerSettings.COLORS.get((ControllerSettings.COLORS.indexOf(color) + 1) % ControllerSettings.COLORS.size());
            button.setTooltip(colorTooltip());
        });
        colorButton.setTooltip(colorTooltip());
        int cancelX = left + panelWidth - 10 - buttonWidth("cancel");
        // Save sends the draft and closes; cancel closes without sending anything.
        button(cancelX - buttonWidth("save") - 4, bottom - 22, "save", button -> submit(WirelessControllerActionPayload.SAVE));
        button(cancelX, bottom - 22, "cancel", button -> onClose());
    }

    /**
     * The exit channel can't be edited. Stacks are copied so edits in the editor don't touch the
     * stored binding until save_input; a new input starts enabled with strength 16.
     */
    private void openEditor(String channel) {
        if (channel.equals(exitChannel)) return;
        choosingExit = false;
        editing = originalEditing = channel;
        ControllerSettings.Binding binding = bindings.get(channel);
        first = binding == null ? ItemStack.EMPTY : binding.first().copy();
        second = binding == null ? ItemStack.EMPTY : binding.second().copy();
        draftLabel = binding == null ? "" : binding.label();
        draftSignalStrength = Integer.toString(binding == null ? 16
                : binding.signalStrength());
        secondInput = binding == null ? "" : binding.secondInput();
        enabled = binding == null || binding.enabled();
        cursor = ItemStack.EMPTY;
        recording = false; rebuildWidgets();
    }

    /**
     * Responders write every change back to the draft fields, so text survives the rebuilds that
     * recording triggers.
     */
    private void editor() {
        int y = top + 24;
        label = addRenderableWidget(new EditBox(font, left + 10, y, panelWidth - 108, 16, text("label")));
        label.setMaxLength(48);
        label.setHint(text("label"));
        label.setValue(draftLabel);
        label.setResponder(value -> draftLabel = value);
        EditBox strength = addRenderableWidget(new EditBox(font, left + panelWidth - 38, y, 28, 16,
                text("signal_strength")));
        strength.setMaxLength(2);
        // Allows up to two digits with a value of at most 16, or empty: "9" and "16" pass, "17" is
        // rejected.
        strength.setFilter(value -> value.matches("[0-9]{0,2}")
                && (value.isEmpty() || Integer.parseInt(value) <= 16));
        strength.setValue(draftSignalStrength);
        strength.setResponder(value -> draftSignalStrength = value);
        strength.setTooltip(Tooltip.create(text("signal_strength_hint")));
        int toggleWidth = Math.max(buttonWidth("enabled"), buttonWidth("disabled"));
        int toggleX = left + panelWidth - 10 - toggleWidth;
        // Record and combo both start recording; finishRecord then sets the primary key and the
        // second chord key together.
        button(toggleX - buttonWidth("record") - 4, top + 42, "record", button -> beginRecord());
        button(toggleX, top + 42, toggleWidth, enabled ? "enabled" : "disabled",
                button -> { enabled = !enabled; button.setMessage(text(enabled ? "enabled" : "disabled")); });
        int comboWidth = panelWidth - 24 - buttonWidth("combo_clear");
        BrassButton combo = button(left + 10, top + 60, comboWidth, "combo_add", button -> beginRecord());
        combo.setMessage(secondInput.isEmpty() ? text("combo_add")
                : Component.translatable("remote.create_fire_control.combo_second", WirelessControllerClient.name(secondInput)));
        button(left + panelWidth - 10 - buttonWidth("combo_clear"), top + 60, "combo_clear", button -> {
            secondInput = ""; combo.setMessage(text("combo_add"));
        });
        frequencyX = left + 60; frequencyY = top + 78;
        button(left + panelWidth - 10 - buttonWidth("clear_channel"), frequencyY + 2, "clear_channel",
                button -> { first = ItemStack.EMPTY; second = ItemStack.EMPTY; });
        inventoryPanelX = (width - AllGuiTextures.PLAYER_INVENTORY.getWidth()) / 2;
        inventoryPanelY = top + panelHeight + 6;
        inventoryX = inventoryPanelX + 8; inventoryY = inventoryPanelY + 18;
        int backX = left + panelWidth - 10 - buttonWidth("back");
        // Removes the original entry, then drops the input if everything equals the defaults (no
        // items, blank label, no chord, strength 16) or stores the draft under the recorded key.
        // The enabled flag is not part of that test. Opening A and recording B removes A and
        // stores B.
        button(backX - buttonWidth("save_input") - 4, top + 100, "save_input", button -> {
            String labelText = label.getValue();
            int signalStrength = draftSignalStrength.isEmpty()
                    ? 16 : Integer.parseInt(draftSignalStrength);
            bindings.remove(originalEditing);
            if (first.isEmpty() && second.isEmpty() && labelText.isBlank() && secondInput.isEmpty()
                    && signalStrength == 16) bindings.remove(editing);
            else if (!editing.isEmpty()) bindings.put(editing, new ControllerSettings.Binding(editing, labelText,
                    first, second, enabled, secondInput, signalStrength));
            editing = null;
            recording = false;
            cursor = ItemStack.EMPTY;
            rebuildWidgets();
        });
        // Leaves the editor without touching bindings, discarding the drafts.
        button(backX, top + 100, "back", button -> { editing = null; recording = false;
            cursor = ItemStack.EMPTY; rebuildWidgets(); });
    }

    /**
     * Overlays exit channel, color and bindings on a copy, so state keeps holding the server's
     * version.
     */
    private CompoundTag draft() {
        CompoundTag data = state.copy();
        data.putString("ExitChannel", exitChannel);
        data.putString("Color", color);
        ControllerSettings.putBindings(data, new ArrayList<>(bindings.values()),
                minecraft.level.registryAccess());
        return data;
    }

    private Tooltip colorTooltip() {
        return Tooltip.create(Component.translatable("remote.create_fire_control.color_selected",
                text("color_" + color)));
    }

    private Component exitLabel() {
        return Component.translatable("remote.create_fire_control.exit_key", WirelessControllerClient.name(exitChannel));
    }

    /**
     * Text width plus 8 px padding; updateExitButton resizes the button because its label changes
     * length.
     */
    private int exitButtonWidth() {
        return font.width(choosingExit ? text("exit_capture") : exitLabel()) + 8;
    }

    private void updateExitButton() {
        exitButton.setWidth(exitButtonWidth());
        exitButton.setMessage(choosingExit ? text("exit_capture") : exitLabel());
    }

    /**
     * Ignores null or empty channels; recomputes enabled inputs because effective() always leaves
     * out the exit channel.
     */
    private void chooseExit(String channel) {
        if (channel == null || channel.isEmpty()) return;
        exitChannel = channel; choosingExit = false;
        inputs.reserved(channel); inputs.enabled(effective()); updateExitButton();
    }

    private void send(int action) {
        PacketDistributor.sendToServer(new WirelessControllerActionPayload(action, draft()));
    }

    private void submit(int action) { send(action); onClose(); }

    /**
     * Starts a fresh chord and clears focus; keys and clicks now go to captureInput until a
     * release ends the recording.
     */
    private void beginRecord() {
        recording = true; capture.clear(); setFocused(null);
    }

    /**
     * The exit channel is never recorded into a chord.
     */
    private void captureInput(String channel) {
        if (!channel.equals(exitChannel)) capture.press(channel);
    }

    /**
     * An empty release keeps recording. The first key becomes the input and a second is kept only
     * when exactly two keys were held. A key already bound to another input is refused: editing A
     * with B bound, recording B just stops recording and A stays.
     */
    private void finishRecord(String channel) {
        List<String> keys = capture.release(channel);
        if (keys.isEmpty()) return;
        String primary = keys.getFirst();
        if (primary.equals(originalEditing) || !bindings.containsKey(primary)) {
            editing = primary; secondInput = keys.size() == 2 ? keys.get(1) : ""; recording = false;
            rebuildWidgets();
        } else recording = false;
    }

    /**
     * While recording, a release completes the chord and is consumed.
     */
    @Override public boolean keyReleased(int key, int scan, int modifiers) {
        if (recording) { finishRecord(ControllerInput.channel(false, key)); return true; }
        return super.keyReleased(key, scan, modifiers);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        if (recording) { finishRecord(ControllerInput.channel(true, button)); return true; }
        return super.mouseReleased(x, y, button);
    }

    /**
     * Exit choosing goes first: a non-left button becomes the exit, a left click on an input row
     * picks that row, and other left clicks fall through to the widgets, so the exit button can
     * toggle it off.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (choosingExit) {
            if (button != 0) { chooseExit(ControllerInput.channel(true, button)); return true; }
            String channel = inputs.hit(x, y, true);
            if (channel != null && !channel.isEmpty()) { chooseExit(channel); return true; }
        }
        // Every mouse press while recording joins the chord instead of reaching widgets.
        if (recording) { captureInput(ControllerInput.channel(true, button)); return true; }
        if (editing == null) {
            if (button == 0) {
                String channel = inputs.hit(x, y);
                if (channel != null && !channel.isEmpty()) { openEditor(channel); return true; }
            }
        } else {
            // Two 20 px frequency slots 26 px apart; right-click empties one, other buttons drop a
            // copy of the cursor there (an empty cursor clears it), and the cursor is then
            // emptied.
            for (int index = 0; index < 2; index++) {
                int slotX = frequencyX + index * 26;
                if (x >= slotX && x < slotX + 20 && y >= frequencyY && y < frequencyY + 20) {
                    ItemStack value = button == 1 ? ItemStack.EMPTY : cursor.copy();
                    if (index == 0) first = value; else second = value;
                    cursor = ItemStack.EMPTY; return true;
                }
            }
            // Grid of 36 16 px cells at an 18 px pitch. Clicking only copies a normalized item to
            // the cursor; the player's inventory is not changed.
            for (int index = 0; index < 36; index++) {
                // Index 30 is column 3 in the hotbar row at inventoryY + 58.
                int sx = inventoryX + index % 9 * 18, sy = inventorySlotY(index);
                if (x >= sx && x < sx + 16 && y >= sy && y < sy + 16) {
                    // main inventory rows come first on screen, the hotbar last
                    int inventoryIndex = index < 27 ? index + 9 : index - 27;
                    cursor = ControllerSettings.normalize(minecraft.player.getInventory().getItem(inventoryIndex));
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    /**
     * A scroll has no release event, so it is captured and finished at once, becoming a one-key
     * chord.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        String channel = ControllerInput.scrollChannel(vertical);
        if (choosingExit && !channel.isEmpty()) { chooseExit(channel); return true; }
        if (recording && !channel.isEmpty()) {
            captureInput(channel); finishRecord(channel); return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * While choosing the exit, any key is taken as the exit, Escape included.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (choosingExit) { chooseExit(ControllerInput.channel(false, key)); return true; }
        if (recording) {
            // Key 256 is GLFW Escape: during recording it cancels with an empty editing channel
            // and clears the chord.
            if (key == 256) { editing = ""; secondInput = ""; recording = false; capture.clear();
                rebuildWidgets(); }
            else captureInput(ControllerInput.channel(false, key));
            return true;
        }
        // Outside recording, Escape in the editor returns to the list without saving; in the list
        // it goes to the superclass.
        if (key == 256 && editing != null) { editing = null; cursor = ItemStack.EMPTY; rebuildWidgets(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        // Preview item colored with the currently selected color, drawn at the panel's top right.
        ItemStack preview = ModItems.WIRELESS_CONTROLLER.get().getDefaultInstance();
        CompoundTag previewData = new CompoundTag(); previewData.putString("Color", color);
        ControllerSettings.write(preview, previewData);
        graphics.renderItem(preview, left + panelWidth - 25, top + 6);
        if (editing == null) {
            inputs.render(graphics, x, y, null);
            // Hub status appears only when the tag reports a wire as available, placed to the
            // right of the exit button.
            if (state.getBoolean("WireAvailable")) {
                graphics.drawString(font, text(state.getBoolean("HubValid") ? "hub_ready" : "hub_none"),
                        left + 14 + exitButton.getWidth(), top + panelHeight - 38,
                        state.getBoolean("HubValid") ? 0xff3f7b39 : 0xff9a3f35, false);
            }
        } else {
            graphics.drawString(font, text("signal_strength"), left + panelWidth - 86, top + 28, 0xff3d382f, false);
            Component keyName = recording ? capture.preview(text("record_short"))
                    : editing.isEmpty() ? Component.literal("—") : WirelessControllerClient.name(editing);
            // Key name area is the width left of the record and toggle buttons; longer names are
            // clipped and shown whole in the hover tooltip.
            int keyWidth = panelWidth - 24 - Math.max(buttonWidth("enabled"), buttonWidth("disabled")) - buttonWidth("record");
            graphics.drawString(font, font.plainSubstrByWidth(keyName.getString(), keyWidth), left + 10, top + 46,
                    0xff3d382f, false);
            if (x >= left + 10 && x < left + 10 + keyWidth && y >= top + 42 && y < top + 58)
                graphics.renderTooltip(font, recording ? text("record_hint") : keyName, x, y);
            graphics.drawString(font, text("frequency"), left + 10, frequencyY + 6, 0xff3d382f, false);
            ghostSlot(graphics, frequencyX, frequencyY, first);
            ghostSlot(graphics, frequencyX + 26, frequencyY, second);
            if (state.getBoolean("WireAvailable")) {
                graphics.drawString(font, text(wired.contains(editing) ? "wire_short_used" : "wire_short_unused"),
                        left + 10, top + 104, wired.contains(editing) ? 0xff3f7b39 : 0xff85765d, false);
                if (x >= left + 10 && x < left + 96 && y >= top + 100 && y < top + 116)
                    graphics.renderTooltip(font, text(actions.contains(editing) ? "action_used"
                            : wired.contains(editing) ? "wire_used" : "wire_unused"), x, y);
            }
            AllGuiTextures.PLAYER_INVENTORY.render(graphics, inventoryPanelX, inventoryPanelY);
            graphics.drawString(font, Component.translatable("container.inventory"), inventoryPanelX + 8,
                    inventoryPanelY + 6, 0xff404040, false);
            ItemStack hovered = ItemStack.EMPTY;
            // Uses the same slot-to-inventory mapping as mouseClicked, so the drawn items and the
            // picked items agree.
            for (int index = 0; index < 36; index++) {
                int sx = inventoryX + index % 9 * 18, sy = inventorySlotY(index);
                ItemStack stack = minecraft.player.getInventory().getItem(index < 27 ? index + 9 : index - 27);
                graphics.renderItem(stack, sx, sy); graphics.renderItemDecorations(font, stack, sx, sy);
                if (x >= sx && x < sx + 16 && y >= sy && y < sy + 16) {
                    graphics.fill(sx, sy, sx + 16, sy + 16, 0x40ffffff);
                    hovered = stack;
                }
            }
            if (!hovered.isEmpty()) graphics.renderTooltip(font, hovered, x, y);
            // Cursor item is drawn centered on the pointer: 8 px is half of a 16 px item.
            if (!cursor.isEmpty()) graphics.renderItem(cursor, x - 8, y - 8);
        }
    }

    /**
     * 20 px frame with a 1 px border; the 16 px item sits 2 px in.
     */
    private void ghostSlot(GuiGraphics graphics, int x, int y, ItemStack stack) {
        graphics.fill(x, y, x + 20, y + 20, 0xffb8903d);
        graphics.fill(x + 1, y + 1, x + 19, y + 19, 0xff665a42);
        graphics.renderItem(stack, x + 2, y + 2);
    }

    /**
     * Rows 0 to 2 are 18 px apart and the hotbar sits at +58, leaving a 4 px gap below the third
     * row: index 20 gives +36, index 27 gives +58.
     */
    private int inventorySlotY(int index) { return inventoryY + (index < 27 ? index / 9 * 18 : 58); }
}
