// Stand-in for com.cbc_terminal_ballistics.network.ClientboundImpactOutcomePacket (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record ClientboundImpactOutcomePacket(int entityId, String outcome, Vec3 position, Vec3 velocity, boolean inGround,
                                             BlockPos blockPos) {
}
