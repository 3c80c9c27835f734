/*
 * Links the controller-terminal types to the optional DriveByWire mod. It supplies the ordered key
 * lists and display labels for normal and advanced controllers, maps each key to translation keys,
 * and reads signal maps through a static method found by reflection. Wireless controllers take
 * their key set and their acceptance rule from ControllerInput instead of the fixed arrays. The
 * reflective method is looked up once, when the class initialises. When it is missing, readSignals
 * reports the read as unavailable with an empty map, so callers should check isAvailable or
 * SignalRead.available before trusting the signals.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.remote.ControllerInput;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class DriveByWireCompat {
    /**
     * Index i here pairs with index i of NORMAL_NAMES, so both arrays must be reordered together.
     */
    private static final String[] NORMAL_KEYS = {
        "keyUp", "keyDown", "keyLeft", "keyRight", "keyJump", "keyShift"
    };
    /**
     * Holds 25 entries, matched index by index with the 25 labels in ADVANCED_NAMES. The axis
     * entries split each stick axis into a positive and a negative half.
     */
    private static final String[] ADVANCED_KEYS = {
        "buttonA", "buttonB", "buttonX", "buttonY",
        "shoulderLeft", "shoulderRight", "buttonBack", "buttonStart", "buttonGuide",
        "leftJoyStickClick", "rightJoyStickClick",
        "dPadUp", "dPadRight", "dPadDown", "dPadLeft",
        "axisLeftX+", "axisLeftX-", "axisLeftY+", "axisLeftY-",
        "axisRightX+", "axisRightX-", "axisRightY+", "axisRightY-",
        "axisTriggerLeft", "axisTriggerRight"
    };
    private static final String[] NORMAL_NAMES = {
        "Up", "Down", "Left", "Right", "Jump", "Shift"
    };
    private static final String[] ADVANCED_NAMES = {
        "A", "B", "X", "Y", "Left Shoulder", "Right Shoulder",
        "Back", "Start", "Guide", "Left Stick", "Right Stick",
        "D-pad Up", "D-pad Right", "D-pad Down", "D-pad Left",
        "Left X+", "Left X-", "Left Y+", "Left Y-",
        "Right X+", "Right X-", "Right Y+", "Right Y-",
        "Left Trigger", "Right Trigger"
    };

    /**
     * Wireless terminals build a fresh array from ControllerInput.CHANNELS. The other types return
     * a clone, so a caller that edits the result leaves the constants unchanged.
     */
    public static String[] keys(RemoteControllerCompat.Type type) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            return ControllerInput.CHANNELS.toArray(String[]::new);
        }
        return (type == RemoteControllerCompat.Type.ADVANCED ? ADVANCED_KEYS : NORMAL_KEYS).clone();
    }

    /**
     * There is no wireless branch here, so WIRELESS gets the six normal labels, the same as
     * NORMAL.
     */
    public static String[] names(RemoteControllerCompat.Type type) {
        return (type == RemoteControllerCompat.Type.ADVANCED ? ADVANCED_NAMES : NORMAL_NAMES).clone();
    }

    /**
     * Only NORMAL uses the six-key table. ADVANCED and WIRELESS both look up the advanced table,
     * and an unknown key gives an empty string. For example, "buttonA" maps to
     * "drivebywire.controller.button.a", while "axisLeftX+" maps to
     * "drivebywire.controller.axis.left_x_positive" with no "button." segment.
     */
    public static String translationKey(RemoteControllerCompat.Type type, String key) {
        if (type == RemoteControllerCompat.Type.NORMAL) {
            String prefix = switch (key) {
                case "keyUp" -> "up";
                case "keyDown" -> "down";
                case "keyLeft" -> "left";
                case "keyRight" -> "right";
                case "keyJump" -> "jump";
                case "keyShift" -> "shift";
                default -> "";
            };
            return prefix.isEmpty() ? "" : "drivebywire.controller.key." + prefix;
        }
        String value = switch (key) {
            case "buttonA" -> "a";
            case "buttonB" -> "b";
            case "buttonX" -> "x";
            case "buttonY" -> "y";
            case "shoulderLeft" -> "shoulder_left";
            case "shoulderRight" -> "shoulder_right";
            case "buttonBack" -> "back";
            case "buttonStart" -> "start";
            case "buttonGuide" -> "guide";
            case "leftJoyStickClick" -> "left_joystick_click";
            case "rightJoyStickClick" -> "right_joystick_click";
            case "dPadUp" -> "dpad_up";
            case "dPadRight" -> "dpad_right";
            case "dPadDown" -> "dpad_down";
            case "dPadLeft" -> "dpad_left";
            case "axisLeftX+" -> "axis.left_x_positive";
            case "axisLeftX-" -> "axis.left_x_negative";
            case "axisLeftY+" -> "axis.left_y_positive";
            case "axisLeftY-" -> "axis.left_y_negative";
            case "axisRightX+" -> "axis.right_x_positive";
            case "axisRightX-" -> "axis.right_x_negative";
            case "axisRightY+" -> "axis.right_y_positive";
            case "axisRightY-" -> "axis.right_y_negative";
            case "axisTriggerLeft" -> "axis.left_trigger";
            case "axisTriggerRight" -> "axis.right_trigger";
            default -> "";
        };
        if (value.isEmpty()) {
            return "";
        }
        return value.startsWith("axis.")
            ? "drivebywire.controller." + value
            : "drivebywire.controller.button." + value;
    }

    /**
     * The empty check comes first because descriptionKey never returns empty: it would otherwise
     * give "screen.create_fire_control.controller_key.unknown". For example, NORMAL "keyJump"
     * becomes "screen.create_fire_control.controller_key.normal_jump".
     */
    public static String displayTranslationKey(RemoteControllerCompat.Type type, String key) {
        if (translationKey(type, key).isEmpty()) {
            return "";
        }
        return descriptionKey(type, key).replace(".remote_key.", ".controller_key.");
    }

    /**
     * Strips the DriveByWire prefix and any "key." or "button." segment, then turns the remaining
     * dots into underscores. For example, ADVANCED "axisTriggerLeft" passes through
     * "axis.left_trigger" and becomes
     * "screen.create_fire_control.remote_key.advanced_axis_left_trigger". Any type other than
     * ADVANCED, WIRELESS included, gets the "normal_" prefix.
     */
    public static String descriptionKey(RemoteControllerCompat.Type type, String key) {
        String translation = translationKey(type, key);
        if (translation.isEmpty()) {
            return "screen.create_fire_control.remote_key.unknown";
        }
        String suffix = translation.startsWith("drivebywire.controller.")
            ? translation.substring("drivebywire.controller.".length())
            : translation;
        if (suffix.startsWith("key.")) {
            suffix = suffix.substring("key.".length());
        } else if (suffix.startsWith("button.")) {
            suffix = suffix.substring("button.".length());
        }
        return "screen.create_fire_control.remote_key."
            + (type == RemoteControllerCompat.Type.ADVANCED ? "advanced_" : "normal_")
            + suffix.replace('.', '_');
    }

    /**
     * Resolved once when the class initialises and never retried. A null value means the class or
     * the method could not be found.
     */
    private static final Method GET_SIGNALS = findGetSignals();

    // DriveByWire is optional, so its signal store is looked up reflectively.
    private static Method findGetSignals() {
        try {
            Class<?> type = Class.forName("edn.stratodonut.drivebywire.compat.ControllerSignalStore");
            return type.getMethod("getSignals", Level.class, BlockPos.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    public static boolean isAvailable() {
        return GET_SIGNALS != null;
    }

    /**
     * Drops the availability flag, so an unavailable read and an empty signal map look the same to
     * the caller.
     */
    public static Map<?, ?> signals(Level level, BlockPos pos) {
        return readSignals(level, pos).signals();
    }

    /**
     * available is false when the method is missing, an argument is null, the result is not a Map,
     * any entry is malformed, or the call throws. In each of those cases signals is empty.
     */
    public record SignalRead(boolean available, Map<String, Integer> signals) {}

    public static SignalRead readSignals(Level level, BlockPos pos) {
        if (GET_SIGNALS == null || level == null || pos == null) {
            return new SignalRead(false, Map.of());
        }
        try {
            // Invoked with a null receiver because getSignals is looked up as a static method.
            Object result = GET_SIGNALS.invoke(null, level, pos);
            if (result instanceof Map<?, ?> signals) {
                Map<String, Integer> copy = new HashMap<>();
                for (Map.Entry<?, ?> entry : signals.entrySet()) {
                    // A single entry with a non-String key or a non-Number value rejects the whole
                    // map rather than being skipped. Null keys and null values fail these
                    // instanceof tests, so Map.copyOf below never sees a null.
                    if (!(entry.getKey() instanceof String key)
                        || !(entry.getValue() instanceof Number value)) {
                        return new SignalRead(false, Map.of());
                    }
                    // intValue truncates fractional values; a value of 2.7, for example, is stored
                    // as 2.
                    copy.put(key, value.intValue());
                }
                // The copy is unmodifiable and independent of the map returned by DriveByWire.
                return new SignalRead(true, Map.copyOf(copy));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return new SignalRead(false, Map.of());
    }

    public static int signal(Map<?, ?> signals, String key) {
        return ControllerInput.signal(signals, key);
    }

    /**
     * A wireless key is accepted when ControllerInput resolves it to at least one chord input. For
     * the other types the key must exactly match an entry in the fixed array, with case counting,
     * and a null key is never matched.
     */
    public static boolean accepts(RemoteControllerCompat.Type type, String key) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            return !ControllerInput.chordInputs(key).isEmpty();
        }
        for (String allowed : type == RemoteControllerCompat.Type.ADVANCED ? ADVANCED_KEYS : NORMAL_KEYS) {
            if (allowed.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an immutable list built from the array that keys produces.
     */
    public static List<String> keyList(RemoteControllerCompat.Type type) {
        return List.of(keys(type));
    }

    private DriveByWireCompat() {}
}
