/*
 * Plays radar-warning audio each client tick while an active aircraft radar session is shown. A
 * missile alarm repeats every 20 ticks while any incoming missile threat is listed. Every other
 * visible threat emits a scan beep at most once per 20 ticks per id. All timers and the alarm are
 * reset whenever the level is missing, the game is paused, or the session is inactive or not in
 * aircraft mode.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientRwrSoundManager {
    /**
     * 20 ticks, one second at the normal tick rate.
     */
    private static final long BEEP_INTERVAL_TICKS = 20L;
    private static final Map<UUID, Long> LAST_BEEP = new HashMap<>();
    private static long lastClientTick = Long.MIN_VALUE;

    /**
     * Resolved from the sound registry at play time; if it is not registered no alarm plays, but
     * the interval timer still advances.
     */
    private static final ResourceLocation MISSILE_ALARM = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "aps_off");
    private static long lastMissileBeep = Long.MIN_VALUE;
    private static SimpleSoundInstance missileSound;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.isPaused() || !ClientRadarState.isActive() || !ClientRadarState.isAircraftMode()) {
            reset();
            return;
        }

        long now = minecraft.level.getGameTime();
        if (lastClientTick != Long.MIN_VALUE && now < lastClientTick) reset(); // Game time went backwards
        lastClientTick = now;

        // Missile alarm
        boolean incoming = ClientRadarState.getThreats().stream()
                .anyMatch(threat -> threat.type() == RadarSessionPayload.ThreatType.MSL && threat.incoming());
        if (!incoming) stopMissileAlarm();
        else if (lastMissileBeep == Long.MIN_VALUE || now - lastMissileBeep >= BEEP_INTERVAL_TICKS) {
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(MISSILE_ALARM).orElse(null);
            if (sound != null) {
                if (missileSound != null) minecraft.getSoundManager().stop(missileSound);
                missileSound = SimpleSoundInstance.forUI(sound, 1);
                minecraft.getSoundManager().play(missileSound);
            }
            // Updated even when the sound is missing, so the registry lookup is retried only once
            // per interval.
            lastMissileBeep = now;
        }

        // Radar scan
        Set<UUID> activeRadars = new HashSet<>();
        // Only emitters get scan beeps; each beeping id is also recorded as still present.
        for (ClientRadarState.Threat threat : ClientRadarState.getThreats()) {
            if (threat.type() == RadarSessionPayload.ThreatType.MSL) continue;

            activeRadars.add(threat.id());
            Long previous = LAST_BEEP.get(threat.id());
            // Throttled per emitter; a radar that beeped at tick 100 beeps again at tick 120 at
            // the earliest.
            if (previous != null && now - previous < BEEP_INTERVAL_TICKS) continue;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.RWR_SCAN.get(), 1));
            LAST_BEEP.put(threat.id(), now);
        }
        // Radars that left the list are forgotten, so one that reappears beeps at once.
        LAST_BEEP.keySet().removeIf(id -> !activeRadars.contains(id));
    }

    private static void reset() {
        stopMissileAlarm();
        LAST_BEEP.clear();
        lastClientTick = Long.MIN_VALUE;
    }

    /**
     * Clearing lastMissileBeep makes the next incoming missile sound immediately instead of
     * waiting out an interval.
     */
    private static void stopMissileAlarm() {
        if (missileSound != null) Minecraft.getInstance().getSoundManager().stop(missileSound);
        missileSound = null;
        lastMissileBeep = Long.MIN_VALUE;
    }

    private ClientRwrSoundManager() {
    }
}
