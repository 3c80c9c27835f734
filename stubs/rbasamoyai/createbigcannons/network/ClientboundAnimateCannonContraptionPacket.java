// Stand-in for rbasamoyai.createbigcannons.network.ClientboundAnimateCannonContraptionPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.network;

import net.minecraft.world.entity.Entity;

public record ClientboundAnimateCannonContraptionPacket(int entityId) {
    public static ClientboundAnimateCannonContraptionPacket entity(Entity entity) {
        return new ClientboundAnimateCannonContraptionPacket(entity.getId());
    }
}
