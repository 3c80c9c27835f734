/*
 * Holds the aircraft radar's key binding for each action. Every map it is built from is
 * normalized, so only bindable actions survive, and only with non-empty keys that ControllerInput
 * can parse into chord inputs. The ACTIONS order drives both the network codec and NBT save/load,
 * so sender and receiver must agree on the Action enum. load resolves each action from a stored
 * string first, then a legacy wireless-remote entry for CYCLE_TARGET, then DEFAULT.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload.Action;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record AircraftRadarKeys(Map<Action, String> bindings) {
    /**
     * Only actions with a binding tag get a binding, and this list's order is the wire order of
     * STREAM_CODEC.
     */
    public static final List<Action> ACTIONS = Arrays.stream(Action.values())
            .filter(action -> action.bindingTag() != null)
            .toList();

    public static final AircraftRadarKeys DEFAULT = new AircraftRadarKeys(Map.of(Action.LOCK, "key_82"));

    private static final String TAG = "AircraftRadarKeys";

    private static final StreamCodec<ByteBuf, String> CHANNEL_CODEC = ByteBufCodecs.stringUtf8(32);

    /**
     * Writes exactly one string per entry in ACTIONS, with "" for unbound actions, and reads them
     * back in the same order; decoded values pass through the constructor, so unparsable keys are
     * dropped on arrival.
     */
    public static final StreamCodec<ByteBuf, AircraftRadarKeys> STREAM_CODEC = StreamCodec.of(
            (buffer, keys) -> {
                for (Action action : ACTIONS) {
                    CHANNEL_CODEC.encode(buffer, keys.key(action));
                }
            },
            buffer -> {
                Map<Action, String> bindings = new EnumMap<>(Action.class);
                for (Action action : ACTIONS) {
                    bindings.put(action, CHANNEL_CODEC.decode(buffer));
                }
                return new AircraftRadarKeys(bindings);
            }
    );

    /**
     * Rebuilds bindings as an immutable copy holding only ACTIONS entries whose key is non-empty
     * and accepted; dropped actions are reported by key() as "".
     */
    public AircraftRadarKeys {
        Map<Action, String> normalized = new EnumMap<>(Action.class);
        for (Action action : ACTIONS) {
            String key = bindings.get(action);
            if (key != null && !key.isEmpty() && accepts(key)) {
                normalized.put(action, key);
            }
        }
        bindings = Map.copyOf(normalized);
    }

    public AircraftRadarKeys(String search, String distance, String mode, String lock) {
        this(Map.of(
                Action.CYCLE_SEARCH, Objects.toString(search, ""),
                Action.CYCLE_DISTANCE, Objects.toString(distance, ""),
                Action.CYCLE_MODE, Objects.toString(mode, ""),
                Action.LOCK, Objects.toString(lock, "")
        ));
    }

    public String key(Action action) {
        return bindings.getOrDefault(action, "");
    }

    public List<String> inputs(Action action) {
        return ControllerInput.chordInputs(key(action));
    }

    /**
     * Passing "" or an unparsable chord removes that action's binding once the constructor
     * normalizes the copy.
     */
    AircraftRadarKeys with(Action action, String key) {
        Map<Action, String> updated = new EnumMap<>(Action.class);
        updated.putAll(bindings);
        updated.put(action, key);
        return new AircraftRadarKeys(updated);
    }

    static boolean accepts(String key) {
        return key.isEmpty() || !ControllerInput.chordInputs(key).isEmpty();
    }

    void save(CompoundTag tag) {
        CompoundTag keys = new CompoundTag();
        for (Action action : ACTIONS) {
            keys.putString(action.bindingTag(), key(action));
        }
        tag.put(TAG, keys);
    }

    public static AircraftRadarKeys load(CompoundTag tag) {
        CompoundTag keys = tag.getCompound(TAG);
        Map<Action, String> bindings = new EnumMap<>(Action.class);
        for (Action action : ACTIONS) {
            String channel = action.bindingTag();
            // A stored empty string still counts as present, so a binding the player cleared stays
            // cleared rather than reverting to DEFAULT.
            String key = keys.contains(channel, Tag.TAG_STRING)
                    ? keys.getString(channel)
                    : action == Action.CYCLE_TARGET
                    ? tag.getCompound("WirelessRemoteKeys").getString(Integer.toString(8))
                    : DEFAULT.key(action);
            bindings.put(action, key);
        }
        return new AircraftRadarKeys(bindings);
    }
}
