// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not served by any registry): only the members this mod
// calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Carries a block entity's update tag. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Uses RegistryAccess.EMPTY for the update tag, where Minecraft passes the registry access
        // of the block entity's level.
        CompoundTag tag = blockEntity.getUpdateTag(RegistryAccess.EMPTY);
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), tag.isEmpty() ? null : tag);
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleBlockEntityData(this);
    }
}
