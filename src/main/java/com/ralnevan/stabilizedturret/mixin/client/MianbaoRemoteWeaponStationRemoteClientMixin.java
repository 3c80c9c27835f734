/*
 * Copies the arguments of each call to another mod's remote weapon station client handler into
 * MianbaoRemoteWeaponStationClientCompat, just before the native handler runs.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.MianbaoRemoteWeaponStationClientCompat;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.RemoteWeaponStationRemoteClient",
        remap = false)
public abstract class MianbaoRemoteWeaponStationRemoteClientMixin {
    // Mirror the native remote weapon station control state into the compat layer.
    @Inject(method = "accept(ZZLnet/minecraft/core/BlockPos;IFF)V",
            at = @At("HEAD"), require = 0)
    private static void createFireControl$captureNativeControlState(
            boolean active, boolean optical, BlockPos stationPos,
            int baseFacing, float yaw, float pitch, CallbackInfo ci) {
        // Injected at HEAD without cancelling, so the native accept still runs afterwards with the
        // same arguments. With require = 0, loading continues if the signature is not matched.
        MianbaoRemoteWeaponStationClientCompat.accept(active, optical, stationPos, baseFacing, yaw, pitch);
    }
}
