/*
 * Declares per-side storage for a mounted heavy machine gun, one optional Attachment each for LEFT
 * and RIGHT, plus a default check that reports whether either side holds one.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** Carrier of up to one mounted heavy machine gun on each side. */
public interface MountedHeavyMachineGunCarrier {
    enum Side { LEFT, RIGHT }

    /** Gun anchor with its spacing clamped to [-16, 0] pixels. */
    record Attachment(BlockPos anchor, int spacingPixels) {
        public Attachment {
            // Stores an immutable copy, so later changes to a mutable position do not move the
            // anchor.
            anchor = anchor.immutable();
            // For example, 5 becomes 0 and -20 becomes -16.
            spacingPixels = Math.max(-16, Math.min(0, spacingPixels));
        }

        /**
         * Goes through the compact constructor, so the new spacing is clamped as well.
         */
        public Attachment withSpacing(int newSpacingPixels) {
            return new Attachment(anchor, newSpacingPixels);
        }
    }

    @Nullable Attachment createFireControl$getMountedHeavyMachineGun(Side side);

    void createFireControl$setMountedHeavyMachineGun(Side side, @Nullable Attachment attachment);

    default boolean createFireControl$hasMountedHeavyMachineGun() {
        return createFireControl$getMountedHeavyMachineGun(Side.LEFT) != null
                || createFireControl$getMountedHeavyMachineGun(Side.RIGHT) != null;
    }
}
