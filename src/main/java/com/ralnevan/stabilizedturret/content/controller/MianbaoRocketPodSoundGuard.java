/*
 * Cancels sounds named rocket_launcher in the mianbaos_modernwarfare namespace, but only while
 * code on the same thread holds an open suppression scope. suppressNativeLaunchSounds raises a
 * per-thread depth counter and returns a Scope whose close lowers it again, so nested scopes stack
 * and suppression lasts until the outermost one closes. Callers must close each Scope, or
 * suppression stays on for that thread.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoRocketPodSoundGuard {
    static final ResourceLocation LAUNCH_SOUND =
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "rocket_launcher");
    /**
     * The counter is per thread, so sounds played on other threads are never cancelled.
     */
    private static final ThreadLocal<Integer> SUPPRESSION_DEPTH = ThreadLocal.withInitial(() -> 0);

    private MianbaoRocketPodSoundGuard() {
    }

    static Scope suppressNativeLaunchSounds() {
        SUPPRESSION_DEPTH.set(SUPPRESSION_DEPTH.get() + 1);
        return new Scope();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlaySound(PlayLevelSoundEvent.AtPosition event) {
        // A depth of zero means no scope is open.
        if (SUPPRESSION_DEPTH.get() <= 0) {
            return;
        }
        SoundEvent sound = event.getSound().value();
        if (sound.getLocation().equals(LAUNCH_SOUND)) {
            event.setCanceled(true);
        }
    }

    static final class Scope implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            // A second close on the same Scope is ignored, so with two scopes open, closing one
            // twice still leaves the depth at 1.
            if (closed) {
                return;
            }
            closed = true;
            int depth = SUPPRESSION_DEPTH.get() - 1;
            // At zero the entry is removed rather than set, and get then falls back to the initial
            // 0.
            if (depth <= 0) {
                SUPPRESSION_DEPTH.remove();
            } else {
                SUPPRESSION_DEPTH.set(depth);
            }
        }
    }
}
