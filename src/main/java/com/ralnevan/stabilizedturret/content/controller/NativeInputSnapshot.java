package com.ralnevan.stabilizedturret.content.controller;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable snapshot of native inputs.
 *
 * @param observed signal names that were read
 */
public record NativeInputSnapshot(UUID session, Map<String, Integer> signals,
                                  Set<String> observed, Set<String> pulses) {
    public static final NativeInputSnapshot EMPTY = new NativeInputSnapshot(null, Map.of(), Set.of(), Set.of());

    /**
     * Copies make the snapshot immutable. Map.copyOf and Set.copyOf reject null collections and
     * null elements.
     */
    public NativeInputSnapshot {
        signals = Map.copyOf(signals);
        observed = Set.copyOf(observed);
        pulses = Set.copyOf(pulses);
    }
}
