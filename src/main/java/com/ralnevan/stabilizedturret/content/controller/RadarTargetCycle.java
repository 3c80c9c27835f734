/*
 * Chooses radar contacts for a player. nearestToSight returns the contact closest in angle to the
 * player's line of sight. next steps from the current contact to the one after it in list order,
 * wrapping round at the end.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class RadarTargetCycle {
    private RadarTargetCycle() {
    }

    @Nullable
    static UUID nearestToSight(List<StabilizerControllerBlockEntity.RadarContact> contacts, Vec3 eye, Vec3 look) {
        // The look vector is the same for every contact, so the largest dot product with each unit
        // direction picks the smallest angle; an empty list gives null.
        return contacts.stream()
                .max(Comparator.comparingDouble(contact -> contact.center().subtract(eye).normalize().dot(look)))
                .map(StabilizerControllerBlockEntity.RadarContact::subLevelId)
                .orElse(null);
    }

    @Nullable
    static UUID next(List<StabilizerControllerBlockEntity.RadarContact> contacts, @Nullable UUID current) {
        // With no contacts, the current choice is returned unchanged rather than cleared.
        if (contacts.isEmpty()) return current;
        if (current != null) {
            for (int i = 0; i < contacts.size(); i++) {
                StabilizerControllerBlockEntity.RadarContact contact = contacts.get(i);
                // The current id can match a contact's own id or any of its member ids; with three
                // contacts and a match at index 2, (2+1)%3=0 wraps to the first. A null or
                // unmatched id falls through to the first contact.
                if (contact.subLevelId().equals(current) || contact.memberIds().contains(current)) {
                    return contacts.get((i + 1) % contacts.size()).subLevelId();
                }
            }
        }
        return contacts.get(0).subLevelId();
    }
}
