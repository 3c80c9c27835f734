/*
 * Drives the client-side editor for a gas turbine's engine controls: the constructor copies the
 * settings from an OpenGasTurbinePayload into editable strings and BehaviorDraft objects, init
 * lays out widgets through EngineControlLayout, and saveAndClose parses everything back into
 * EngineControlSettings and hands it to the settings sender. Behaviour cards sit in a scrolling
 * list whose widgets are moved by positionCards whenever scroll or the card set changes. Two modal
 * states sit on top of normal input: key capture, which records controller signals for a binding,
 * and a transition popup menu. While either is active, keyPressed, mouseClicked and mouseScrolled
 * route input to that state first.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;
import com.ralnevan.stabilizedturret.content.turbine.EngineDriveBehavior;
import com.ralnevan.stabilizedturret.content.turbine.EngineRedstoneChannel;
import com.ralnevan.stabilizedturret.content.turbine.EngineTransitionRule;
import com.ralnevan.stabilizedturret.network.OpenGasTurbinePayload;
import com.ralnevan.stabilizedturret.network.SetGasTurbineSettingsPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class GasTurbineScreen extends Screen {
  private static final int OUTLINE = 0xFF342F28; private static final int BRASS = 0xFFB8903D;
  private static final int BACKGROUND = 0xFFE2D2AC; private static final int LABEL = 0xFF3D382F;
  private static final String PREFIX = "screen.create_fire_control.engine_behavior.";
  /**
   * Chosen once from the payload's wirelessHub flag, it decides how raw keys and mouse buttons map
   * to signals and how many signals the toggle binding may hold.
   */
  private final RemoteControllerCompat.Type REMOTE_TYPE;
  /**
   * Translation key suffixes for the six transition buttons: indices 0-2 form the entering row and
   * 3-5 the leaving row, and index % 3 selects the rule column, so the default choice appears once
   * in each row.
   */
  private static final String[] TRANSITION_CHOICES = {
      "transition_default_short", "transition_previous_short", "transition_current_short",
      "transition_default_short", "transition_current_short", "transition_next_short"};
  private static final String[] TRANSITION_DETAILS = {
      "transition_default", "transition_entry_previous", "transition_entry_current",
      "transition_default", "transition_exit_current", "transition_exit_next"};
  private final OpenGasTurbinePayload initial;
  private final Consumer<SetGasTurbineSettingsPayload> settingsSender;
  private final List<BehaviorDraft> behaviors = new ArrayList<>();
  private final List<AbstractWidget> globalWidgets = new ArrayList<>();
  private final List<CardWidget> cardWidgets = new ArrayList<>();
  /**
   * Holds the six popup buttons only while the popup is open; it is empty otherwise, and
   * transitionDraft is then null.
   */
  private final List<BrassButton> transitionWidgets = new ArrayList<>();
  private BehaviorDraft transitionDraft;
  private int transitionX, transitionY, transitionWidth, transitionHeight, transitionRowHeight;
  private int transitionLabelWidth;
  /**
   * Index 0-5 into transitionWidgets for keyboard navigation inside the popup.
   */
  private int transitionFocus;
  /**
   * Insertion order is kept so the captured combination is stored and shown in the order the keys
   * were pressed, and repeats collapse into one entry.
   */
  private final LinkedHashSet<String> capturedSignals = new LinkedHashSet<>();
  /**
   * Raw inputs ("key:<code>", "mouse:<button>", "wheel") still held down; capture finishes once
   * this empties.
   */
  private final Set<String> heldInputs = new HashSet<>();
  private EngineControlLayout layout;
  /**
   * Numeric settings are kept as the text the user typed and are only parsed on save, so a field
   * can be part-way edited or invalid without losing input.
   */
  private String soundValue, toggleKey; private boolean soundRpmEnabled;
  private String soundRpmAccelerationValue, soundRpmDecelerationValue, soundMaxRpmValue;
  private BrassButton toggleButton;
  private BehaviorDraft capturingBehavior; private boolean capturingToggle;
  private boolean draggingScrollbar; private double scrollbarGrab;
  private double scroll; private Component validationMessage = Component.empty();

  public GasTurbineScreen(OpenGasTurbinePayload initial) {
    this(initial, Component.translatable("screen.create_fire_control.gas_turbine.title"),
        payload -> PacketDistributor.sendToServer(payload));
  }
  /**
   * Takes the sender as a parameter so the same screen can deliver settings some other way than
   * the default server packet.
   */
  public GasTurbineScreen(OpenGasTurbinePayload initial, Component title,
      Consumer<SetGasTurbineSettingsPayload> settingsSender) {
    super(title); this.initial = initial;
    REMOTE_TYPE = initial.wirelessHub() ? RemoteControllerCompat.Type.WIRELESS
        : RemoteControllerCompat.Type.ADVANCED;
    // Each float is turned into trimmed text by format, for example 1.50 becomes "1.5".
    this.settingsSender = settingsSender; soundValue = format(initial.controls().soundVolume());
    toggleKey = initial.controls().engineToggleKey();
    soundRpmEnabled = initial.controls().soundRpmEnabled();
    soundRpmAccelerationValue = format(initial.controls().soundRpmAcceleration());
    soundRpmDecelerationValue = format(initial.controls().soundRpmDeceleration());
    soundMaxRpmValue = format(initial.controls().soundMaxRpm());
    for (EngineDriveBehavior behavior : initial.controls().behaviors()) {
      behaviors.add(new BehaviorDraft(behavior));
    }
  }

  /**
   * Runs on first open and again on every rebuildWidgets, for example after the add, delete or
   * sound RPM buttons, so all state that must survive a rebuild lives in fields and drafts rather
   * than widgets.
   */
  @Override protected void init() {
    // The popup buttons are not rebuilt here, so any open menu is closed first to avoid a popup
    // pointing at discarded widgets.
    closeTransitionMenu();
    layout = EngineControlLayout.calculate(width, height, behaviors.size(), soundRpmEnabled);
    globalWidgets.clear(); cardWidgets.clear();
    int x = layout.left() + 10, y = layout.settingsTop();
    global(numericField(x + 60, y, 52, soundValue, false,
        300f, value -> soundValue = value, text("volume_hint")));
    toggleButton = global(new BrassButton(x + 122, y, layout.width() - 142, 20,
        bindingText(true, null), button -> beginCapture(null)));
    // Binding capture needs a connected advanced hub; without one the toggle button is shown
    // disabled and its tooltip asks for a connection.
    toggleButton.active = initial.advancedHubConnected();
    toggleButton.setTooltip(Tooltip.create(text(initial.advancedHubConnected() ? "toggle_hint" : "hub_connect_hint")));
    BrassButton soundRpmButton = global(new BrassButton(x + 122, y + 22,
        layout.width() - 142, 20, soundRpmText(), button -> {
          soundRpmEnabled = !soundRpmEnabled;
          rebuildWidgets();
        }));
    soundRpmButton.setTooltip(Tooltip.create(text("sound_rpm_hint")));
    // The three RPM fields only exist while RPM-driven sound is enabled, and the layout reserves
    // their row from the same flag.
    if (soundRpmEnabled) {
      int third = (layout.width() - 28) / 3;
      global(numericField(x + 40, y + 44, third - 44, soundRpmAccelerationValue, false, 1024f,
          value -> soundRpmAccelerationValue = value, text("rate_hint")));
      global(numericField(x + 40 + third, y + 44, third - 44, soundRpmDecelerationValue, false, 1024f,
          value -> soundRpmDecelerationValue = value, text("rate_hint")));
      global(numericField(x + 40 + third * 2, y + 44, third - 44, soundMaxRpmValue, false, 1024f,
          value -> soundMaxRpmValue = value, text("sound_max_rpm_hint")));
    }
    // Adding is capped at 64 behaviours, both by the active flag and by the check inside the
    // handler.
    BrassButton add = global(new BrassButton(layout.right() - 104, layout.behaviorHeaderTop(),
        86, 20, text("add"), button -> {
          if (behaviors.size() >= 64) return;
          behaviors.add(new BehaviorDraft(EngineDriveBehavior.defaults())); rebuildWidgets();
          // The rebuild has already placed cards using the old scroll, so scroll is set to the new
          // maximum and cards are placed again to bring the new card into view.
          scroll = layout.maxScroll(behaviors.size()); positionCards();
        }));
    add.active = behaviors.size() < 64;
    for (int i = 0; i < behaviors.size(); i++) createCard(i, behaviors.get(i));
    // Done and Cancel share the footer; each is at most 82 wide and shrinks to half the usable
    // width on narrow layouts.
    int buttonWidth = Math.min(82, (layout.width() - 30) / 2);
    global(new BrassButton(layout.right() - buttonWidth * 2 - 18, layout.bottom() - 26,
        buttonWidth, 18, Component.translatable("gui.done"), button -> saveAndClose()));
    global(new BrassButton(layout.right() - buttonWidth - 10, layout.bottom() - 26, buttonWidth,
        18, Component.translatable("gui.cancel"), button -> onClose()));
    positionCards();
  }

  /**
   * Registers a widget that stays fixed on screen, as opposed to card widgets that positionCards
   * moves with the scroll.
   */
  private <T extends AbstractWidget> T global(T widget) { globalWidgets.add(widget); return addRenderableWidget(widget); }

  /**
   * Each card occupies a 102-pixel slot, a 96-pixel body plus a gap, starting at index * 102 in
   * list space. Widgets are created with y = 0 because positionCards sets their real y from the
   * stored offset. For index 2, the binding row sits at offset 209 and the two speed rows at 249
   * and 273.
   */
  private void createCard(int index, BehaviorDraft draft) {
    int x = layout.cardLeft(), base = index * 102;
    int transitionWidth = 84;
    int transitionX = x + layout.cardWidth() - 50 - transitionWidth;
    draft.bindingButton = new BrassButton(x + 60, 0, transitionX - x - 66, 20,
        bindingText(false, draft), button -> beginCapture(draft));
    draft.bindingButton.setTooltip(Tooltip.create(text(initial.advancedHubConnected()
        ? "bind_hint" : "hub_connect_hint")));
    card(draft.bindingButton, base + 5, true, false);
    draft.transitionButton = new BrassButton(transitionX, 0, transitionWidth, 20,
        text("transition").copy().append(" ▾"), button -> openTransitionMenu(draft));
    draft.transitionButton.setTooltip(Tooltip.create(text("transition_hint")));
    card(draft.transitionButton, base + 5, false, false);
    BrassButton delete = new BrassButton(
        x + layout.cardWidth() - 44, 0, 38, 20, text("delete"), button -> {
          // The last remaining behaviour can't be deleted; positionCards also keeps the button
          // inactive in that case.
          if (behaviors.size() == 1) return;
          // Capture state points at the draft, so it is cleared before the draft disappears.
          if (capturingBehavior == draft) cancelCapture();
          behaviors.remove(draft); rebuildWidgets();
        });
    card(delete, base + 5, false, true);

    // Field index side * 3 + column matches the values array order: left speed, acceleration and
    // deceleration, then the same for the right side. Only the speed column accepts a minus sign.
    for (int side = 0; side < 2; side++) for (int column = 0; column < 3; column++) {
      int field = side * 3 + column;
      EditBox edit = numericField(layout.columnX(column), 0, layout.columnWidth(), draft.values[field],
          column == 0, 1024f,
          value -> draft.values[field] = value, text(column == 0 ? "speed_hint" : "rate_hint"));
      card(edit, base + 45 + side * 24, false, false);
    }
  }

  private void card(AbstractWidget widget, int offset, boolean binding, boolean deletion) {
    cardWidgets.add(new CardWidget(addRenderableWidget(widget), offset, binding, deletion));
  }

  /**
   * The filter lets through at most four integer digits and two decimals, plus a leading minus
   * when signed, so "-12.5" is accepted while typing and "12345" is rejected. Range checking is
   * left to the responder, which only recolours the text, so an out-of-range value can still be
   * typed and is caught on save.
   */
  private EditBox numericField(int x, int y, int fieldWidth, String value, boolean signed,
      float maximum, Consumer<String> setter, Component hint) {
    EditBox field = new EditBox(font, x, y, fieldWidth, 20, hint); field.setMaxLength(8);
    field.setTextShadow(false);
    field.setFilter(s -> s.matches((signed ? "-?" : "") + "\\d{0,4}(\\.\\d{0,2})?"));
    field.setValue(value); field.setTooltip(Tooltip.create(hint)); field.setResponder(s -> {
      setter.accept(s);
      field.setTextColor(validNumber(s, signed ? -maximum : 0f, maximum) ? 0xFFF4EACF : 0xFFFF7777);
      // Any edit clears the last error message, so a stale "invalid number" text goes away as soon
      // as the user starts correcting.
      validationMessage = Component.empty();
    });
    return field;
  }

  /**
   * Parsing an empty string, "-" or "." throws NumberFormatException, which is an
   * IllegalArgumentException, so such partial input counts as invalid just like a value that
   * requireRange rejects.
   */
  private static boolean validNumber(String value, float minimum, float maximum) {
    try { EngineDriveBehavior.requireRange(Float.parseFloat(value), minimum, maximum); return true; }
    catch (IllegalArgumentException ignored) { return false; }
  }

  /**
   * The single place that maps list-space offsets to screen positions: the scroll is clamped
   * first, each widget is moved up by the scroll, and it is hidden unless it overlaps the list
   * band. Active flags are also recomputed here, so hub availability and the last-card delete rule
   * are applied after every scroll or rebuild.
   */
  private void positionCards() {
    scroll = Mth.clamp(scroll, 0, layout.maxScroll(behaviors.size()));
    for (CardWidget card : cardWidgets) {
      AbstractWidget widget = card.widget;
      widget.setY(layout.listTop() + card.offset - (int) scroll);
      widget.visible = widget.getY() + widget.getHeight() > layout.listTop()
          && widget.getY() < layout.listBottom();
      widget.active = (!card.binding || initial.advancedHubConnected())
          && (!card.deletion || behaviors.size() > 1);
    }
  }

  /**
   * The list area stops 8 pixels short of the panel's right edge, leaving room for the scrollbar.
   */
  private boolean insideList(double x, double y) {
    return x >= layout.cardLeft() && x < layout.right() - 8
        && y >= layout.listTop() && y < layout.listBottom();
  }

  private boolean isCapturing() { return capturingToggle || capturingBehavior != null; }
  /**
   * Starting a capture closes the popup and clears focus so keystrokes reach keyPressed instead of
   * a text field. It then resets any previous partial capture. A null behaviour means the engine
   * toggle binding is being captured.
   */
  private void beginCapture(BehaviorDraft behavior) {
    closeTransitionMenu();
    if (!initial.advancedHubConnected()) return; setFocused(null);
    capturingBehavior = behavior; capturingToggle = behavior == null; capturedSignals.clear();
    heldInputs.clear(); validationMessage = text("capture_hint"); refreshBindings();
  }
  private void cancelCapture() {
    capturingBehavior = null; capturingToggle = false; capturedSignals.clear();
    heldInputs.clear(); validationMessage = Component.empty(); refreshBindings();
  }
  /**
   * The toggle stores a single string: wireless hubs join up to two signals with "+", and other
   * hubs keep only the first. Behaviour drafts keep the list. An empty capture therefore clears
   * the binding.
   */
  private void finishCapture() {
    if (capturingToggle) {
      toggleKey = REMOTE_TYPE == RemoteControllerCompat.Type.WIRELESS
          ? String.join("+", capturedSignals) : capturedSignals.stream().findFirst().orElse("");
    } else if (capturingBehavior != null) { capturingBehavior.keys = List.copyOf(capturedSignals); }
    cancelCapture();
  }

  /**
   * A null signal means the input has no controller mapping, so only a message is shown and the
   * input isn't tracked as held. Pressing an already captured signal again doesn't count against
   * the limit. For example, with a non-wireless toggle and one signal captured, a second,
   * different key is refused with the limit of 1.
   */
  private void capture(String input, String signal) {
    if (signal == null) { validationMessage = Component.translatable(
        "message.create_fire_control.advanced_key_not_bound"); return; }
    int maximum = capturingToggle && REMOTE_TYPE != RemoteControllerCompat.Type.WIRELESS ? 1 : 2;
    if (!capturedSignals.contains(signal) && capturedSignals.size() >= maximum) {
      validationMessage = text("too_many_keys", maximum); return;
    }
    capturedSignals.add(signal); heldInputs.add(input);
    validationMessage = text("capture_release"); refreshBindings();
  }
  private void releaseCaptureInput(String input) {
    // The capture completes on release, not on press, which lets combinations be built by holding
    // several inputs together.
    heldInputs.remove(input); if (heldInputs.isEmpty() && !capturedSignals.isEmpty()) finishCapture();
  }

  private void refreshBindings() {
    if (toggleButton != null) toggleButton.setMessage(bindingText(true, null));
    for (BehaviorDraft behavior : behaviors) if (behavior.bindingButton != null)
      behavior.bindingButton.setMessage(bindingText(false, behavior));
  }

  /**
   * While capturing this binding, the text shows the live captured set instead of the stored keys,
   * with a prompt when nothing is held yet.
   */
  private Component bindingText(boolean toggle, BehaviorDraft behavior) {
    boolean capturing = toggle ? capturingToggle : capturingBehavior == behavior;
    Component prefix = toggle ? text("toggle") : text("binding");
    List<String> keys = toggle
        ? (toggleKey.isEmpty() ? List.of() : List.of(toggleKey)) : behavior.keys;
    if (capturing) keys = List.copyOf(capturedSignals);
    MutableComponent result = prefix.copy().append(": ");
    if (keys.isEmpty()) return result.append(capturing ? text("press_keys") : Component.literal("—"));
    for (int i = 0; i < keys.size(); i++) {
      if (i > 0) result.append(" + "); result.append(ControllerKeyMappingCompat.displayKey(REMOTE_TYPE, keys.get(i)));
    }
    return result;
  }

  /**
   * Saving is refused mid-capture so that a half-recorded binding is never written. Any
   * unparseable or out-of-range value throws IllegalArgumentException, either from
   * Float.parseFloat or from the settings constructors, which leaves the screen open with an
   * error. Redstone and toggle channels aren't edited here, so their initial values are passed
   * through unchanged.
   */
  private void saveAndClose() {
    if (isCapturing()) { validationMessage = text("capture_hint"); return; }
    try {
      EngineControlSettings settings = new EngineControlSettings(Float.parseFloat(soundValue),
          toggleKey, behaviors.stream().map(BehaviorDraft::settings).toList(), soundRpmEnabled,
          soundNumber(soundRpmAccelerationValue, initial.controls().soundRpmAcceleration()),
          soundNumber(soundRpmDecelerationValue, initial.controls().soundRpmDeceleration()),
          soundNumber(soundMaxRpmValue, initial.controls().soundMaxRpm()), initial.controls().toggleChannel());
      settingsSender.accept(new SetGasTurbineSettingsPayload(initial.pos(), settings));
      onClose();
    } catch (IllegalArgumentException ignored) {
      validationMessage = text("invalid_number");
    }
  }

  /**
   * Clicking the transition button of the draft whose menu is already open closes the menu instead
   * of reopening it.
   */
  private void openTransitionMenu(BehaviorDraft draft) {
    if (transitionDraft == draft) { closeTransitionMenu(); return; }
    closeTransitionMenu(); setFocused(null); transitionDraft = draft;
    transitionLabelWidth = Math.max(font.width(text("transition_enter_short")),
        font.width(text("transition_leave_short")));
    int[] columns = new int[3];
    int choicesWidth = 0;
    // Each column is sized for the wider of its two labels in checked form, plus padding, so a
    // checkmark never causes clipping.
    for (int column = 0; column < 3; column++) {
      columns[column] = Math.max(font.width(transitionOptionText(column, true)),
          font.width(transitionOptionText(column + 3, true))) + 12;
      choicesWidth += columns[column];
    }
    int rowWidth = 12 + transitionLabelWidth + 8 + choicesWidth + 4;
    int contentWidth = Math.max(font.width(transitionTitle()), font.width(text("transition_priority"))) + 12;
    // The width is limited to the screen minus a margin, so the column widths measured above may
    // have to shrink.
    transitionWidth = Math.min(Math.max(rowWidth, contentWidth), width - 8);
    transitionRowHeight = font.lineHeight + 9;
    int contentHeight = 22 + transitionRowHeight * 2 + 3 + 5;
    transitionHeight = contentHeight + font.lineHeight + 6;
    // The menu opens below its button when it fits and above it otherwise, then is clamped onto
    // the screen.
    transitionX = Mth.clamp(draft.transitionButton.getX(), 4, width - transitionWidth - 4);
    int below = draft.transitionButton.getY() + draft.transitionButton.getHeight() + 2;
    int preferredY = below + transitionHeight <= height - 4
        ? below : draft.transitionButton.getY() - transitionHeight - 2;
    transitionY = Mth.clamp(preferredY, 4, height - transitionHeight - 4);
    EngineTransitionRule[] rules = {EngineTransitionRule.DEFAULT,
        EngineTransitionRule.OUTGOING, EngineTransitionRule.INCOMING};
    int availableChoices = transitionWidth - 12 - transitionLabelWidth - 8 - 4;
    int used = 0;
    // Columns are scaled in proportion to their natural widths, and the last one takes whatever is
    // left so rounding loses no pixels. Example: natural widths 60, 45 and 45 (total 150) with 120
    // available become 48, 36 and 36.
    for (int column = 0; column < 3; column++) {
      columns[column] = column == 2 ? availableChoices - used
          : columns[column] * availableChoices / choicesWidth;
      used += columns[column];
    }
    for (int option = 0; option < 6; option++) {
      int chosen = option;
      int column = option % 3;
      int x = transitionX + 6 + transitionLabelWidth + 8;
      for (int previous = 0; previous < column; previous++) x += columns[previous] + 2;
      int y = transitionY + 22 + (option / 3) * (transitionRowHeight + 3);
      BrassButton widget = new BrassButton(x, y, columns[column], transitionRowHeight,
          transitionOptionText(option, false),
          button -> chooseTransition(chosen < 3, rules[chosen % 3]));
      widget.setTooltip(Tooltip.create(text(TRANSITION_DETAILS[option]).copy()
          .append("\n").append(text("transition_hint"))));
      transitionWidgets.add(addRenderableWidget(widget));
    }
    // Focus starts on the entering row at the current rule's ordinal, which only lines up because
    // the rules array lists the rules in ordinal order, as refreshTransitionMenu also requires.
    transitionFocus = draft.enteringRates.ordinal(); refreshTransitionMenu();
    setFocused(transitionWidgets.get(transitionFocus));
  }

  /**
   * The menu stays open after a choice so both rows can be set in one visit; refreshing moves the
   * checkmarks.
   */
  private void chooseTransition(boolean entering, EngineTransitionRule rule) {
    if (entering) transitionDraft.enteringRates = rule; else transitionDraft.leavingRates = rule;
    refreshTransitionMenu();
  }
  private Component transitionTitle() {
    return text("behavior", behaviors.indexOf(transitionDraft) + 1).copy()
        .append(" · ").append(text("transition_rates"));
  }
  private Component transitionOptionText(int option, boolean selected) {
    return Component.literal(selected ? "✓ " : "  ").append(text(TRANSITION_CHOICES[option]));
  }
  private void refreshTransitionMenu() {
    if (transitionDraft == null) return;
    for (int option = 0; option < transitionWidgets.size(); option++) {
      BrassButton widget = transitionWidgets.get(option);
      EngineTransitionRule rule = option < 3
          ? transitionDraft.enteringRates : transitionDraft.leavingRates;
      // The button whose column equals the rule's ordinal is marked chosen, so column order must
      // follow the enum's declaration order.
      widget.chosen = rule.ordinal() == option % 3;
      widget.setMessage(transitionOptionText(option, widget.chosen));
    }
  }
  /**
   * Removes the popup buttons from the screen as well as from the list, so hidden buttons can't
   * still receive clicks.
   */
  private void closeTransitionMenu() {
    for (BrassButton widget : transitionWidgets) removeWidget(widget);
    transitionWidgets.clear(); transitionDraft = null; setFocused(null);
  }

  @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // With the popup open, every key is consumed so nothing reaches text fields or closes the
    // screen; Escape closes only the popup.
    if (transitionDraft != null) {
      if (keyCode == GLFW.GLFW_KEY_ESCAPE) { closeTransitionMenu(); return true; }
      if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN
          || keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT
          || keyCode == GLFW.GLFW_KEY_TAB) {
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
          // Up and down switch rows while staying in the same column, for example 1 to 4 or 4 to
          // 1.
          transitionFocus = (transitionFocus + 3) % 6;
        } else if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
          // Left and right wrap within the row: from 5, right gives 3 and left gives 4.
          transitionFocus = transitionFocus / 3 * 3
              + Math.floorMod(transitionFocus % 3 + (keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1), 3);
        } else {
          // Tab cycles through all six buttons and Shift+Tab goes backwards, so from 0 it goes to
          // 5.
          transitionFocus = Math.floorMod(transitionFocus + ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1), 6);
        }
        setFocused(transitionWidgets.get(transitionFocus));
      } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE
          || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
        transitionWidgets.get(transitionFocus).onPress();
      }
      return true;
    }
    if (!isCapturing()) return super.keyPressed(keyCode, scanCode, modifiers);
    // Escape and Backspace/Delete all end the capture with an empty set, which clears the binding
    // rather than keeping the old one.
    if (keyCode == GLFW.GLFW_KEY_ESCAPE) { capturedSignals.clear(); finishCapture(); return true; }
    if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) {
      capturedSignals.clear(); finishCapture(); return true;
    }
    // The raw key code is the held-input id, so its release can be matched in keyReleased.
    capture("key:" + keyCode, ControllerKeyMappingCompat.signalForKeyboardKey(REMOTE_TYPE, keyCode, scanCode));
    return true;
  }

  @Override public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
    if (!isCapturing()) return super.keyReleased(keyCode, scanCode, modifiers);
    releaseCaptureInput("key:" + keyCode); return true;
  }

  @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (transitionDraft != null) {
      // Only left clicks can choose an option. Any click outside the popup's bounds closes it, and
      // every click is consumed so nothing beneath reacts.
      if (button == 0) for (int i = 0; i < transitionWidgets.size(); i++) {
        BrassButton widget = transitionWidgets.get(i);
        if (widget.isMouseOver(mouseX, mouseY)) {
          transitionFocus = i; setFocused(widget); widget.onPress(); return true;
        }
      }
      if (mouseX < transitionX || mouseX >= transitionX + transitionWidth
          || mouseY < transitionY || mouseY >= transitionY + transitionHeight)
        closeTransitionMenu();
      return true;
    }
    // During capture, mouse buttons are treated as binding inputs instead of clicks.
    if (isCapturing()) {
      capture("mouse:" + button, ControllerKeyMappingCompat.signalForMouseButton(REMOTE_TYPE, button));
      return true;
    }
    // The scrollbar track is a 7-pixel strip at the right of the list and only responds when there
    // is something to scroll.
    if (button == 0 && layout.maxScroll(behaviors.size()) > 0
        && mouseX >= layout.right() - 15 && mouseX < layout.right() - 8
        && mouseY >= layout.listTop() && mouseY < layout.listBottom()) {
      draggingScrollbar = true;
      // Grabbing the thumb keeps the cursor's offset within it; clicking elsewhere on the track
      // centres the thumb on the cursor.
      scrollbarGrab = mouseY >= thumbTop() && mouseY < thumbTop() + thumbHeight()
          ? mouseY - thumbTop() : thumbHeight() / 2.0;
      dragScrollbar(mouseY); return true;
    }
    // A click outside the list must not reach card widgets, which can stick out past the list
    // edges. They are hidden for the duration of the default handling, and positionCards restores
    // their visibility even if handling throws.
    if (insideList(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
    for (CardWidget card : cardWidgets) card.widget.visible = false;
    try { return super.mouseClicked(mouseX, mouseY, button); }
    finally { positionCards(); }
  }

  @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
    // Only releases of buttons recorded by the capture are consumed; any other release falls
    // through and ends scrollbar dragging.
    if (isCapturing() && heldInputs.contains("mouse:" + button)) {
      releaseCaptureInput("mouse:" + button); return true;
    }
    draggingScrollbar = false;
    return super.mouseReleased(mouseX, mouseY, button);
  }

  @Override public boolean mouseDragged(double mouseX, double mouseY, int button,
      double dragX, double dragY) {
    if (draggingScrollbar) { dragScrollbar(mouseY); return true; }
    return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
  }

  @Override public boolean mouseScrolled(double mouseX, double mouseY,
      double scrollX, double scrollY) {
    if (transitionDraft != null) { closeTransitionMenu(); }
    if (isCapturing()) {
      // A wheel step has no release event, so it is captured and released in one go. On its own it
      // finishes the capture at once; with a key held it joins that combination.
      String signal = ControllerKeyMappingCompat.signalForMouseScroll(REMOTE_TYPE, scrollY);
      capture("wheel", signal);
      releaseCaptureInput("wheel"); return true;
    }
    if (!insideList(mouseX, mouseY)) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    // One wheel notch moves the list by 24 pixels, and positionCards clamps the result.
    setFocused(null); scroll -= scrollY * 24; positionCards(); return true;
  }

  /**
   * The thumb is proportional to the visible fraction, kept between 18 pixels and the full list
   * height. Example: a list 200 tall showing 400 of content gives a thumb of 100.
   */
  private int thumbHeight() {
    return Math.min(layout.listHeight(), Math.max(18,
        layout.listHeight() * layout.listHeight() / Math.max(1, layout.contentHeight(behaviors.size()))));
  }
  private int thumbTop() {
    int range = layout.maxScroll(behaviors.size());
    // Maps scroll over 0..maxScroll onto the free track; for example scroll 100 of 200 with a
    // 100-pixel track puts the thumb 50 below the list top.
    return layout.listTop() + (range == 0 ? 0
        : (int) (scroll / range * (layout.listHeight() - thumbHeight())));
  }
  private void dragScrollbar(double mouseY) {
    setFocused(null); int track = layout.listHeight() - thumbHeight();
    // This inverts thumbTop, subtracting the grab offset so the thumb doesn't jump under the
    // cursor; positionCards then clamps the result.
    if (track > 0) scroll = (mouseY - layout.listTop() - scrollbarGrab) / track * layout.maxScroll(behaviors.size());
    positionCards();
  }

  @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, width, height, 0x68000000);
    int left = layout.left(), top = layout.top(), right = layout.right(), bottom = layout.bottom();
    graphics.fill(left, top, right, bottom, OUTLINE); graphics.fill(left + 2, top + 2, right - 2, bottom - 2, BRASS);
    graphics.fill(left + 4, top + 4, right - 4, bottom - 4, BACKGROUND);
    graphics.fill(left + 4, top + 4, right - 4, top + 24, 0xFF4B4438);
    drawCentered(graphics, title, left + layout.width() / 2, top + 10, 0xFFF4EBD5, layout.width() - 20);
    Component state = Component.translatable(initial.engineEnabled()
        ? "screen.create_fire_control.gas_turbine.engine_running"
        : "screen.create_fire_control.gas_turbine.engine_stopped");
    if (!layout.compact()) {
      drawClipped(graphics, text(initial.advancedHubConnected() ? "hub_connected" : "hub_missing"),
          left + 10, top + 30, layout.width() - font.width(state) - 28,
          initial.advancedHubConnected() ? 0xFF3F7B39 : 0xFF9A3F35);
      graphics.drawString(font, state, right - 10 - font.width(state), top + 30, LABEL, false);
    }
    graphics.drawString(font, text("volume"), left + 10, layout.settingsTop() + 6, LABEL, false);
    if (soundRpmEnabled) {
      int third = (layout.width() - 28) / 3;
      drawClipped(graphics, text("sound_rpm_acceleration"),
          left + 10, layout.settingsTop() + 50, 36, LABEL);
      drawClipped(graphics, text("sound_rpm_deceleration"),
          left + 10 + third, layout.settingsTop() + 50, 36, LABEL);
      drawClipped(graphics, text("sound_max_rpm"),
          left + 10 + third * 2, layout.settingsTop() + 50, 36, LABEL);
    }
    drawClipped(graphics, text("behaviors", behaviors.size()), left + 10,
        layout.behaviorHeaderTop() + 6, layout.width() - 126, LABEL);

    // While the popup is open, widgets under it get an off-screen mouse position so they show no
    // hover highlight.
    int widgetMouseX = transitionDraft == null ? mouseX : -1;
    int widgetMouseY = transitionDraft == null ? mouseY : -1;
    for (AbstractWidget widget : globalWidgets) widget.render(graphics, widgetMouseX, widgetMouseY, partialTick);
    // Cards and their widgets are clipped to the list area, stopping short of the scrollbar
    // column.
    graphics.enableScissor(layout.cardLeft(), layout.listTop(), right - 17, layout.listBottom());
    for (int i = 0; i < behaviors.size(); i++) renderCard(graphics, i);
    for (CardWidget card : cardWidgets) card.widget.render(graphics, widgetMouseX, widgetMouseY, partialTick);
    graphics.disableScissor();
    if (layout.maxScroll(behaviors.size()) > 0) {
      graphics.fill(right - 14, layout.listTop(), right - 9, layout.listBottom(), 0xFFB5A078);
      graphics.fill(right - 14, thumbTop(), right - 9, thumbTop() + thumbHeight(), 0xFF665A42);
    }
    if (!validationMessage.getString().isEmpty()) {
      // Compact layouts with a short footer show the message beside the settings row in a narrower
      // area instead of above the footer buttons.
      drawClipped(graphics, validationMessage, left + 10,
          layout.footerHeight() < 42 ? layout.settingsTop() + 28 : bottom - 38,
          layout.footerHeight() < 42 ? 108 : layout.width() - 20, 0xFF9A3F35);
    }
    if (transitionDraft != null) renderTransitionMenu(graphics, mouseX, mouseY, partialTick);
    graphics.flush();
  }

  private void renderTransitionMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // The pending draw is flushed and the popup is lifted in z so it covers the widgets drawn
    // earlier.
    graphics.flush(); graphics.pose().pushPose(); graphics.pose().translate(0, 0, 400f);
    graphics.fill(transitionX + 3, transitionY + 3,
        transitionX + transitionWidth + 3, transitionY + transitionHeight + 3, 0x68000000);
    graphics.fill(transitionX, transitionY, transitionX + transitionWidth,
        transitionY + transitionHeight, OUTLINE);
    graphics.fill(transitionX + 1, transitionY + 1, transitionX + transitionWidth - 1,
        transitionY + transitionHeight - 1, BRASS);
    graphics.fill(transitionX + 3, transitionY + 3, transitionX + transitionWidth - 3,
        transitionY + transitionHeight - 3, BACKGROUND);
    drawClipped(graphics, transitionTitle(), transitionX + 6, transitionY + 6,
        transitionWidth - 12, LABEL);
    int rowTop = transitionY + 22;
    graphics.drawString(font, text("transition_enter_short"), transitionX + 6,
        rowTop + (transitionRowHeight - font.lineHeight) / 2, LABEL, false);
    graphics.drawString(font, text("transition_leave_short"), transitionX + 6,
        rowTop + transitionRowHeight + 3 + (transitionRowHeight - font.lineHeight) / 2, LABEL, false);
    for (BrassButton widget : transitionWidgets)
      widget.render(graphics, mouseX, mouseY, partialTick);
    drawClipped(graphics, text("transition_priority"), transitionX + 6,
        transitionY + transitionHeight - font.lineHeight - 6, transitionWidth - 12, LABEL);
    graphics.pose().popPose();
  }
  @Override public boolean charTyped(char codePoint, int modifiers) {
    // Typed characters are swallowed while the popup is open so that fields under it can't be
    // edited.
    return transitionDraft != null || super.charTyped(codePoint, modifiers);
  }
  @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
  @Override public boolean isPauseScreen() { return false; }

  private void renderCard(GuiGraphics graphics, int index) {
    int x = layout.cardLeft(), y = layout.listTop() + index * 102 - (int) scroll;
    // Cards wholly outside the list band are skipped; partial ones are cut off by the scissor set
    // in render.
    if (y >= layout.listBottom() || y + 96 <= layout.listTop()) return;
    graphics.fill(x, y, x + layout.cardWidth(), y + 96, 0xFFAC9363);
    graphics.fill(x + 1, y + 1, x + layout.cardWidth() - 1, y + 95, 0xFFECDDB9);
    drawClipped(graphics, text("behavior", index + 1), x + 6, y + 11, 50, LABEL);
    String[] labels = {"speed", "acceleration", "deceleration"};
    for (int column = 0; column < 3; column++) {
      drawCentered(graphics, text(labels[column]), layout.columnX(column) + layout.columnWidth() / 2,
          y + 32, LABEL, layout.columnWidth());
    }
    graphics.drawString(font, text("left"), x + 7, y + 51, LABEL, false);
    graphics.drawString(font, text("right"), x + 7, y + 75, LABEL, false);
  }

  private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int available, int color) {
    graphics.drawString(font, font.plainSubstrByWidth(text.getString(), Math.max(0, available)), x, y, color, false);
  }
  private void drawCentered(GuiGraphics graphics, Component text, int center, int y, int color, int available) {
    String visible = font.plainSubstrByWidth(text.getString(), Math.max(0, available));
    graphics.drawString(font, visible, center - font.width(visible) / 2, y, color, false);
  }

  /**
   * All screen-specific keys share the engine behaviour prefix.
   */
  private static Component text(String key, Object... args) {
    return Component.translatable(PREFIX + key, args);
  }

  private Component soundRpmText() {
    return text("sound_rpm").copy().append(": ").append(text(soundRpmEnabled ? "on" : "off"));
  }

  /**
   * With RPM sound disabled, the three RPM fields aren't shown, so an invalid or out-of-range
   * entry falls back to the stored value instead of blocking the save. When enabled, the text is
   * parsed as-is and bad input makes saveAndClose report an error.
   */
  private float soundNumber(String value, float fallback) {
    return !soundRpmEnabled && !validNumber(value, 0f, 1024f)
        ? fallback : Float.parseFloat(value);
  }

  /**
   * Two decimals are kept and trailing zeros are trimmed, along with a bare dot: 2.5 becomes
   * "2.5", 10 becomes "10", 1.25 stays "1.25". The equality test is also true for negative zero,
   * so both zeros show as "0".
   */
  private static String format(float value) {
    if (value == 0F) return "0";
    return String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
  }

  /**
   * Mutable copy of one behaviour while it is edited. Its six values are held as field text, and
   * settings() parses them back, so it throws NumberFormatException for any value that doesn't
   * parse.
   */
  private static final class BehaviorDraft {
    /**
     * keys is swapped for a new list by finishCapture and isn't changed in place.
     */
    private List<String> keys; private final String[] values;
    private BrassButton bindingButton, transitionButton;
    private EngineTransitionRule enteringRates, leavingRates;
    private final EngineRedstoneChannel redstoneChannel;

    private BehaviorDraft(EngineDriveBehavior behavior) {
      keys = behavior.keys(); redstoneChannel = behavior.redstoneChannel();
      enteringRates = behavior.enteringRates(); leavingRates = behavior.leavingRates();
      values = new String[] {
          format(behavior.leftSpeed()), format(behavior.leftAcceleration()),
          format(behavior.leftDeceleration()), format(behavior.rightSpeed()),
          format(behavior.rightAcceleration()), format(behavior.rightDeceleration())
      };
    }

    private EngineDriveBehavior settings() {
      return new EngineDriveBehavior(keys,
          Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]),
          Float.parseFloat(values[3]), Float.parseFloat(values[4]), Float.parseFloat(values[5]),
          enteringRates, leavingRates, redstoneChannel);
    }
  }

  /**
   * offset is the widget's y in list space before scrolling. binding marks widgets that need the
   * advanced hub, and deletion marks the delete button, which needs more than one behaviour.
   */
  private record CardWidget(AbstractWidget widget, int offset, boolean binding, boolean deletion) {}

  private static final class BrassButton extends Button {
    /**
     * Set only on popup buttons, to highlight the selected rule; refreshTransitionMenu keeps it
     * matched to the draft.
     */
    private boolean chosen;

    private BrassButton(int x, int y, int width, int height, Component message, OnPress onPress) {
      super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Disabled beats chosen, which beats hover or focus, so a chosen option keeps its colour
      // even when focused.
      int background = !active ? 0xFF4A4842
          : chosen ? 0xFF4B6545 : (isHovered() || isFocused() ? 0xFF777064 : 0xFF5F5A50);
      graphics.fill(getX(), getY(), getX() + width, getY() + height, OUTLINE);
      graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, BRASS);
      graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, background);
      renderScrollingString(graphics, Minecraft.getInstance().font, 4, active ? 0xFFF4EBD5 : 0xFF9A958A);
    }
  }
}
