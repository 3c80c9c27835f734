/*
 * Decides whether controller input channels come from the wire signal bridge or from natively
 * captured input, and merges the two into one map each time select is called. On the wire route,
 * pulse channels always take native values. When the bridge is unavailable, or any non-pulse
 * channel disagrees on active versus inactive, the route latches to native for the rest of that
 * native session and records a reason. A new native session id resets the latch, the reason and
 * the set of observed channels.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RemoteInputRoute {
    private UUID session;
    /**
     * Channels seen natively since the current session began; the set only grows until a new
     * session id arrives.
     */
    private final Set<String> observed = new HashSet<>();
    private boolean nativeRoute;
    private String failureReason = "";

    public Map<String, Integer> select(boolean wireAvailable, Map<String, Integer> wire, NativeInputSnapshot native_) {
        // A null session never resets state; only a different non-null id does.
        if (native_.session() != null && !native_.session().equals(session)) {
            session = native_.session();
            observed.clear();
            nativeRoute = false;
            failureReason = "";
        }
        observed.addAll(native_.observed());
        if (!wireAvailable && !nativeRoute) {
            nativeRoute = true;
            failureReason = "wire signal bridge unavailable or failed";
        }
        if (native_.session() != null) {
            for (String key : native_.observed()) {
                if (nativeRoute || native_.pulses().contains(key)) continue;
                // Only active state is compared: wire 15 against native 3 are both active and keep
                // the wire route, while wire 0 against native 1 switches to native.
                boolean wireActive = wire.getOrDefault(key, 0) > 0;
                boolean nativeActive = native_.signals().getOrDefault(key, 0) > 0;
                if (wireActive != nativeActive) {
                    nativeRoute = true;
                    failureReason = "input mismatch for " + key + ": wire="
                            + wire.getOrDefault(key, 0) + ", native="
                            + native_.signals().getOrDefault(key, 0);
                }
            }
        }
        Map<String, Integer> result = new HashMap<>(wireAvailable ? wire : Map.of());
        if (native_.session() == null) {
            // With no native session, channels observed earlier are stripped from the wire values,
            // so only channels never seen natively pass through.
            for (String channel : observed) result.remove(channel);
        }
        if (native_.session() != null) {
            for (String channel : native_.observed()) {
                // On the wire route only pulse channels are overwritten; on the native route every
                // channel observed this call takes its native value, and a missing value becomes
                // 0.
                if (!nativeRoute && !native_.pulses().contains(channel)) continue;
                result.put(channel, native_.signals().getOrDefault(channel, 0));
            }
        }
        // Returns an immutable copy, so callers cannot alter the merged map.
        return Map.copyOf(result);
    }

    public boolean usesNativeRoute() { return nativeRoute; }

    public String failureReason() { return failureReason; }
}
