// Stand-in for Minecraft's ClientGamePacketListener (not served by any registry): the client's handlers of the packets
// the stand-in carries.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
