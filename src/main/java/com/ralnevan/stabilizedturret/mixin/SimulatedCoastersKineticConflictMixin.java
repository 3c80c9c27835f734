/*
 * Stops the coaster chain-lift conflict handling from redirecting the destruction of a block whose
 * block entity is a gas turbine.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the coaster chain-lift kinetic conflict handling from destroying a gas turbine.
 */
@Pseudo
@Mixin(
        targets = "dev.silvergold.simulatedcoasters.track.chainlift.ChainLiftKineticConflict",
        remap = false
)
public abstract class SimulatedCoastersKineticConflictMixin {
    /**
     * require = 1 makes injection fail if the class is loaded but this method cannot be found; the
     * optional-target marking only covers the class being absent.
     */
    @Inject(
            method = "redirectDestroyAwayFromAnchor",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private static void stabilizedTurret$preserveVariableRatioTurbine(
            Level level,
            BlockPos pos,
            boolean conservativeFallback,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Setting the return value on this cancellable injection skips the original method and
        // returns false; any other block entity runs the original logic.
        if (level.getBlockEntity(pos) instanceof GasTurbineBlockEntity)
            callback.setReturnValue(false);
    }
}
