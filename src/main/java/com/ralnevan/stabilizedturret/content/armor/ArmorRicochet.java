package com.ralnevan.stabilizedturret.content.armor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CBCCompatTransformers;
import rbasamoyai.createbigcannons.utils.CBCUtils;

/// Projectile-entity side of ricochet: exit-point math and a client prediction hook.
public final class ArmorRicochet {

    /// Small exit offset along the surface normal that moves the departure point off the hull.
    private static final double SURFACE_CLEARANCE = 1.0e-4;

    /// Client extension for clearing a provisionally predicted impact.
    public interface ClientPrediction {
        void fireControl$clearPredictedImpact();
    }

    /**
     * The contact goes to hull-local space and is transformed back, so a moving body's current
     * pose is used.
     */
    public static Vec3 departure(Level level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        Vec3 localContact = PolyArmorImpacts.localPoint(level, pos, hit.getLocation());
        Vec3 worldContact = CBCCompatTransformers.transformVec3(level, localContact, Vec3.atCenterOf(pos));
        // Normalized so the offset is exactly SURFACE_CLEARANCE, keeping the next trace from
        // starting inside the hull.
        Vec3 normal = CBCUtils.getSurfaceNormalVector(level, hit).normalize();
        return worldContact.add(normal.scale(SURFACE_CLEARANCE));
    }

    private ArmorRicochet() {}
}
