/*
 * Gives static client-side access to the wire channel-selection state exposed through
 * ControllerWireSelectionAccessor. It reads the selected source position and current channel,
 * checks whether a channel may be picked now, and sets one while reporting it to the player.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.mixin.client.ControllerWireSelectionAccessor;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ControllerWireClient {
    public static BlockPos selected() { return ControllerWireSelectionAccessor.fireControl$selectedSource(); }
    public static String current() { return ControllerWireSelectionAccessor.fireControl$currentChannel(); }
    /**
     * True only when a player and level exist, a source is selected, the main hand holds the item
     * registered as drivebywire:wire, and the source's chunk is loaded with a wireless signal
     * processor at it. Short-circuiting means the block state is read only for loaded chunks.
     */
    public static boolean canSelect() {
        var mc = Minecraft.getInstance(); var pos = selected();
        return mc.player != null && mc.level != null && pos != null && BuiltInRegistries.ITEM.getKey(mc.player.getMainHandItem().getItem())
                .equals(ResourceLocation.fromNamespaceAndPath("drivebywire", "wire")) && mc.level.hasChunkAt(pos)
                && mc.level.getBlockState(pos).is(ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get());
    }
    public static void select(String id) {
        ControllerWireSelectionAccessor.fireControl$setChannel(id);
        // The true flag shows the confirmation on the action bar instead of in chat.
        Minecraft.getInstance().player.displayClientMessage(Component.translatable("remote.create_fire_control.channel_selected",
                WirelessControllerClient.name(id)), true);
    }
    private ControllerWireClient() { }
}
