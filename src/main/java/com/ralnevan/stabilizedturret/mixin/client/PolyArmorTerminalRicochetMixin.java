/*
 * After the client handles an impact-outcome packet from the terminal ballistics handlers, a
 * BOUNCE against a PolyBlock corrects the projectile it names. The projectile's predicted impact
 * is cleared through the ArmorRicochet.ClientPrediction interface. Its position and orientation
 * are then set from the packet's position and velocity.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.cbc_terminal_ballistics.network.ClientboundImpactOutcomePacket;
import com.ralnevan.stabilizedturret.content.armor.ArmorRicochet;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

@Mixin(targets = "com.cbc_terminal_ballistics.client.ClientPacketHandlers", remap = false)
public abstract class PolyArmorTerminalRicochetMixin {
    /**
     * At TAIL the original handler has already processed the packet; this only adds the correction
     * afterwards.
     */
    @Inject(method = "handleImpactOutcome", at = @At("TAIL"))
    private static void fireControl$discardStalePrediction(ClientboundImpactOutcomePacket packet, CallbackInfo ci) {
        if (!packet.outcome().equals("BOUNCE")) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Exits when no level is loaded, the packet's block is not a PolyBlock, or the entity id
        // does not resolve to a cannon projectile.
        if (level == null
            || !(level.getBlockState(packet.blockPos()).getBlock() instanceof PolyBlock)
            || !(level.getEntity(packet.entityId()) instanceof AbstractCannonProjectile projectile)) return;

        ((ArmorRicochet.ClientPrediction) projectile).fireControl$clearPredictedImpact();
        Vec3 position = packet.position();
        // Position and orientation come straight from the packet, replacing the client's own
        // prediction of the bounce.
        projectile.syncPacketPositionCodec(position.x, position.y, position.z);
        projectile.setOrientation(packet.velocity());
    }
}
