/*
 * Client-side looping engine sound for managed air-to-air missiles, one per missile UUID. Each
 * update call starts the sound, refreshes it, or stops it according to the missile's emitting
 * state. The sound's own tick follows the missile's position and stops the sound once updates
 * lapse or the missile is gone.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class AirToAirMissileSounds {
    private static final Map<UUID, EngineSound> ACTIVE = new HashMap<>();

    public static void update(UUID id, Entity missile) {
        Minecraft mc = Minecraft.getInstance();
        // Missiles outside this flight logic are left alone, and any sound they already have is
        // not touched.
        if (!AirToAirMissileFlight.managed(missile)) return;
        if (!AirToAirMissileFlight.emitting(missile)) {
            EngineSound old = ACTIVE.remove(id);
            if (old != null) mc.getSoundManager().stop(old);
            return;
        }
        EngineSound sound = ACTIVE.get(id);
        // A sound that stopped on its own is replaced. If the sound event is not registered,
        // nothing plays, and the next update tries again.
        if (sound == null || sound.isStopped()) {
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(
                    ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "missile_engine_far")).orElse(null);
            if (event == null) return;
            sound = new EngineSound(id, missile, event, mc.level);
            ACTIVE.put(id, sound);
            mc.getSoundManager().play(sound);
        }
        // The entity reference and timestamp are refreshed on every update, and tick uses the
        // timestamp to detect when updates stop.
        sound.missile = missile;
        sound.receivedAt = missile.level().getGameTime();
    }

    private static final class EngineSound extends AbstractTickableSoundInstance {
        private final UUID id;
        private final ClientLevel level;
        private Entity missile;
        private long receivedAt;

        private EngineSound(UUID id, Entity missile, SoundEvent event, ClientLevel level) {
            super(event, SoundSource.NEUTRAL, RandomSource.create());
            this.id = id;
            this.missile = missile;
            this.level = level;
            // Looping with no delay keeps the sound playing continuously until tick calls stop.
            looping = true;
            delay = 0;
            volume = 1.0f;
            pitch = 1.0f;
            receivedAt = missile.level().getGameTime();
            // Setting the position at construction makes the first play start at the missile
            // rather than at the origin.
            position();
        }

        private void position() {
            Vec3 point = MianbaoMissileCompat.getWorldPosition(missile);
            x = point.x;
            y = point.y;
            z = point.z;
        }

        @Override
        public void tick() {
            if (Minecraft.getInstance().level != level || missile.isRemoved()
                    || missile.level().getGameTime() - receivedAt > 20L || !AirToAirMissileFlight.emitting(missile)) {
                stop();
                // Removing by both key and value only clears the entry if it still points to this
                // instance, so a newer sound for the same id is kept.
                ACTIVE.remove(id, this);
                return;
            }
            position();
        }
    }

    private AirToAirMissileSounds() {
    }
}
