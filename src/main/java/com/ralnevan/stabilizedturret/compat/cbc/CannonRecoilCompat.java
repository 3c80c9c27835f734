/*
 * Looks up the stabilizer controller bound to a contraption and, on a server level only, queues
 * the contraption's recoil vector into the Sable recoil force group after scaling it by that
 * controller's recoil magnitude.
 */
package com.ralnevan.stabilizedturret.compat.cbc;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.compat.sable.SableCompat;
import rbasamoyai.createbigcannons.compat.sable.SableForceGroupsCompat;

/** Routes cannon recoil into CBC's Sable force queue. */
public final class CannonRecoilCompat {
    /** Queues the recoil scaled by the bound controller's magnitude; false when no controller is bound. */
    public static boolean applyBoundRecoil(AbstractContraptionEntity contraption, Vec3 worldPoint, Vec3 recoil) {
        // A client level returns false, the same as an unbound contraption.
        if (!(contraption.level() instanceof ServerLevel level)) return false;
        StabilizerControllerBlockEntity controller = ControllerTracker.findForCannonRecoil(contraption);
        if (controller == null) return false;
        double scale = controller.getCannonRecoilMagnitude();
        // A bound controller with magnitude zero or below queues nothing but still returns true,
        // which mutes the recoil. For example, scale 0.5 turns a recoil of (0, 0, -4) into (0, 0,
        // -2).
        if (scale > 0.0D) SableCompat.enqueueForce(level, worldPoint, recoil.scale(scale),
                1, (ForceGroup) SableForceGroupsCompat.RECOIL.get());
        return true;
    }

    private CannonRecoilCompat() {}
}
