package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlock;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the gas turbine's per-face output modifier to rotation passing through its output axis
 * to a directly adjacent block entity.
 * <ul>
 *     <li><b>{@code from} is the turbine</b>: the face's output modifier is returned.</li>
 *     <li><b>{@code to} is the turbine</b>: the inverse of the face's modifier is returned, or
 *         {@code 0} when that modifier is (almost) zero.</li>
 * </ul>
 * Neighbours not on the output axis keep Create's own modifier.
 */
@Mixin(value = RotationPropagator.class, remap = false)
public abstract class GasTurbineRotationPropagatorMixin {

    @Inject(method = "getRotationSpeedModifier", at = @At("HEAD"), cancellable = true, remap = false)
    private static void stabilizedTurret$gasTurbineOutputRatio(
            KineticBlockEntity from,
            KineticBlockEntity to,
            CallbackInfoReturnable<Float> callback) {

        // Connections involving the Tiger I or ZTZ-99A engines keep Create's own modifier.
        if (from instanceof TigerIEngineBlockEntity || to instanceof TigerIEngineBlockEntity) return;
        if (from instanceof Ztz99aDieselEngineBlockEntity || to instanceof Ztz99aDieselEngineBlockEntity) return;

        if (from instanceof GasTurbineBlockEntity turbine) {
            Direction face = directOutputDirection(turbine, to);
            if (face != null) {
                callback.setReturnValue(turbine.getOutputModifier(face));
            }
            // Returning without setting a value leaves Create's own modifier for neighbours off
            // the output axis.
            return;
        }

        if (to instanceof GasTurbineBlockEntity turbine) {
            Direction face = directOutputDirection(turbine, from);
            if (face == null) return;
            float faceModifier = turbine.getOutputModifier(face);
            // The reverse direction uses the reciprocal, so a face modifier of 2 gives 0.5. Values
            // within 1e-4 of zero yield 0 rather than a huge ratio from dividing by almost
            // nothing.
            callback.setReturnValue(Math.abs(faceModifier) < 1.0e-4f ? 0f : 1f / faceModifier);
        }
    }

    private static Direction directOutputDirection(GasTurbineBlockEntity turbine, KineticBlockEntity neighbour) {
        BlockPos offset = neighbour.getBlockPos().subtract(turbine.getBlockPos());
        // A Manhattan distance of 1 means a face-adjacent block; diagonal or more distant
        // neighbours give null.
        if (offset.distManhattan(BlockPos.ZERO) != 1) return null;
        // The offset is a unit vector here, so the nearest direction is the exact face.
        Direction face = Direction.getNearest(offset.getX(), offset.getY(), offset.getZ());
        // Faces at both ends of the output axis count.
        return face.getAxis() == GasTurbineBlock.outputAxis(turbine.getBlockState()) ? face : null;
    }
}
