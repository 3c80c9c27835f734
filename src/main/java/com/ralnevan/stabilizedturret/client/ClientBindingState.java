/*
 * Holds the client's view of whether a binding session is active and which candidates it offers.
 * accept either replaces that state or appends to it, and the stored lists are immutable copies.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.BindingSessionPayload;

import java.util.LinkedHashSet;
import java.util.List;

/** Client copy of the server-owned binding session. */
public final class ClientBindingState {

    private static boolean active;
    private static List<BindingSessionPayload.Candidate> candidates = List.of();

    private ClientBindingState() {}

    public static boolean isActive() { return active; }

    public static List<BindingSessionPayload.Candidate> getCandidates() { return candidates; }

    public static void accept(boolean active, List<BindingSessionPayload.Candidate> candidates) {
        // The two-argument form always replaces and never appends.
        accept(active, false, candidates);
    }

    public static void accept(
            boolean active,
            boolean append,
            List<BindingSessionPayload.Candidate> candidates
    ) {
        // Merging happens only when both the incoming and the current state are active; otherwise
        // even an append request replaces the list.
        if (active && append && ClientBindingState.active) {
            // The LinkedHashSet keeps existing candidates first, adds new ones in order, and drops
            // duplicates by equals.
            final var merged = new LinkedHashSet<>(ClientBindingState.candidates);
            merged.addAll(candidates);
            ClientBindingState.candidates = List.copyOf(merged);
            return;
        }
        ClientBindingState.active = active;
        // An inactive update always empties the candidate list.
        ClientBindingState.candidates = active ? List.copyOf(candidates) : List.of();
    }
}
