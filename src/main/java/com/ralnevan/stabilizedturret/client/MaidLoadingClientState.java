/*
 * Tracks one wall-clock animation timer per maid id on the client. accept starts or cancels a
 * timer from a network payload. progress reports the elapsed fraction, removes expired timers and
 * returns −1 when none is running.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.MaidLoadingAnimationPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MaidLoadingClientState {
    private static final Map<UUID, AnimationClock> ACTIVE = new HashMap<>();

    public static void accept(MaidLoadingAnimationPayload payload) {
        if (!payload.active()) {
            ACTIVE.remove(payload.maidId());
            return;
        }
        // Ticks become 50 ms each, with at least one tick so progress never divides by zero; 40
        // ticks gives 2000 ms.
        long durationMillis = Math.max(1, payload.durationTicks()) * 50L;
        ACTIVE.put(payload.maidId(), new AnimationClock(System.currentTimeMillis(), durationMillis));
    }

    public static float progress(UUID maidId) {
        AnimationClock clock = ACTIVE.get(maidId);
        if (clock == null) {
            return -1.0F;
        }
        long elapsed = System.currentTimeMillis() - clock.startedAtMillis;
        // A clock that moved backwards also ends the animation.
        if (elapsed < 0L || elapsed >= clock.durationMillis) {
            ACTIVE.remove(maidId);
            return -1.0F;
        }
        return (float) elapsed / clock.durationMillis;
    }

    private MaidLoadingClientState() {}

    private record AnimationClock(long startedAtMillis, long durationMillis) {}
}
