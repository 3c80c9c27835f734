/*
 * Plays the other mod's far engine sound while the observed missile burns, as a sound at the
 * listener with no distance falloff. tick starts a new overlapping instance at most once per
 * animation tick, prunes instances that stopped or that the sound manager no longer plays, and
 * clears everything once the model no longer qualifies. sourceStarted records the instance the
 * engine actually plays, possibly a delegate wrapper, so halt can stop it; each FlightSound also
 * halts itself when the level changes or its missile stops being observed.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileFlightProfile;

import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class WeaponViewSound {
    private static final ResourceLocation ENGINE = ResourceLocation.fromNamespaceAndPath(
            "mianbaos_modernwarfare", "missile_engine_far");
    private static final ArrayList<FlightSound> ACTIVE = new ArrayList<>();
    private static long emissionTick = Long.MIN_VALUE;

    static void tick(Entity model) {
        Minecraft mc = Minecraft.getInstance();
        // Any failing check stops every current sound; the mathematical visuals block only with an
        // explicit false.
        if (model == null || !MianbaoAirDefenseCompat.isAnyFireControlMissile(model)
                || Boolean.FALSE.equals(MathematicalMissileVisuals.emitting(model.getUUID()))
                || !AirToAirMissileFlight.emitting(model)
                || !LandAttackMissileFlight.emitting(model)) {
            clear();
            return;
        }
        // While paused nothing is started or pruned, and existing sounds are left as they are.
        if (mc.isPaused()) {
            return;
        }
        long now = ClientWeaponViewState.animationTick();
        SoundManager manager = mc.getSoundManager();
        ACTIVE.removeIf(existing -> {
            // Sounds under 2 animation ticks old are kept even if the manager does not report them
            // active yet, giving the engine time to start them.
            if (existing.isStopped() || now - existing.bornAt > 2 && !manager.isActive(existing.playback)) {
                existing.halt();
                return true;
            }
            return false;
        });
        // At most one new instance per animation tick, however often tick is called.
        if (emissionTick == now) {
            return;
        }
        emissionTick = now;
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(ENGINE).orElse(null);
        // Nothing plays when the engine sound is not registered.
        if (event == null) {
            return;
        }
        // Large flight profiles pass 10 as volume, small ones 1.
        boolean large = MianbaoMissileFlightProfile.of(
                BuiltInRegistries.ENTITY_TYPE.getKey(model.getType()).getPath()).large();
        FlightSound sound = new FlightSound(event, model.getUUID(), large ? 10.0f : 1.0f,
                1.0f + mc.level.random.nextFloat() * 0.5f, now);
        ACTIVE.add(sound);
        manager.play(sound);
    }

    static void clear() {
        ACTIVE.forEach(FlightSound::halt);
        ACTIVE.clear();
        emissionTick = Long.MIN_VALUE;
    }

    // Remembers the instance actually handed to the sound engine, unwrapping delegates
    @SubscribeEvent
    public static void sourceStarted(PlaySoundSourceEvent event) {
        SoundInstance instance = event.getSound();
        while (instance instanceof MovingSoundInstanceDelegate delegate) {
            instance = delegate.instance;
        }
        if (instance instanceof FlightSound sound) {
            // Stores the event's own instance rather than the unwrapped one, so isActive and stop
            // here query what the event reported.
            sound.playback = event.getSound();
        }
    }

    private static final class FlightSound extends AbstractTickableSoundInstance {
        final UUID missileId;
        final ClientLevel level = Minecraft.getInstance().level;
        final long bornAt;
        /**
         * Stays this until sourceStarted reports a wrapper.
         */
        volatile SoundInstance playback = this;

        FlightSound(SoundEvent event, UUID missileId, float volume, float pitch, long bornAt) {
            super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.missileId = missileId;
            this.bornAt = bornAt;
            // Volume is capped at 1 and then halved.
            this.volume = Math.min(volume, 1.0f) * 0.5f;
            this.pitch = pitch;
            // Relative with no attenuation, the sound plays at the listener at the same level
            // however far the missile is.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Each instance halts itself after a level change or once its missile stops being
            // observed.
            if (Minecraft.getInstance().level != level || !ClientWeaponViewState.observes(missileId)) {
                halt();
            }
        }

        void halt() {
            // stop() marks this instance done, while the manager stop targets the playing
            // instance, which can be a delegate wrapping this one.
            stop();
            Minecraft.getInstance().getSoundManager().stop(playback);
        }
    }

    private WeaponViewSound() {
    }
}
