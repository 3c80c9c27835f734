/*
 * Translates controller input into signal names for three controller types. Wireless controllers
 * turn key, button and scroll codes into ControllerInput channels. Normal controllers use the six
 * vanilla movement mappings. Any other type reads a slot layout by reflection from the class named
 * in CONTROLS_CLASS. In both mapping-based modes, position i of the mapping or slot list pairs
 * with position i of DriveByWireCompat.keys(type). Event lookups, held-key polling, binding
 * discovery and display labels all rely on that index pairing. A reflection failure yields null or
 * an empty set, never an exception.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Resolves a remote controller signal through the active game or tweaked-controllers mapping. */
public final class ControllerKeyMappingCompat {
    /**
     * Resolved by name on every advancedLayout call; when the class cannot be loaded, every
     * advanced path reports no match.
     */
    private static final String CONTROLS_CLASS = "com.getitemfromblock.create_tweaked_controllers.controller.TweakedControlsUtil";

    /**
     * Wireless treats an empty channel as no match. Advanced compares only KEYBOARD_KEY slots by
     * key code and ignores scanCode. Normal defers to the vanilla matches check, which receives
     * both codes.
     */
    @Nullable
    public static String signalForKeyboardKey(RemoteControllerCompat.Type type, int keyCode, int scanCode) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            String channel = ControllerInput.channel(false, keyCode);
            return channel.isEmpty() ? null : channel;
        }
        if (type == RemoteControllerCompat.Type.ADVANCED) return advancedSignalForInput("KEYBOARD_KEY", keyCode);
        return normalSignalForKeyboardKey(keyCode, scanCode);
    }

    /**
     * Mirrors the keyboard lookup. Advanced accepts only MOUSE_BUTTON slots whose value equals the
     * button index.
     */
    @Nullable
    public static String signalForMouseButton(RemoteControllerCompat.Type type, int button) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            String channel = ControllerInput.channel(true, button);
            return channel.isEmpty() ? null : channel;
        }
        if (type == RemoteControllerCompat.Type.ADVANCED) return advancedSignalForInput("MOUSE_BUTTON", button);
        return normalSignalForMouseButton(button);
    }

    /** Returns the first matching scroll signal for callers that address one logical input. */
    @Nullable
    public static String signalForMouseScroll(RemoteControllerCompat.Type type, double delta) {
        // The set keeps insertion order, so this is the matching slot with the lowest index, or
        // null when none is active.
        return signalsForMouseScroll(type, delta).stream().findFirst().orElse(null);
    }
    /**
     * Returns every logical scroll input whose configured wheel range is active for this event.
     */
    public static Set<String> signalsForMouseScroll(RemoteControllerCompat.Type type, double delta) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            String channel = ControllerInput.scrollChannel(delta);
            return channel.isEmpty() ? Set.of() : Set.of(channel);
        }
        // A delta within 1e-6 of zero counts as no scroll, and normal controllers have no scroll
        // signals at all.
        if (type != RemoteControllerCompat.Type.ADVANCED || Math.abs(delta) < 1.0E-6) return Set.of();

        Object[] layout = advancedLayout();
        if (layout == null) return Set.of();
        String[] signals = DriveByWireCompat.keys(type);
        Set<String> matches = new LinkedHashSet<>();
        // Slots and signals pair by index, and the loop stops at the shorter array, so extra
        // entries on either side are ignored.
        for (int i = 0; i < Math.min(layout.length, signals.length); i++) {
            InputBinding binding = layout[i] == null ? null : inputBinding(layout[i]);
            // A slot is kept only if it is a valid wheel binding and
            // MouseWheelBindingMath.isActive accepts this delta against its bounds. This lets one
            // wheel event fire several slots.
            if (binding == null || !"MOUSE_WHEEL".equals(binding.type())
                    || !MouseWheelBindingMath.isActive(
                            binding.minimum(),
                            binding.maximum(),
                            delta
                    )) {
                continue;
            }
            matches.add(signals[i]);
        }
        // Keeps slot order for the findFirst caller while blocking outside changes.
        return Collections.unmodifiableSet(matches);
    }

    /**
     * Falls back to a translated name, or "-", when no live binding exists for the signal.
     */
    public static Component displayKey(RemoteControllerCompat.Type type, String signal) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            Component result = Component.empty();
            for (String input : ControllerInput.chordInputs(signal)) {
                // Only adds the separator once the label is non-empty, so a chord of inputs A and
                // B reads "A + B" with no leading separator.
                if (!result.getString().isEmpty())
                    result = result.copy().append(Component.literal(" + "));
                result = result.copy().append(WirelessControllerClient.name(input));
            }
            return result;
        }

        // Any type other than NORMAL or WIRELESS is labelled from its reflected slot binding.
        if (type == RemoteControllerCompat.Type.NORMAL) {
            KeyMapping mapping = normalMappingForSignal(signal);
            if (mapping != null) return mapping.getTranslatedKeyMessage();
        } else {
            InputBinding binding = advancedBindingForSignal(signal);
            if (binding != null) {
                Component name = switch (binding.type()) {
                    case "MOUSE_BUTTON" -> InputConstants
                            .Type
                            .MOUSE
                            .getOrCreate(binding.value())
                            .getDisplayName();
                    // The wheel direction comes from the bounds: min 0, max 1 gives scroll_up, and
                    // min 0, max -1 gives scroll_down.
                    case "MOUSE_WHEEL" -> Component.translatable("remote.create_fire_control."
                            + (binding.maximum() >= binding.minimum() ? "scroll_up" : "scroll_down"));
                    // Keyboard values are treated as key codes with scancode 0.
                    default -> InputConstants.getKey(binding.value(), 0).getDisplayName();
                };
                return name;
            }
        }

        // Fall back to the translated signal name when no live mapping exists.
        String translation = DriveByWireCompat.displayTranslationKey(type, signal);
        // A dash marks a signal with neither a binding nor a translation key.
        return translation.isEmpty() ? Component.literal("-") : Component.translatable(translation);
    }

    /**
     * Polls physical state rather than events. Returns an empty set while any screen is open or
     * the window is unfocused, so nothing reads as held then. Result order is unspecified because
     * Set.copyOf does not keep it.
     */
    public static Set<String> pressedSignals(RemoteControllerCompat.Type type) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || !minecraft.isWindowActive()) return Set.of();
        Set<String> result = new LinkedHashSet<>();
        String[] signals = DriveByWireCompat.keys(type);

        if (type == RemoteControllerCompat.Type.NORMAL) {
            KeyMapping[] mappings = normalMappings(minecraft);
            // Relies on DriveByWireCompat.keys(NORMAL) listing signals in the same order as
            // normalMappings: up, down, left, right, jump, shift.
            for (int i = 0; i < mappings.length; i++) {
                if (physicalDown(minecraft, mappings[i])) result.add(signals[i]);
            }
            return Set.copyOf(result);
        }

        // Every type other than NORMAL takes this reflected-slot path.
        Object[] layout = advancedLayout();
        if (layout == null) return Set.of();
        long window = minecraft.getWindow().getWindow();
        for (int i = 0; i < Math.min(layout.length, signals.length); i++) {
            InputBinding binding = layout[i] == null ? null : inputBinding(layout[i]);
            // The first blocks argument tells WirelessControllerClient whether the value is a
            // mouse button or a key code.
            if (binding == null || WirelessControllerClient.blocks("MOUSE_BUTTON".equals(binding.type()), binding.value()))
                continue;
            boolean pressed = switch (binding.type()) {
                case "KEYBOARD_KEY" -> InputConstants.isKeyDown(window, binding.value());
                case "MOUSE_BUTTON" -> GLFW.glfwGetMouseButton(window, binding.value()) == GLFW.GLFW_PRESS;
                // Wheel bindings have no held state, so they never count as pressed.
                default -> false;
            };
            if (pressed) result.add(signals[i]);
        }
        return Set.copyOf(result);
    }

    /**
     * Returns the signals that have a live binding: every fixed button in normal mode, otherwise the tweaked-controllers
     * slots whose input is reported as valid.
     */
    public static Set<String> observedSignals(RemoteControllerCompat.Type type) {
        // Normal mode reports every fixed signal, whatever the keys are bound to.
        if (type == RemoteControllerCompat.Type.NORMAL) return Set.copyOf(DriveByWireCompat.keyList(type));
        Object[] layout = advancedLayout();
        if (layout == null) return Set.of();
        String[] signals = DriveByWireCompat.keys(type);
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < Math.min(layout.length, signals.length); i++) {
            // A slot counts only when inputBinding accepts it, meaning it has a valid flag, a
            // supported type and a usable numeric value.
            if (layout[i] != null && inputBinding(layout[i]) != null) result.add(signals[i]);
        }
        return Set.copyOf(result);
    }

    /**
     * Reads GLFW directly instead of the mapping's own pressed flag. Keys that
     * WirelessControllerClient blocks always read as released.
     */
    private static boolean physicalDown(Minecraft minecraft, KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        long window = minecraft.getWindow().getWindow();
        if (WirelessControllerClient.blocks(key)) return false;
        if (key.getType() == InputConstants.Type.MOUSE) {
            // Negative values mean unbound and never count as held.
            return key.getValue() >= 0 && GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.KEYSYM)
            return key.getValue() >= 0 && InputConstants.isKeyDown(window, key.getValue());

        // Scancode keys: match the scancode against the known remote keyboard inputs.
        for (var input : ControllerInput.ALL) {
            // A scancode that matches none of the keyboard entries in ControllerInput.ALL never
            // reads as held.
            if (!input.mouse() && GLFW.glfwGetKeyScancode(input.code()) == key.getValue()
                    && InputConstants.isKeyDown(window, input.code()))
                return true;
        }
        return false;
    }

    /**
     * The first mapping in up-to-shift order that accepts the key wins, so a key shared by two
     * movement mappings yields the earlier signal.
     */
    @Nullable private static String normalSignalForKeyboardKey(int keyCode, int scanCode) {
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping[] mappings = normalMappings(minecraft);
        String[] signals = DriveByWireCompat.keys(RemoteControllerCompat.Type.NORMAL);
        for (int i = 0; i < mappings.length; i++) {
            if (mappings[i].matches(keyCode, scanCode)) return signals[i];
        }
        return null;
    }

    @Nullable private static String normalSignalForMouseButton(int button) {
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping[] mappings = normalMappings(minecraft);
        String[] signals = DriveByWireCompat.keys(RemoteControllerCompat.Type.NORMAL);
        for (int i = 0; i < mappings.length; i++) {
            if (mappings[i].matchesMouse(button)) return signals[i];
        }
        return null;
    }

    /**
     * A fresh array each call. Its order fixes the index pairing with the normal signal list used
     * by every normal-mode lookup.
     */
    private static KeyMapping[] normalMappings(Minecraft minecraft) {
        return new KeyMapping[] { minecraft.options.keyUp, minecraft.options.keyDown, minecraft.options.keyLeft,
            minecraft.options.keyRight, minecraft.options.keyJump, minecraft.options.keyShift };
    }

    /**
     * Indexes mappings by the signal's position, so it depends on the normal signal list lining up
     * with these six mappings.
     */
    @Nullable private static KeyMapping normalMappingForSignal(String signal) {
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping[] mappings = normalMappings(minecraft);
        String[] signals = DriveByWireCompat.keys(RemoteControllerCompat.Type.NORMAL);
        for (int i = 0; i < signals.length; i++) if (signals[i].equals(signal)) return mappings[i];
        return null;
    }

    // Finds the tweaked-controllers slot bound to the given input.
    @Nullable private static String advancedSignalForInput(String expectedType, int value) {
        Object[] layout = advancedLayout();
        if (layout == null) return null;
        String[] signals = DriveByWireCompat.keys(RemoteControllerCompat.Type.ADVANCED);
        for (int i = 0; i < Math.min(layout.length, signals.length); i++) {
            Object input = layout[i];
            if (input != null && inputMatches(input, expectedType, value)) return signals[i];
        }
        return null;
    }

    /**
     * Skips slots whose binding is invalid or unreadable, and continues to any later slot carrying
     * the same signal.
     */
    @Nullable private static InputBinding advancedBindingForSignal(String signal) {
        Object[] layout = advancedLayout();
        if (layout == null) return null;
        String[] signals = DriveByWireCompat.keys(RemoteControllerCompat.Type.ADVANCED);
        for (int i = 0; i < Math.min(layout.length, signals.length); i++)
            if (signals[i].equals(signal) && layout[i] != null) {
                InputBinding binding = inputBinding(layout[i]);
                if (binding != null) return binding;
            }
        return null;
    }

    private static boolean inputMatches(Object input, String expectedType, int value) {
        InputBinding binding = inputBinding(input);
        return binding != null && expectedType.equals(binding.type()) && binding.value() == value;
    }

    /**
     * Reads a slot through its IsInputValid, GetType and GetValue methods and, for wheels, its
     * public minBound and maxBound fields. Any reflective, runtime or linkage error returns null,
     * so the slot counts as unbound.
     */
    @Nullable
    private static InputBinding inputBinding(Object input) {
        try {
            try {
                // Inputs without a validity flag are treated as valid.
                if (Boolean.FALSE.equals(input.getClass().getMethod("IsInputValid").invoke(input))) return null;
            } catch (NoSuchMethodException ignored) {
            }
            // Compares the type by its string form, so only the three literal names below are
            // accepted.
            String type = String.valueOf(input.getClass().getMethod("GetType").invoke(input));
            if (!"KEYBOARD_KEY".equals(type) && !"MOUSE_BUTTON".equals(type) && !"MOUSE_WHEEL".equals(type))
                return null;
            Object value = input.getClass().getMethod("GetValue").invoke(input);
            if (!(value instanceof Number code)) return null;
            // Negative codes are rejected for keys and buttons, but a wheel value may be negative.
            if (!"MOUSE_WHEEL".equals(type) && code.intValue() < 0) return null;
            if ("MOUSE_WHEEL".equals(type))
            {
                Object minimum = input.getClass().getField("minBound").get(input);
                Object maximum = input.getClass().getField("maxBound").get(input);
                // Both bounds must be numeric, otherwise the wheel slot is treated as unbound.
                return minimum instanceof Number minimumNumber && maximum instanceof Number maximumNumber
                        ? new InputBinding(
                                type,
                                code.intValue(),
                                minimumNumber.doubleValue(),
                                maximumNumber.doubleValue()
                        ) : null;
            }
            // NaN bounds on non-wheel bindings are never read, because only wheel paths inspect
            // minimum and maximum.
            return new InputBinding(type, code.intValue(), Double.NaN, Double.NaN);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * type is KEYBOARD_KEY, MOUSE_BUTTON or MOUSE_WHEEL. value is the key code, button index or
     * wheel value, and the bounds matter only for wheels.
     */
    private record InputBinding(String type, int value, double minimum, double maximum) {}

    /**
     * Reads the static profile field, then that profile's layout field. Returns null if the class
     * is absent, the profile is unset or the layout is not an object array. Reading afresh each
     * call means a profile change shows up immediately.
     */
    @Nullable private static Object[] advancedLayout() {
        try {
            Class<?> utility = Class.forName(CONTROLS_CLASS);
            Object profile = utility.getField("profile").get(null);
            if (profile == null) return null;
            Object layout = profile.getClass().getField("layout").get(profile);
            return layout instanceof Object[] cast ? cast : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private ControllerKeyMappingCompat() {}
}
