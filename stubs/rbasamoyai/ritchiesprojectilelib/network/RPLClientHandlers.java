// Stand-in for rbasamoyai.ritchiesprojectilelib.network.RPLClientHandlers (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class RPLClientHandlers {
    private RPLClientHandlers() {
    }

    /** Puts the client's copy of a projectile at the exact position, rotation and motion the server sent. */
    public static void syncPreciseMotion(ClientboundPreciseMotionSyncPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(packet.entityId());
        if (entity == null) return;
        entity.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        entity.setDeltaMovement(packet.dx(), packet.dy(), packet.dz());
    }
}
