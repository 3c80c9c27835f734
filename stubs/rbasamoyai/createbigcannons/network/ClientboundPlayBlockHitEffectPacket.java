// Stand-in for rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.network;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundPlayBlockHitEffectPacket(BlockState state, EntityType<?> entityType, boolean bounce, boolean deflect,
                                                  double x, double y, double z, float dx, float dy, float dz) {
}
