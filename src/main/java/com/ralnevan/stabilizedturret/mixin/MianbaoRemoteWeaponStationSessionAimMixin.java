/*
 * Hooks the end of the session manager's post-player-tick handler and calls
 * MianbaoRemoteWeaponStationDirectAimCompat.applyIndependentAim for server players only.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoRemoteWeaponStationDirectAimCompat;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the independent aim after the remote weapon station session manager
 * has finished its own player tick handling.
 */
@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.remote.RemoteWeaponStationSessionManager", remap = false)
public abstract class MianbaoRemoteWeaponStationSessionAimMixin {
    /**
     * Injecting at TAIL writes this aim after anything the manager wrote in the same handler. With
     * require = 1, a missing target method becomes a load error instead of a silent skip.
     */
    @Inject(method = "onPlayerTick(Lnet/neoforged/neoforge/event/tick/PlayerTickEvent$Post;)V", at = @At("TAIL"), require = 1)
    private static void createFireControl$writeFinalSableAim(PlayerTickEvent.Post event, CallbackInfo ci) {
        // Players that are not server players, such as client-side ones, are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            MianbaoRemoteWeaponStationDirectAimCompat.applyIndependentAim(player);
        }
    }
}
