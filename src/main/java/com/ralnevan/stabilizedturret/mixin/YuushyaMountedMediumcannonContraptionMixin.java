/*
 * Mixin hooks into the medium cannon contraption so that custom breeches and Yuushya barrel blocks
 * work with its assembly, loading, bounds, connection checks and recoil animation. After a
 * successful block collection, custom breeches are swapped to their moving state and recoil barrel
 * block entities get a recoil override, and X-axis barrel blocks missing from the block map are
 * added with their block entities. Loading saved data applies the same override again. Assembly
 * then refits the bounds to every block key, the connection check accepts matching pairs that
 * involve a Yuushya barrel, and each animation call starts recoil on the block entities.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.yuushya.MediumCannonRecoilOverride;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MovesWithMediumcannonRecoilBarrel;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity;

@Mixin(MountedMediumcannonContraption.class)
public abstract class YuushyaMountedMediumcannonContraptionMixin {

    @Inject(method = "collectCannonBlocks", at = @At("RETURN"))
    private void stabilizedTurret$replaceModernWarfareRecoil(
        Level level,
        BlockPos assemblyOrigin,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only act when collection succeeded; a false result leaves the contraption untouched.
        if (!cir.getReturnValueZ()) {
            return;
        }

        // Casting through Object is needed because the mixin class is not statically a subtype of
        // the target class.
        MountedMediumcannonContraption cannon = (MountedMediumcannonContraption) (Object) this;
        stabilizedTurret$applyModernWarfareRecoilOverride(cannon, level);
    }

    /**
     * Runs after the saved blocks and block entities are read, so a contraption that was loaded
     * rather than freshly assembled also gets the override.
     */
    @Inject(method = "readNBT", at = @At("TAIL"))
    private void stabilizedTurret$upgradeSavedModernWarfareRecoil(
        Level level,
        CompoundTag tag,
        boolean spawnData,
        CallbackInfo ci
    ) {
        MountedMediumcannonContraption cannon = (MountedMediumcannonContraption) (Object) this;
        stabilizedTurret$applyModernWarfareRecoilOverride(cannon, level);
    }

    private static void stabilizedTurret$applyModernWarfareRecoilOverride(MountedMediumcannonContraption cannon, Level level) {
        // The start position is used as the breech's key in the local block map.
        BlockPos breechPos = cannon.getStartPos();
        if (breechPos == null) {
            return;
        }

        var breechInfo = cannon.getBlocks().get(breechPos);
        // Only the four breech blocks accepted by isCustomBreech qualify; any other breech keeps
        // the original recoil.
        if (breechInfo == null || !stabilizedTurret$isCustomBreech(breechInfo.state())) {
            return;
        }

        // The breech entry is rebuilt with the moving state and its original NBT, under the same
        // key.
        if (breechInfo.state().getBlock() instanceof MovesWithMediumcannonRecoilBarrel moving) {
            cannon.getBlocks().put(breechPos, new StructureTemplate.StructureBlockInfo(
                breechPos,
                moving.getMovingState(breechInfo.state()),
                breechInfo.nbt()
            ));
        }

        for (var entry : cannon.presentBlockEntities.entrySet()) {
            if (!(entry.getValue() instanceof MediumcannonRecoilBarrelBlockEntity recoilBarrel)
                || !(recoilBarrel instanceof MediumCannonRecoilOverride override)) {
                continue;
            }

            override.stabilizedTurret$setRecoilOverride(true);
            // toAnimate holds offsets relative to the barrel, so the breech's entry is breechPos
            // minus the barrel key; e.g. breech (0,0,0) and barrel (0,0,2) remove (0,0,-2).
            recoilBarrel.toAnimate.remove(breechPos.subtract(entry.getKey()));

            // Without a stored block info there is no state to pair the new tag with, so the map
            // entry is left alone.
            var springInfo = cannon.getBlocks().get(entry.getKey());
            if (springInfo == null) {
                continue;
            }

            // Store the updated block entity data without its world position
            CompoundTag springTag = recoilBarrel.saveWithFullMetadata(level.registryAccess());
            springTag.remove("x");
            springTag.remove("y");
            springTag.remove("z");
            // The map now holds the tag saved after the override was set and toAnimate was
            // trimmed, not the data from collection time.
            cannon.getBlocks().put(entry.getKey(), new StructureTemplate.StructureBlockInfo(
                entry.getKey(),
                springInfo.state(),
                springTag
            ));
        }
    }

    /**
     * True only for the four breech blocks registered in ModCbcContent.
     */
    private static boolean stabilizedTurret$isCustomBreech(BlockState state) {
        return state.is(ModCbcContent.MEDIUM_CANNON_BREECH.get())
            || state.is(ModCbcContent.MZ_CANNON_BREECH.get())
            || state.is(ModCbcContent.AZ_CANNON_BREECH.get())
            || state.is(ModCbcContent.TYPE_10_CANNON_BREECH.get());
    }

    // Adds Yuushya barrel blocks along the X axis that the collected cannon is missing
    @Inject(method = "collectCannonBlocks", at = @At("RETURN"))
    private void stabilizedTurret$includeXMuzzleEndpoint(
        Level level,
        BlockPos assemblyOrigin,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!cir.getReturnValueZ()) {
            return;
        }

        MountedMediumcannonContraption cannon = (MountedMediumcannonContraption) (Object) this;
        BlockState originState = level.getBlockState(assemblyOrigin);
        // Only cannons whose origin block faces along X are scanned.
        if (!(originState.getBlock() instanceof MediumcannonBlock originBlock)
            || originBlock.getFacing(originState).getAxis() != Direction.Axis.X) {
            return;
        }

        // Every added block must share the origin's material; a different material ends the scan.
        MediumcannonMaterial material = originBlock.getMediumcannonMaterialInLevel(level, originState, assemblyOrigin);
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = cannon.getBlocks();
        int added = 0;

        // Each direction is scanned outward up to the maximum cannon length.
        for (Direction direction : new Direction[] { Direction.EAST, Direction.WEST }) {
            for (int distance = 1; distance <= AbstractMountedCannonContraption.getMaxCannonLength(); distance++) {
                BlockPos worldPos = assemblyOrigin.relative(direction, distance);
                // Map keys are offsets from the origin; e.g. origin (10,64,5), EAST at distance 2
                // gives world (12,64,5) and key (2,0,0).
                BlockPos localPos = worldPos.subtract(assemblyOrigin);
                BlockState state = level.getBlockState(worldPos);
                if (!(state.getBlock() instanceof MediumcannonBlock block)
                    || block.getFacing(state).getAxis() != Direction.Axis.X
                    || block.getMediumcannonMaterialInLevel(level, state, worldPos) != material) {
                    break;
                }
                // Blocks already collected are skipped, but the scan continues past them.
                if (blocks.containsKey(localPos)) {
                    continue;
                }
                // The first uncollected block that is not a Yuushya barrel ends the scan in this
                // direction.
                if (!YuushyaCannonCompat.isBarrel(state)) {
                    break;
                }

                // Blocks with no block entity are stored with null NBT and nothing is added to
                // presentBlockEntities.
                CompoundTag nbt = null;
                BlockEntity sourceEntity = level.getBlockEntity(worldPos);
                if (sourceEntity != null) {
                    nbt = sourceEntity.saveWithFullMetadata(level.registryAccess());
                    nbt.remove("x");
                    nbt.remove("y");
                    nbt.remove("z");
                }

                var info = new StructureTemplate.StructureBlockInfo(localPos, state, nbt);
                blocks.put(localPos, info);
                if (nbt != null) {
                    // A block entity is rebuilt at the local position from the copied tag; a null
                    // result leaves only the block info.
                    BlockEntity copied = BlockEntity.loadStatic(localPos, state, nbt, level.registryAccess());
                    if (copied != null) {
                        cannon.presentBlockEntities.put(localPos, copied);
                    }
                }
                added++;
            }
        }

        if (added > 0) {
            StabilizedTurret.LOGGER.info(
                "Included {} X-axis Yuushya cannon endpoint block(s) omitted by CBC-MW",
                added
            );
        }
    }

    /**
     * Runs after assembly so the bounds include every block in the map, including endpoints added
     * during collection.
     */
    @Inject(method = "assemble", at = @At("RETURN"))
    private void stabilizedTurret$fitBoundsToYuushyaEndpoints(
        Level level,
        BlockPos assemblyOrigin,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!cir.getReturnValueZ()) {
            return;
        }

        MountedMediumcannonContraption cannon = (MountedMediumcannonContraption) (Object) this;
        // With no blocks the loop would leave the bounds null, so the existing bounds are kept.
        if (cannon.getBlocks().isEmpty()) {
            return;
        }

        AABB completeBounds = null;
        // Each key becomes a unit box and minmax grows their union; e.g. keys (0,0,0) and (3,0,0)
        // give a box from (0,0,0) to (4,1,1).
        for (BlockPos pos : cannon.getBlocks().keySet()) {
            AABB blockBounds = new AABB(
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                pos.getX() + 1,
                pos.getY() + 1,
                pos.getZ() + 1
            );
            completeBounds = completeBounds == null ? blockBounds : completeBounds.minmax(blockBounds);
        }
        cannon.bounds = completeBounds;
    }

    /**
     * Setting a return value at HEAD cancels the original check; otherwise the original logic
     * decides.
     */
    @Inject(method = "isConnectedToCannon", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$connectYuushyaEndpoint(
        LevelAccessor level,
        BlockState candidateState,
        BlockPos candidatePos,
        Direction traversalDirection,
        MediumcannonMaterial material,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // The previous block is one step back along the traversal direction.
        BlockPos previousPos = candidatePos.relative(traversalDirection.getOpposite());
        BlockState previousState = level.getBlockState(previousPos);
        // Only pairs where at least one side is a Yuushya barrel are forced; all other pairs fall
        // through to the original rule.
        boolean involvesYuushyaBarrel = YuushyaCannonCompat.isBarrel(candidateState)
            || YuushyaCannonCompat.isBarrel(previousState);
        if (involvesYuushyaBarrel
            && candidateState.getBlock() instanceof MediumcannonBlock candidate
            && previousState.getBlock() instanceof MediumcannonBlock previous
            && candidate.getFacing(candidateState).getAxis() == traversalDirection.getAxis()
            && previous.getFacing(previousState).getAxis() == traversalDirection.getAxis()
            && candidate.getMediumcannonMaterialInLevel(level, candidateState, candidatePos) == material
            && previous.getMediumcannonMaterialInLevel(level, previousState, previousPos) == material
            && candidate.canConnectToSide(candidateState, traversalDirection.getOpposite())
            && previous.canConnectToSide(previousState, traversalDirection)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "animate", at = @At("TAIL"))
    private void stabilizedTurret$startYuushyaBarrelRecoil(CallbackInfo ci) {
        MountedMediumcannonContraption cannon = (MountedMediumcannonContraption) (Object) this;
        // The contraption's initial orientation is passed to the animations as the muzzle
        // direction.
        Direction muzzleDirection = cannon.initialOrientation();
        for (var entry : cannon.presentBlockEntities.entrySet()) {
            startRecoil(entry.getValue(), muzzleDirection);

            BlockEntity renderedEntity = cannon.getBlockEntityClientSide(entry.getKey());
            // The client-side block entity may be a separate instance; it also gets recoil so the
            // rendered block moves, but the same instance is not started twice.
            if (renderedEntity != entry.getValue()) {
                startRecoil(renderedEntity, muzzleDirection);
            }
        }
    }

    /**
     * Block entities that do not implement YuushyaCannonRecoilAnimation are ignored.
     */
    private static void startRecoil(BlockEntity blockEntity, Direction muzzleDirection) {
        if (blockEntity instanceof YuushyaCannonRecoilAnimation animation) {
            animation.stabilizedTurret$startRecoil(muzzleDirection);
        }
    }
}
