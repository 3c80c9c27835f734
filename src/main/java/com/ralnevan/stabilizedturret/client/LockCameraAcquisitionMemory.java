/*
 * Tracks acquisition IDs: begin returns true only the first time a given non-null ID is offered,
 * until clear empties the set.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Remembers which lock acquisitions have already been seen. */
public final class LockCameraAcquisitionMemory {
    private final Set<UUID> observed = new HashSet<>();

    public boolean begin(UUID acquisition) {
        return acquisition != null && observed.add(acquisition);
    }

    public void clear() {
        observed.clear();
    }
}
