/*
 * Intercepts each client-side entity turn and offers the mouse-look deltas to TV guidance, the
 * remote weapon station handler and stabilized first-person aim, in that order, cancelling the
 * vanilla rotation once one reports it handled them.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.ClientTelevisionGuidanceState;
import com.ralnevan.stabilizedturret.client.MianbaoRemoteWeaponStationClientCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityTurnMixin {
    /**
     * Injecting at HEAD with cancellation lets a handler replace the rotation entirely; if none
     * returns true, the entity turns normally.
     */
    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$turnWorldStableView(double yaw, double pitch, CallbackInfo ci) {
        Entity self = (Entity)(Object)this;
        // The camera entity is fetched so guidance also steers when the view follows an entity
        // other than the local player.
        Minecraft minecraft = Minecraft.getInstance();

        // Each handler below may consume the mouse-look delta; the first one that does wins.
        if (ClientTelevisionGuidanceState.isActive()
                && (self instanceof LocalPlayer || self == minecraft.getCameraEntity())
                && ClientTelevisionGuidanceState.turn(yaw, pitch)) {
            ci.cancel();
            return;
        }

        // The later handlers act only on turns of the local player itself.
        if (self instanceof LocalPlayer player
                && MianbaoRemoteWeaponStationClientCompat.turn(player, yaw, pitch)) {
            ci.cancel();
            return;
        }

        if (self instanceof LocalPlayer player
                && ClientAimState.turnStableFirstPerson(player, yaw, pitch)) {
            ci.cancel();
        }
    }
}
