// Stand-in for Minecraft's ClientboundAddEntityPacket (not served by any registry): a new entity's type, ids, place
// and motion.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(EntityType<?> type, int id, UUID uuid, Vec3 position, float yRot, float xRot, Vec3 motion)
        implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getType(), entity.getId(), entity.getUUID(), entity.position(), entity.getYRot(), entity.getXRot(),
                entity.getDeltaMovement());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleAddEntity(this);
    }
}
