/*
 * Answers two questions about a wireless terminal: the current input signal values from its
 * controller session, and the set of channel names it can drive. The channel names come from
 * stabilizer controllers that own the terminal and from gas turbines bound to it.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteTerminalDetector;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class KeyboardControllerInputs {
    public static Map<String, Integer> signals(Level level, BlockPos terminal) {
        // Values are read only on the server, in a loaded chunk, and when the block is a
        // WirelessSignalProcessorBlockEntity; in every other case the result is an empty map.
        if (level instanceof ServerLevel && terminal != null && level.hasChunkAt(terminal)
                && level.getBlockEntity(terminal) instanceof WirelessSignalProcessorBlockEntity)
            return ControllerSessions.inputSnapshot(level, terminal).signals();
        return Map.of();
    }

    public static Set<String> channels(ServerLevel level, BlockPos terminal) {
        Set<String> channels = new HashSet<>();

        // Only loaded controllers in the same level that are not removed and own this terminal as
        // a wireless remote contribute names. Each remote key may be a chord, which chordInputs
        // expands into separate inputs.
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller.isRemoved() || controller.getLevel() != level
                    || !RemoteTerminalDetector.ownsTerminal(controller, level, terminal, RemoteControllerCompat.Type.WIRELESS)) continue;
            for (String key : controller.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS))
                channels.addAll(ControllerInput.chordInputs(key));
        }

        channels.addAll(GasTurbineBlockEntity.channelsForTerminal(level, terminal));
        // Names shared by controllers and turbines collapse into one entry, and the returned set
        // is immutable.
        return Set.copyOf(channels);
    }

    private KeyboardControllerInputs() {}
}
