package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public final class BearingStabilizer {
    private record BoundState(Level level, UUID childId, boolean yawAxis, boolean decouplePhysics, long lastHeartbeat) {}

    private record BearingEdge(UUID parent, UUID child) {}
    public record SuspendedNoContact(UUID first, UUID second) {}

    private record BodyPair(UUID first, UUID second) {
        private static BodyPair of(UUID first, UUID second) {
            // Ordering by compareTo makes of(a, b) and of(b, a) equal, so a pair is one key
            // whatever the argument order.
            return first.compareTo(second) <= 0
                ? new BodyPair(first, second)
                : new BodyPair(second, first);
        }

        private UUID other(UUID body) {
            if (this.first.equals(body)) {
                return this.second;
            }
            // Returns null when the body is in neither slot.
            return this.second.equals(body) ? this.first : null;
        }
    }


    // Tracks and toggles the no-gravity tags on a child sub-level while it is bound.
    private static final class GravityState {
        private static final String NO_GRAVITY_TAG = "StabilizedTurretNoGravity";
        /**
         * Marks that this class set the no-gravity flag, so a later binding can tell it apart from
         * a flag that existed before.
         */
        private static final String OWNED_NO_GRAVITY_TAG = "StabilizedTurretOwnsNoGravity";

        private final ServerSubLevel child;
        private final boolean noGravityBeforeBinding;
        private boolean tagsApplied;

        private GravityState(ServerSubLevel child) {
            this.child = child;
            removeLegacyCollisionTags(child);
            CompoundTag userData = child.getUserDataTag();
            // The child already had no gravity from some other source, not from a previous binding.
            this.noGravityBeforeBinding = userData != null
                && userData.getBoolean(NO_GRAVITY_TAG)
                && !userData.getBoolean(OWNED_NO_GRAVITY_TAG);
            this.applyTags();
        }

        private void applyTags() {
            CompoundTag userData = this.child.getUserDataTag();
            boolean alreadyApplied = userData != null
                && userData.getBoolean(NO_GRAVITY_TAG)
                && userData.getBoolean(OWNED_NO_GRAVITY_TAG);
            // Skips only when this instance applied the tags and both are still present; if
            // something cleared either one, both are written again.
            if (this.tagsApplied && alreadyApplied) {
                return;
            }
            if (userData == null) {
                userData = new CompoundTag();
            }
            userData.putBoolean(NO_GRAVITY_TAG, true);
            userData.putBoolean(OWNED_NO_GRAVITY_TAG, true);
            this.child.setUserDataTag(userData);
            this.tagsApplied = true;
        }

        private void restoreTags() {
            CompoundTag userData = this.child.getUserDataTag();
            // With no user data there is nothing to undo.
            if (userData == null) {
                return;
            }
            // A no-gravity flag present before binding is kept; the ownership marker is always
            // removed.
            if (!this.noGravityBeforeBinding) {
                userData.remove(NO_GRAVITY_TAG);
            }
            userData.remove(OWNED_NO_GRAVITY_TAG);
            this.child.setUserDataTag(userData);
        }
    }
}
