package com.ralnevan.stabilizedturret.content.remote;

import java.util.HashSet;
import java.util.Set;

/** Per-screen keyboard/mouse ownership and release-suppression helper. */
public final class ControllerInputRouting {
    /**
     * uses holds the owned channels, pressed holds owned press edges seen, and waitForRelease
     * holds channels ignored until their release.
     */
    private Set<String> uses = Set.of();
    private final Set<String> pressed = new HashSet<>(), waitForRelease = new HashSet<>();

    /** Channels that enter or leave use while physically held must be released before they count again. */
    public void updateUses(Set<String> next, Set<String> physicallyDown) {
        // Finds channels in exactly one of old and new uses. Example: uses {a, b}, next {b, c} and
        // down {a, c} makes a and c wait for release.
        Set<String> changed = new HashSet<>(uses); changed.addAll(next);
        Set<String> common = new HashSet<>(uses); common.retainAll(next); changed.removeAll(common);
        changed.retainAll(physicallyDown); waitForRelease.addAll(changed);
        pressed.retainAll(next); pressed.removeAll(waitForRelease); uses = Set.copyOf(next);
    }

    /** Returns whether vanilla handling must be suppressed and records only owned press edges. */
    public boolean event(String channel, boolean down) {
        // Channels neither owned nor waiting go to vanilla. A channel waiting for release keeps
        // both its press and release blocked.
        if (!blocks(channel)) return false;
        if (!down) { pressed.remove(channel); waitForRelease.remove(channel); }
        else if (uses.contains(channel) && !waitForRelease.contains(channel)) pressed.add(channel);
        return true;
    }

    public boolean blocks(String channel) { return uses.contains(channel) || waitForRelease.contains(channel); }
    public Set<String> pressed() { return Set.copyOf(pressed); }
    public Set<String> uses() { return uses; }
    public void suppressUntilRelease(String channel) {
        if (ControllerInput.fromChannel(channel) != null) { waitForRelease.add(channel); pressed.remove(channel); }
    }
    public void stop(Set<String> physicallyDown) {
        // Owned keys still held keep blocking after stop, until they are released.
        Set<String> heldOwned = new HashSet<>(uses); heldOwned.retainAll(physicallyDown); waitForRelease.addAll(heldOwned);
        uses = Set.of(); pressed.clear();
    }

    /** Drops edge records contradicted by the platform's physical key/mouse state. */
    public void reconcile(Set<String> physicallyDown) {
        // Clears records for keys whose release never arrived as an event.
        pressed.retainAll(physicallyDown); waitForRelease.retainAll(physicallyDown);
    }

    /** Owned inputs that are physically held but neither recorded as pressed nor waiting for release. */
    public Set<String> missingPresses(Set<String> physicallyDown) {
        Set<String> missing = new HashSet<>(physicallyDown); missing.retainAll(uses);
        missing.removeAll(pressed); missing.removeAll(waitForRelease); return missing;
    }

    public void reset() { uses = Set.of(); pressed.clear(); waitForRelease.clear(); }
}
