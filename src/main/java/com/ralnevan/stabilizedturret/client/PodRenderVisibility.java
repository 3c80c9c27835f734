package com.ralnevan.stabilizedturret.client;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/** Tracks which pod, if any, is currently hidden from rendering. */
final class PodRenderVisibility {

    /**
     * Volatile so a reader on another thread sees the latest pod.
     */
    private volatile Pod hiddenPod;

    Pod hiddenPod() { return hiddenPod; }

    /** Invokes {@code refresh} only for the old and new pods whose visibility changed. */
    void update(BlockPos pos, UUID subLevelId, Consumer<Pod> refresh) {
        // A null position means no pod is hidden. The sub-level id may be null.
        Pod next = pos == null ? null : new Pod(pos, subLevelId);
        Pod previous = hiddenPod;
        // When the pod is unchanged, nothing is refreshed. Otherwise the old pod is refreshed
        // before the new one.
        if (Objects.equals(previous, next)) return;
        hiddenPod = next;
        if (previous != null) refresh.accept(previous);
        if (next != null) refresh.accept(next);
    }

    record Pod(BlockPos pos, UUID subLevelId) {
        /**
         * Stored as an immutable position, so later changes to a caller's mutable position cannot
         * change equality.
         */
        Pod { pos = pos.immutable(); }
        boolean matches(BlockPos otherPos, UUID otherSubLevelId) {
            return pos.equals(otherPos) && Objects.equals(subLevelId, otherSubLevelId);
        }
    }
}
