// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The client's connection to its server; present whenever the client runs. Its handlers apply the host's packets that
 * the server side sends over the in-process connection to the client's level and player.
 */
public class ClientPacketListener {
    public void send(Packet<?> packet) {
    }

    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    private static Entity entity(int id) {
        return level() == null ? null : level().getEntity(id);
    }

    /** The client's copy of a block takes the server's state. */
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        if (level() != null) level().setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    /** The client's copy of a block entity reads its update packet. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level() == null ? null : level().getBlockEntity(packet.getPos());
        if (blockEntity != null) blockEntity.onDataPacket(null, packet, level().registryAccess());
    }

    /** Makes the client's copy of an entity from its type, with the server's id, UUID, place and motion. */
    public void handleAddEntity(EntityType<?> type, int id, UUID uuid, Vec3 position, float yRot, float xRot, Vec3 motion) {
        if (level() == null) return;
        Entity entity = type.create(level());
        if (entity == null) return;
        entity.setId(id);
        entity.setUUID(uuid);
        entity.moveTo(position.x, position.y, position.z, yRot, xRot);
        entity.lerpMotion(motion.x, motion.y, motion.z);
        level().addEntity(entity);
    }

    public void handleSetEntityData(int id, List<SynchedEntityData.DataValue<?>> values) {
        Entity entity = entity(id);
        if (entity != null) entity.getEntityData().assignValues(values);
    }

    public void handleTeleportEntity(int id, Vec3 position, float yRot, float xRot) {
        Entity entity = entity(id);
        if (entity != null && entity != Minecraft.getInstance().player) entity.moveTo(position.x, position.y, position.z, yRot, xRot);
    }

    public void handleSetEntityMotion(int id, Vec3 motion) {
        Entity entity = entity(id);
        if (entity != null) entity.lerpMotion(motion.x, motion.y, motion.z);
    }

    /** The vehicle's riders become the given ones: those gone dismount, new ones mount. */
    public void handleSetEntityPassengers(int vehicleId, List<Integer> passengerIds) {
        Entity vehicle = entity(vehicleId);
        if (vehicle == null) return;
        for (Entity passenger : vehicle.getPassengers()) if (!passengerIds.contains(passenger.getId())) passenger.stopRiding();
        for (int id : passengerIds) {
            Entity passenger = entity(id);
            if (passenger != null && passenger.getVehicle() != vehicle) passenger.startRiding(vehicle, true);
        }
    }

    public void handleRemoveEntities(int... ids) {
        for (int id : ids) {
            Entity entity = entity(id);
            if (entity != null && entity != Minecraft.getInstance().player) entity.remove(Entity.RemovalReason.DISCARDED);
        }
    }

    /** A slot of the player's inventory menu takes the server's stack. */
    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player != null && containerId == player.inventoryMenu.containerId) player.inventoryMenu.slots.get(slot).set(stack);
    }
}
