/*
 * Gives a medium cannon breech block entity a recoil animation. Firing runs the inherited logic,
 * then records the block's FACING as the recoil direction and resets a tick counter to 0. Each
 * contraption tick advances the counter until it reaches 21. The offset getter maps the counter
 * plus the partial tick to a kick-back distance between 0 and 0.5.
 */
package com.ralnevan.stabilizedturret.content.cannon;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity;

public final class MediumCannonBreechBlockEntity
        extends MediumcannonBreechBlockEntity
        implements YuushyaCannonRecoilAnimation {
    /**
     * Recoil lasts 21 ticks in total: 3 for the kick back, 2 held at full kick-back and 16 for the
     * return.
     */
    private static final int RECOIL_STROKE_TICKS = 3;
    private static final int RECOIL_HOLD_TICKS = 2;
    private static final int RECOIL_RETURN_TICKS = 16;
    private static final int RECOIL_TOTAL_TICKS =
            RECOIL_STROKE_TICKS + RECOIL_HOLD_TICKS + RECOIL_RETURN_TICKS;

    /**
     * Initialising the counter to the total leaves an unfired breech at rest with an offset of 0.
     */
    private int recoilTicks = RECOIL_TOTAL_TICKS;
    private Direction recoilDirection = Direction.NORTH;

    public MediumCannonBreechBlockEntity(BlockPos pos, BlockState state) {
        super(ModCbcContent.MEDIUM_CANNON_BREECH_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void handleFiring() {
        super.handleFiring();
        stabilizedTurret$startRecoil(getBlockState().getValue(BlockStateProperties.FACING));
    }

    @Override
    public void stabilizedTurret$startRecoil(Direction muzzleDirection) {
        this.recoilDirection = muzzleDirection;
        // A shot fired during an ongoing recoil restarts the stroke from the beginning.
        this.recoilTicks = 0;
    }

    @Override
    public void stabilizedTurret$tickRecoil() {
        // Stopping at 21 holds the counter at the rest state once the return is done.
        if (this.recoilTicks < RECOIL_TOTAL_TICKS)
            this.recoilTicks++;
    }

    // Cubic ease-out kick back, short hold, then smoothstep return to rest.
    @Override
    public float stabilizedTurret$getRecoilOffset(float partialTick) {
        // The partial tick smooths motion between ticks, with the sum capped at 21. Example: at
        // 1.5 ticks progress is 0.5 and inverse is 0.5, giving 0.5 × (1 − 0.125) = 0.4375.
        float animationTicks = Math.min(RECOIL_TOTAL_TICKS, this.recoilTicks + partialTick);
        float maxKickBack = 0.5f;

        if (animationTicks < RECOIL_STROKE_TICKS) {
            float progress = animationTicks / (float) RECOIL_STROKE_TICKS;
            float inverse = 1.0f - progress;

            return maxKickBack * (1.0f - inverse * inverse * inverse);
        }

        float holdEnd = RECOIL_STROKE_TICKS + RECOIL_HOLD_TICKS;
        if (animationTicks < holdEnd)
            return maxKickBack;

        // The return uses smoothstep. At 13 ticks progress is (13 − 5) / 16 = 0.5, smooth is 0.5
        // and the offset is 0.25. By 21 ticks the offset is back to 0.
        float progress = Math.min(1.0f,
                (animationTicks - holdEnd) / (float) RECOIL_RETURN_TICKS);
        float smooth = progress * progress * (3.0f - 2.0f * progress);

        return maxKickBack * (1.0f - smooth);
    }

    @Override
    public Direction stabilizedTurret$getRecoilDirection() {
        return this.recoilDirection;
    }

    @Override
    public void tickFromContraption(Level level,
                                    PitchOrientedContraptionEntity contraptionEntity,
                                    BlockPos localPos) {
        super.tickFromContraption(level, contraptionEntity, localPos);

        stabilizedTurret$tickRecoil();

        // The client renders a separate block entity copy, which needs its own recoil tick.
        if (level.isClientSide) {
            BlockEntity rendered = contraptionEntity.getContraption()
                    .getBlockEntityClientSide(localPos);

            // The identity check keeps this instance from being ticked twice when the client copy
            // is itself. A null result fails instanceof and is ignored.
            if (rendered instanceof YuushyaCannonRecoilAnimation animated && rendered != this)
                animated.stabilizedTurret$tickRecoil();
        }
    }
}
