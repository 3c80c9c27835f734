package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket;
import rbasamoyai.ritchiesprojectilelib.network.RPLClientHandlers;

/**
 * Applies precise-motion sync packets to the projectile's packet position codec.
 *
 * <p>Only stabilized APFSDS projectiles are handled, unless equivalent armor is enabled, in which case
 * every CBC cannon projectile is. During the first ticks the position and rotation are also snapped to
 * the packet values.</p>
 */
@Mixin(value = RPLClientHandlers.class, remap = false)
public abstract class ApfsdsPreciseMotionMixin {
    /**
     * Runs at TAIL, after the library has applied the packet, so the codec sync and the early snap
     * below are applied on top of its result.
     */
    @Inject(method = "syncPreciseMotion", at = @At("TAIL"))
    private static void fireControl$syncPositionBase(ClientboundPreciseMotionSyncPacket packet, CallbackInfo ci) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive with no client level, or for entities that are not loaded or are not
        // cannon projectiles, are ignored.
        if (level == null || !(level.getEntity(packet.entityId()) instanceof AbstractCannonProjectile projectile)) return;
        if (!(projectile instanceof StabilizedApfsdsProjectile) && !EquivalentArmor.enabled()) return;
        projectile.syncPacketPositionCodec(packet.x(), packet.y(), packet.z());
        // Snapping happens only while tickCount is 0 or 1. Later packets update the codec alone
        // and leave the rendered position and rotation to normal movement.
        if (projectile.tickCount < 2) {
            projectile.setPos(packet.x(), packet.y(), packet.z());
            projectile.setYRot(packet.yRot());
            projectile.setXRot(packet.xRot());
        }
    }
}
