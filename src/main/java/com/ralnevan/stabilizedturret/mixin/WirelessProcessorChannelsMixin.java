/*
 * Gives the wireless signal processor block the drive-by-wire multi-channel source interface. It
 * lists the ControllerInput channels and steps through them in order, wrapping at both ends.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlock;

import edn.stratodonut.drivebywire.wire.MultiChannelWireSource;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WirelessSignalProcessorBlock.class)
public abstract class WirelessProcessorChannelsMixin implements MultiChannelWireSource {
    public List<String> wire$getChannels() {
        return ControllerInput.CHANNELS;
    }

    public String wire$nextChannel(String current, boolean forward) {
        int index = ControllerInput.CHANNELS.indexOf(current);
        // Unknown channels fall back to the first one
        if (index < 0) return ControllerInput.CHANNELS.get(0);
        if (forward) index++;
        else index--;
        // floorMod wraps in both directions. With four channels, stepping back from index 0 gives
        // -1, which becomes 3, and stepping forward from 3 gives 4, which becomes 0.
        return ControllerInput.CHANNELS.get(Math.floorMod(index, ControllerInput.CHANNELS.size()));
    }
}
