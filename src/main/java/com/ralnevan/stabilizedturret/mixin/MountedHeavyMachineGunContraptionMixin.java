/*
 * Gives every mounted cannon contraption two optional heavy machine gun slots, left and right,
 * exposed through MountedHeavyMachineGunCarrier and saved with the contraption's NBT. writeNBT's
 * returned tag gains a compound holding only the occupied sides, each stored as a packed anchor
 * position plus a spacing in pixels. readNBT restores both slots from that compound and clears any
 * side whose entry is missing.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

@Mixin(AbstractMountedCannonContraption.class)
public abstract class MountedHeavyMachineGunContraptionMixin implements MountedHeavyMachineGunCarrier {
    /**
     * Key under which both attachments are nested inside the contraption tag.
     */
    @Unique
    private static final String CREATE_FIRE_CONTROL$TAG = "CreateFireControlMountedHeavyMachineGuns";

    /**
     * A null value in either slot means no gun is mounted on that side.
     */
    @Unique
    @Nullable
    private MountedHeavyMachineGunCarrier.Attachment createFireControl$leftMachineGun;

    @Unique
    @Nullable
    private MountedHeavyMachineGunCarrier.Attachment createFireControl$rightMachineGun;

    @Override
    @Nullable
    public MountedHeavyMachineGunCarrier.Attachment createFireControl$getMountedHeavyMachineGun(
            MountedHeavyMachineGunCarrier.Side side) {
        // Any side other than LEFT, including null, reads the right slot.
        return side == MountedHeavyMachineGunCarrier.Side.LEFT
                ? this.createFireControl$leftMachineGun
                : this.createFireControl$rightMachineGun;
    }

    @Override
    public void createFireControl$setMountedHeavyMachineGun(MountedHeavyMachineGunCarrier.Side side,
            @Nullable MountedHeavyMachineGunCarrier.Attachment attachment) {
        // Any side other than LEFT, including null, writes the right slot.
        if (side == MountedHeavyMachineGunCarrier.Side.LEFT) {
            this.createFireControl$leftMachineGun = attachment;
        } else {
            this.createFireControl$rightMachineGun = attachment;
        }
    }

    @Inject(method = "writeNBT", at = @At("RETURN"))
    private void createFireControl$writeMountedHeavyMachineGuns(HolderLookup.Provider registries,
            boolean spawnPacket, CallbackInfoReturnable<CompoundTag> cir) {
        CompoundTag attachments = new CompoundTag();
        createFireControl$writeAttachment(attachments, "Left", this.createFireControl$leftMachineGun);
        createFireControl$writeAttachment(attachments, "Right", this.createFireControl$rightMachineGun);
        // The compound is added only when at least one side is occupied, so contraptions without
        // guns keep their tag unchanged.
        if (!attachments.isEmpty()) {
            cir.getReturnValue().put(CREATE_FIRE_CONTROL$TAG, attachments);
        }
    }

    @Inject(method = "readNBT", at = @At("TAIL"))
    private void createFireControl$readMountedHeavyMachineGuns(Level level, CompoundTag tag, boolean clientData,
            CallbackInfo ci) {
        // getCompound returns an empty compound for a missing key. In that case both slots read as
        // null, which also clears any guns held before the read.
        CompoundTag attachments = tag.getCompound(CREATE_FIRE_CONTROL$TAG);
        this.createFireControl$leftMachineGun = createFireControl$readAttachment(attachments, "Left");
        this.createFireControl$rightMachineGun = createFireControl$readAttachment(attachments, "Right");
    }

    @Unique
    private static void createFireControl$writeAttachment(CompoundTag owner, String key,
            @Nullable MountedHeavyMachineGunCarrier.Attachment attachment) {
        if (attachment == null) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // BlockPos.asLong packs x, y and z into one long, and readAttachment unpacks it with
        // BlockPos.of, so the two calls must stay paired.
        tag.putLong("Anchor", attachment.anchor().asLong());
        tag.putInt("SpacingPixels", attachment.spacingPixels());
        owner.put(key, tag);
    }

    @Unique
    @Nullable
    private static MountedHeavyMachineGunCarrier.Attachment createFireControl$readAttachment(CompoundTag owner, String key) {
        // An entry that is absent or not a compound yields null, which leaves that side empty.
        if (!owner.contains(key, CompoundTag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tag = owner.getCompound(key);
        return new MountedHeavyMachineGunCarrier.Attachment(BlockPos.of(tag.getLong("Anchor")),
                tag.getInt("SpacingPixels"));
    }
}
