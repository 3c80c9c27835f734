// Stand-in for Minecraft's ClientboundLevelChunkPacketData (not served by any registry): only the members this mod
// calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
    /** Receives the block entities of a chunk packet. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<?> type,
                net.minecraft.nbt.CompoundTag tag);
    }
}
