/*
 * Turns Yuushya item and show block entities into medium cannon block entities with a lazily
 * created item cannon behavior and a recoil animation. startRecoil resets a tick counter.
 * tickRecoil advances it up to a cap and is driven by tickFromContraption while the block rides a
 * pitch-oriented contraption. getRecoilOffset maps the counter plus the partial tick to a
 * displacement of at most 0.5. The behavior is saved under its own NBT key only for blocks
 * YuushyaCannonCompat treats as barrels, and is loaded back whenever that key is present.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaCannonBehaviorHost;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.IMediumcannonBlockEntity;

@Mixin({ItemBlockEntity.class, ShowBlockEntity.class})
public abstract class YuushyaItemBlockEntityCannonMixin extends BlockEntity implements IMediumcannonBlockEntity,
        YuushyaCannonRecoilAnimation {
    @Unique
    private static final int STABILIZED_TURRET_RECOIL_STROKE_TICKS = 3;

    @Unique
    private static final int STABILIZED_TURRET_RECOIL_HOLD_TICKS = 2;

    @Unique
    private static final int STABILIZED_TURRET_RECOIL_RETURN_TICKS = 16;

    // 3 + 2 + 16 gives a 21-tick recoil cycle.
    @Unique
    private static final int STABILIZED_TURRET_RECOIL_TOTAL_TICKS = STABILIZED_TURRET_RECOIL_STROKE_TICKS
            + STABILIZED_TURRET_RECOIL_HOLD_TICKS + STABILIZED_TURRET_RECOIL_RETURN_TICKS;

    @Unique
    private int stabilizedTurret$recoilTicks = STABILIZED_TURRET_RECOIL_TOTAL_TICKS;

    // Direction reported before the first startRecoil call.
    @Unique
    private Direction stabilizedTurret$recoilDirection = Direction.NORTH;

    @Unique
    private YuushyaCannonBehaviorHost stabilizedTurret$cannonHost;

    protected YuushyaItemBlockEntityCannonMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public ItemCannonBehavior cannonBehavior() {
        // The host is built on first use and then reused, so firing, saving and loading all act on
        // the same behavior.
        if (this.stabilizedTurret$cannonHost == null) {
            this.stabilizedTurret$cannonHost = new YuushyaCannonBehaviorHost(this);
        }
        return this.stabilizedTurret$cannonHost.behavior();
    }

    @Override
    public void stabilizedTurret$startRecoil(Direction muzzleDirection) {
        this.stabilizedTurret$recoilDirection = muzzleDirection;
        this.stabilizedTurret$recoilTicks = 0;
    }

    @Override
    public void stabilizedTurret$tickRecoil() {
        // The counter stops at the total, so an idle entity stays at rest and never overflows.
        if (this.stabilizedTurret$recoilTicks < STABILIZED_TURRET_RECOIL_TOTAL_TICKS) {
            this.stabilizedTurret$recoilTicks++;
        }
    }

    @Override
    public float stabilizedTurret$getRecoilOffset(float partialTick) {
        // Cubic ease-out stroke, short hold, then smoothstep return
        float elapsed = Math.min(STABILIZED_TURRET_RECOIL_TOTAL_TICKS, this.stabilizedTurret$recoilTicks + partialTick);
        if (elapsed < STABILIZED_TURRET_RECOIL_STROKE_TICKS) {
            // Example: elapsed 1.5 gives t = 0.5 and inv = 0.5, so 0.5 × (1 − 0.125) = 0.4375.
            float t = elapsed / STABILIZED_TURRET_RECOIL_STROKE_TICKS;
            float inv = 1.0F - t;
            return 0.5F * (1.0F - inv * inv * inv);
        }
        float holdAndReturnStart = STABILIZED_TURRET_RECOIL_STROKE_TICKS + STABILIZED_TURRET_RECOIL_HOLD_TICKS;
        // Between 3 and 5 elapsed ticks the barrel holds at full displacement.
        if (elapsed < holdAndReturnStart) {
            return 0.5F;
        }
        // Example: elapsed 13 gives t = (13 − 5) / 16 = 0.5, eased = 0.25 × 2 = 0.5, so the offset
        // is 0.25.
        float t = Math.min(1.0F, (elapsed - holdAndReturnStart) / STABILIZED_TURRET_RECOIL_RETURN_TICKS);
        float eased = t * t * (3.0F - 2.0F * t);
        return 0.5F * (1.0F - eased);
    }

    @Override
    public Direction stabilizedTurret$getRecoilDirection() {
        return this.stabilizedTurret$recoilDirection;
    }

    public void tickFromContraption(Level level, PitchOrientedContraptionEntity entity, BlockPos localPos) {
        this.stabilizedTurret$tickRecoil();
        if (!level.isClientSide) {
            return;
        }
        // On the client the contraption keeps a separate client-side copy at localPos. That copy
        // is ticked too, so its animation advances, and it is skipped when it is this same object
        // so it isn't ticked twice.
        BlockEntity clientEntity = entity.getContraption().getBlockEntityClientSide(localPos);
        if (clientEntity instanceof YuushyaCannonRecoilAnimation animation && clientEntity != this) {
            animation.stabilizedTurret$tickRecoil();
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void stabilizedTurret$saveCannonBehavior(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Non-barrel blocks write no behavior tag.
        if (!YuushyaCannonCompat.isBarrel(this.getBlockState())) {
            return;
        }
        CompoundTag behaviorTag = new CompoundTag();
        this.cannonBehavior().write(behaviorTag, registries, false);
        tag.put("StabilizedTurretCannonBehavior", behaviorTag);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void stabilizedTurret$loadCannonBehavior(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Loading does not check isBarrel; a missing key leaves the current behavior unchanged.
        if (!tag.contains("StabilizedTurretCannonBehavior")) {
            return;
        }
        this.cannonBehavior().read(tag.getCompound("StabilizedTurretCannonBehavior"), registries, false);
    }
}
