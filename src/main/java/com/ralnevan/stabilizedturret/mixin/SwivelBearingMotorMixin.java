/*
 * Makes the swivel bearing a StabilizerAxis and routes its servo, reattach and assembly steps
 * through BearingStabilizer. While the stabilizer owns a bearing's joint, the bearing's own servo
 * updates and constraint reattachment are skipped. Assembly records a zero reference after it
 * finishes, and disassembly drops it before it starts.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.StabilizerAxis;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
public abstract class SwivelBearingMotorMixin implements StabilizerAxis {
    /**
     * Returns this bearing, letting StabilizerAxis callers reach the block entity.
     */
    @Override
    public SwivelBearingBlockEntity swivel() {
        return (SwivelBearingBlockEntity) (Object) this;
    }

    /**
     * When BearingStabilizer owns the joint, the whole coefficient update is skipped so the
     * bearing cannot overwrite the bound servo.
     */
    @Inject(method = "updateServoCoefficients", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$preserveBoundServo(CallbackInfo ci) {
        if (BearingStabilizer.ownsJoint((SwivelBearingBlockEntity) (Object) this)) ci.cancel();
    }

    /**
     * Runs only when the update was not cancelled at its start, because cancelling also skips the
     * TAIL point.
     */
    @Inject(method = "updateServoCoefficients", at = @At("TAIL"))
    private void stabilizedTurret$restoreLegacyLock(CallbackInfo ci) {
        BearingStabilizer.suppressMotor((SwivelBearingBlockEntity) (Object) this);
    }

    @Inject(method = "reattachConstraint", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$preserveBoundJoint(
            ServerSubLevel subLevel,
            boolean removeDisconnectFlag,
            CallbackInfo ci
    ) {
        SwivelBearingBlockEntity self = (SwivelBearingBlockEntity) (Object) this;
        // When the stabilizer keeps its joint, the original reattach is skipped, but the plate is
        // still linked to its parent if the caller asked to clear the disconnect flag.
        if (BearingStabilizer.preserveOwnedJoint(self, subLevel)) {
            if (removeDisconnectFlag) self.associatePlateWithParent();
            ci.cancel();
        }
    }

    /**
     * Runs after assembly so the captured zero reflects the fully assembled state.
     */
    @Inject(method = "assemble", at = @At("TAIL"))
    private void stabilizedTurret$captureAssemblyZero(CallbackInfo ci) {
        BearingStabilizer.captureAssemblyZero((SwivelBearingBlockEntity) (Object) this);
    }

    /**
     * Runs before disassembly so the stored zero is gone before the bearing takes itself apart.
     */
    @Inject(method = "disassemble", at = @At("HEAD"))
    private void stabilizedTurret$forgetAssemblyZero(CallbackInfo ci) {
        BearingStabilizer.forgetAssemblyZero((SwivelBearingBlockEntity) (Object) this);
    }
}
