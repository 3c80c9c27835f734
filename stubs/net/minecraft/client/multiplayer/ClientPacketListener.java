// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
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
public class ClientPacketListener implements ClientGamePacketListener {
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
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level() == null ? null : level().getBlockEntity(packet.getPos());
        if (blockEntity != null) blockEntity.onDataPacket(null, packet, level().registryAccess());
    }

    /** Makes the client's copy of an entity from its type, with the server's id, UUID, place and motion. */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (level() == null) return;
        Entity entity = packet.type().create(level());
        if (entity == null) return;
        Vec3 position = packet.position(), motion = packet.motion();
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.moveTo(position.x, position.y, position.z, packet.yRot(), packet.xRot());
        entity.lerpMotion(motion.x, motion.y, motion.z);
        level().addEntity(entity);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = entity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = entity(packet.id());
        Vec3 position = packet.position();
        if (entity != null && entity != Minecraft.getInstance().player) entity.moveTo(position.x, position.y, position.z, packet.yRot(), packet.xRot());
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = entity(packet.id());
        if (entity != null) entity.lerpMotion(packet.motion().x, packet.motion().y, packet.motion().z);
    }

    /** The vehicle's riders become the given ones: those gone dismount, new ones mount. */
    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = entity(packet.vehicle());
        if (vehicle == null) return;
        for (Entity passenger : vehicle.getPassengers()) if (!packet.passengers().contains(passenger.getId())) passenger.stopRiding();
        for (int id : packet.passengers()) {
            Entity passenger = entity(id);
            if (passenger != null && passenger.getVehicle() != vehicle) passenger.startRiding(vehicle, true);
        }
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.ids()) {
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
