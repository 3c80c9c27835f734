// Stand-in for Minecraft's ServerEntity (not served by any registry): sends an entity to the players that track it; nothing is sent by the stand-in.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public void addPairing(ServerPlayer player) {
    }

    public void removePairing(ServerPlayer player) {
    }

    public void sendChanges() {
    }
}
