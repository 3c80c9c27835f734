/*
 * Adds an optional replacement recoil animation to the medium cannon recoil barrel. It uses its
 * own tick counter: 3 ticks to push back, 2 ticks held, then 16 ticks to return. startRecoil
 * resets the counter, and tickRecoil advances it once per contraption tick until the 21-tick
 * total. getRecoilOffset turns the counter plus partial tick into an offset from 0 to 0.5. While
 * the override flag is on, that offset replaces the native animation value. The flag is saved and
 * loaded with the block entity's data, but the counter is not.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.yuushya.MediumCannonRecoilOverride;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity;

/**
 * When the override is enabled, replaces the native recoil barrel animation with a
 * stroke, hold and return curve driven by its own tick counter.
 */
@Mixin(MediumcannonRecoilBarrelBlockEntity.class)
public abstract class MediumcannonRecoilBarrelBlockEntityMixin
    implements MediumCannonRecoilOverride {
    /**
     * NBT key under which the override flag is saved and read back.
     */
    @Unique
    private static final String STABILIZED_TURRET_OVERRIDE_TAG =
        "CreateFireControlRecoilOverride";

    @Unique
    private static final int STABILIZED_TURRET_RECOIL_STROKE_TICKS = 3;
    @Unique
    private static final int STABILIZED_TURRET_RECOIL_HOLD_TICKS = 2;
    @Unique
    private static final int STABILIZED_TURRET_RECOIL_RETURN_TICKS = 16;
    /**
     * 3 + 2 + 16 = 21 ticks. Once the counter reaches this value the animation is finished and at
     * rest.
     */
    @Unique
    private static final int STABILIZED_TURRET_RECOIL_TOTAL_TICKS =
        STABILIZED_TURRET_RECOIL_STROKE_TICKS
        + STABILIZED_TURRET_RECOIL_HOLD_TICKS
        + STABILIZED_TURRET_RECOIL_RETURN_TICKS;

    @Unique
    private boolean stabilizedTurret$recoilOverride;

    /**
     * Starts at the total so a fresh barrel shows no recoil until startRecoil sets it to 0.
     */
    @Unique
    private int stabilizedTurret$recoilTicks = STABILIZED_TURRET_RECOIL_TOTAL_TICKS;

    @Unique
    private Direction stabilizedTurret$recoilDirection = Direction.NORTH;

    @Override
    public void stabilizedTurret$setRecoilOverride(boolean enabled) {
        this.stabilizedTurret$recoilOverride = enabled;
        // Turning the override off snaps the counter to the end, so re-enabling it never resumes a
        // half-played recoil.
        if (!enabled) {
            this.stabilizedTurret$recoilTicks = STABILIZED_TURRET_RECOIL_TOTAL_TICKS;
        }
    }

    @Override
    public boolean stabilizedTurret$hasRecoilOverride() {
        return this.stabilizedTurret$recoilOverride;
    }

    @Override
    public void stabilizedTurret$startRecoil(Direction muzzleDirection) {
        // Recoil requests are ignored while the override is off, so direction and counter keep
        // their previous values.
        if (!this.stabilizedTurret$recoilOverride) {
            return;
        }

        this.stabilizedTurret$recoilDirection = muzzleDirection;
        this.stabilizedTurret$recoilTicks = 0;
    }

    @Override
    public void stabilizedTurret$tickRecoil() {
        // The counter stops at the total instead of running on, which keeps it from growing
        // without limit while idle.
        if (this.stabilizedTurret$recoilOverride
            && this.stabilizedTurret$recoilTicks < STABILIZED_TURRET_RECOIL_TOTAL_TICKS) {
            this.stabilizedTurret$recoilTicks++;
        }
    }

    @Override
    public float stabilizedTurret$getRecoilOffset(float partialTick) {
        // The partial tick is added for smooth rendering, then clamped to 21 so the curve ends
        // exactly at rest.
        float time = Math.min(
            STABILIZED_TURRET_RECOIL_TOTAL_TICKS,
            this.stabilizedTurret$recoilTicks + partialTick
        );

        // Stroke phase uses a cubic ease-out. At time 1.5, progress is 0.5 and inverse is 0.5,
        // giving 0.5 × (1 − 0.125) = 0.4375.
        if (time < STABILIZED_TURRET_RECOIL_STROKE_TICKS) {
            float progress = time / STABILIZED_TURRET_RECOIL_STROKE_TICKS;
            float inverse = 1.0f - progress;
            return 0.5f * (1.0f - inverse * inverse * inverse);
        }

        // The return phase starts at tick 5, after the 3 stroke ticks and the 2 hold ticks.
        float returnStart = STABILIZED_TURRET_RECOIL_STROKE_TICKS
            + STABILIZED_TURRET_RECOIL_HOLD_TICKS;
        if (time < returnStart) {
            return 0.5f;
        }

        // Smoothstep over 16 ticks. At time 13, progress is 0.5, smooth is 0.5, and the offset is
        // 0.25. At time 21 the offset reaches 0.
        float progress = Math.min(
            1.0f,
            (time - returnStart) / STABILIZED_TURRET_RECOIL_RETURN_TICKS
        );
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        return 0.5f * (1.0f - smooth);
    }

    @Override
    public Direction stabilizedTurret$getRecoilDirection() {
        return this.stabilizedTurret$recoilDirection;
    }

    @Inject(method = "getAnimateOffset", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$replaceNativeAnimation(
        float partialTicks,
        CallbackInfoReturnable<Float> cir
    ) {
        if (!this.stabilizedTurret$recoilOverride) {
            return;
        }

        // Maps the offset from 0 to 0.5 onto a native value from 1 down to 0: at rest it returns
        // 1, and at full stroke it returns 0.
        cir.setReturnValue(1.0f - this.stabilizedTurret$getRecoilOffset(partialTicks) * 2.0f);
    }

    @Inject(method = "tickFromContraption", at = @At("TAIL"))
    private void stabilizedTurret$tickReplacementAnimation(
        Level level,
        PitchOrientedContraptionEntity entity,
        BlockPos localPos,
        CallbackInfo ci
    ) {
        // Advances this instance's counter on both sides after the native tick.
        this.stabilizedTurret$tickRecoil();

        if (!level.isClientSide) {
            return;
        }

        // On the client, the contraption may keep a separate block entity copy for rendering. It
        // is ticked too, but never twice when it is this same instance.
        if (entity.getContraption().getBlockEntityClientSide(localPos)
            instanceof MediumCannonRecoilOverride clientOverride
            && clientOverride != this) {
            clientOverride.stabilizedTurret$tickRecoil();
        }
    }

    /**
     * Only the flag is persisted or synced; the direction and counter stay local.
     */
    @Inject(method = "write", at = @At("TAIL"))
    private void stabilizedTurret$writeOverride(
        CompoundTag tag,
        HolderLookup.Provider registries,
        boolean clientPacket,
        CallbackInfo ci
    ) {
        tag.putBoolean(
            STABILIZED_TURRET_OVERRIDE_TAG,
            this.stabilizedTurret$recoilOverride
        );
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void stabilizedTurret$readOverride(
        CompoundTag tag,
        HolderLookup.Provider registries,
        boolean clientPacket,
        CallbackInfo ci
    ) {
        // Going through the setter means a loaded false flag also resets the counter to the end.
        this.stabilizedTurret$setRecoilOverride(
            tag.getBoolean(STABILIZED_TURRET_OVERRIDE_TAG)
        );
    }
}
