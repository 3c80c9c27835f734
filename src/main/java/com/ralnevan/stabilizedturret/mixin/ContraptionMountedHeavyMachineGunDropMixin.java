/*
 * After a contraption's blocks are placed back into the level, returns each mounted heavy machine
 * gun it carries as a dropped item, on the server only. The contraption is reached through the
 * MountedHeavyMachineGunCarrier interface. Each side's attachment anchor is mapped through the
 * same structure transform used for the blocks, an item entity is spawned there, and that side is
 * then cleared.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops mounted heavy machine guns as items when a contraption is placed back into the world.
 */
@Mixin(Contraption.class)
public abstract class ContraptionMountedHeavyMachineGunDropMixin {

    /**
     * Runs at TAIL, so the drop happens after the blocks have been placed back.
     */
    @Inject(method = "addBlocksToWorld", at = @At("TAIL"))
    private void createFireControl$dropMountedHeavyMachineGuns(Level level, StructureTransform transform,
            CallbackInfo ci) {
        // Item entities are spawned only on the server. Contraptions that do not implement the
        // carrier interface, or that report no gun, are left alone.
        if (level.isClientSide() || !(this instanceof MountedHeavyMachineGunCarrier carrier)
                || !carrier.createFireControl$hasMountedHeavyMachineGun()) {
            return;
        }

        // The item is looked up once and reused for every side.
        Item item = BuiltInRegistries.ITEM.get(MountedHeavyMachineGunCompat.HEAVY_MACHINE_GUN);
        for (MountedHeavyMachineGunCarrier.Side side : MountedHeavyMachineGunCarrier.Side.values()) {
            MountedHeavyMachineGunCarrier.Attachment attachment = carrier.createFireControl$getMountedHeavyMachineGun(side);
            if (attachment == null) {
                continue;
            }

            // The anchor is mapped by the same transform as the blocks, so the gun drops where its
            // mount now stands.
            BlockPos dropPos = transform.apply(attachment.anchor());
            // Spawns at the block's horizontal centre, three quarters of a block up. For example,
            // an anchor mapped to (10, 64, -3) drops at (10.5, 64.75, -2.5).
            level.addFreshEntity(new ItemEntity(level, dropPos.getX() + 0.5, dropPos.getY() + 0.75,
                    dropPos.getZ() + 0.5, new ItemStack(item)));
            // Clearing the side leaves the carrier with no record of a gun that now exists as an
            // item.
            carrier.createFireControl$setMountedHeavyMachineGun(side, null);
        }
    }
}
