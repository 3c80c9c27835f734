/*
 * Runs the client-side sound of each diesel engine: every call to tick finds or creates that
 * engine's Controller, which advances a fixed 0.05-second step. It updates the start/stop
 * envelope, the smoothed RPM and load, and the per-layer volumes and pitches. It also restarts
 * looped layers, picks revv, release and blip takes, and computes a shared headroom gain. Each
 * EngineSound reads those shared arrays and gains in its own tick to set position, pitch and
 * volume. The sound-start event marks a sound as playing, and sound ages only advance after that.
 * A sound that finds its engine or level gone invalidates the Controller, so the next tick
 * replaces it.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

/** Client-side 99A engine-sound coordinator for one or more sub-level diesel hulls. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class Ztz99aDieselSoundManager {
    /**
     * Sable may wrap a sound in one or more MovingSoundInstanceDelegate layers, so the loop
     * unwraps them to find the EngineSound. The outer instance the event reports is kept as
     * playbackInstance, because that is the instance the sound manager tracks for isActive checks.
     */
    @SubscribeEvent
    public static void onSourceStarted(final PlaySoundSourceEvent event) {
        SoundInstance sound = event.getSound();
        while (sound instanceof MovingSoundInstanceDelegate delegate) {
            sound = delegate.instance;
        }
        if (sound instanceof EngineSound engineSound) {
            engineSound.playbackInstance = event.getSound();
            engineSound.sourceStarted = true;
        }
    }

    /**
     * Keys are weakly held, so a collected block entity drops its Controller.
     */
    private static final Map<Ztz99aDieselEngineBlockEntity, Controller> CONTROLLERS =
        new WeakHashMap<>();

    /**
     * A Controller that was invalidated stays in the map with active false and is replaced here;
     * its sounds were already halted by invalidate.
     */
    public static void tick(final Ztz99aDieselEngineBlockEntity engine) {
        Controller controller = CONTROLLERS.get(engine);
        if (controller == null || !controller.active) {
            controller = new Controller();
            CONTROLLERS.put(engine, controller);
        }
        controller.tick(engine);
    }

    private static final class Controller {
        /**
         * Indexed by layer like LOOPS; volumes and pitches are written here each tick and read by
         * each loop's update through its layer index.
         */
        private final EngineSound[] loops = new EngineSound[Ztz99aDieselSoundProfile.LOOPS.length];
        private final List<EngineSound> shots = new ArrayList<>();
        private final float[] volumes = new float[Ztz99aDieselSoundProfile.LOOPS.length];
        private final float[] pitches = new float[Ztz99aDieselSoundProfile.LOOPS.length];
        private final Ztz99aDieselGain.State mixer = new Ztz99aDieselGain.State();
        /**
         * Refreshed from config at the start of every tick; the EngineSound constructor reads the
         * current value.
         */
        private Ztz99aDieselGain.Parameters parameters = Ztz99aDieselGain.DEFAULTS;
        private boolean initialized;
        private boolean running;
        private boolean starting;
        private boolean active = true;
        private float envelope;
        private float startElapsed;
        private float rpm;
        private float load;
        private float previousRpm;
        private float derivative;
        private float settledSeconds;
        private boolean hadMotion;
        private EngineSound startVoice;
        private float transitionCooldown;
        private float blipCooldown;
        private float guiGain;
        private float headroomGain = 1.0F;
        /**
         * Passed to select as the previous take; empty until a take has played.
         */
        private String lastSample = "";

        private void tick(final Ztz99aDieselEngineBlockEntity engine) {
            parameters = Ztz99aDieselSoundConfig.parameters();
            final SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            // Halt one-shots whose source has gone inactive, or that never
            // started within two seconds.
            for (final EngineSound shot : shots) {
                // Counts time since creation whether or not the source has started.
                shot.pendingSeconds += 0.05F;
                // A started shot older than 0.25 s that the manager no longer reports active is
                // halted, and so is one still unstarted after 2 s. The age condition gives a newly
                // started source a grace period before it is judged inactive.
                if (shot.sourceStarted && shot.age > 0.25F && !soundManager.isActive(shot.playbackInstance)
                    || !shot.sourceStarted && shot.pendingSeconds > 2.0F
                    && !soundManager.isActive(shot.playbackInstance)) {
                    shot.halt();
                }
            }
            // Drops both the shots halted above and those stopped by their own update.
            shots.removeIf(AbstractTickableSoundInstance::isStopped);
            final boolean enabled = engine.isEngineEnabled();
            // On the first tick the state is snapped rather than ramped, so an engine already
            // running when first seen gets full loops and no start sound.
            if (!initialized) {
                initialized = true;
                running = enabled;
                envelope = enabled ? 1.0F : 0.0F;
                rpm = Ztz99aDieselSoundProfile.normalizedRpm(
                    engine.getSoundRpmMagnitude(), engine.getSoundMaxRpm());
                previousRpm = rpm;
                guiGain = Ztz99aDieselSoundProfile.clamp(engine.getSoundVolume() / 100.0F, 0.0F, 3.0F);
                blipCooldown = Ztz99aDieselSoundConfig.blipCooldown();
            } else if (enabled != running) {
                running = enabled;
                // Halt any playing transients and start the start/stop one-shot.
                for (final EngineSound shot : shots) {
                    shot.halt();
                }
                shots.clear();
                // Only a start runs the startup envelope; a stop falls through to the linear
                // fade-down below.
                starting = enabled;
                startElapsed = 0.0F;
                if (enabled) {
                    envelope = 0.0F;
                }
                // Shots were just cleared, so this returns null only when maxShots is zero or
                // less; the starting branch then advances its own clock by 0.05 s.
                startVoice = oneShot(engine, enabled ? "engine_start" : "engine_stop", 1.0F, 0.0F);
                transitionCooldown = Ztz99aDieselSoundConfig.transientCooldown();
            }
            if (starting) {
                final float duration = Ztz99aAudioCalibration.duration("engine_start");
                // Follow the start voice's own clock when it exists.
                startElapsed = startVoice == null ? startElapsed + 0.05F
                    : startVoice.isStopped() ? duration : startVoice.age;
                envelope = Ztz99aDieselSoundProfile.startupEnvelope(startElapsed, duration);
                if (startElapsed >= duration) {
                    starting = false;
                }
            } else {
                // The envelope rises from 0 to 1 in 8 ticks (0.4 s) while running and falls in 10
                // ticks (0.5 s) after a stop.
                envelope = Ztz99aDieselSoundProfile.clamp(
                    envelope + (running ? 0.125F : -0.1F), 0.0F, 1.0F);
            }
            final float targetRpm = engine.getSoundRpmMagnitude();
            // Load is forced to zero while stopped, so the mixer settles toward unloaded gains
            // during the fade-out.
            mixer.tick(Ztz99aDieselSoundProfile.normalizedRpm(
                    targetRpm, engine.getSoundMaxRpm()),
                running ? engine.calculateEngineLoad() : 0.0F, 0.05F, parameters);
            rpm = mixer.rpm();
            load = mixer.load();
            guiGain = Ztz99aDieselGain.smooth(guiGain,
                Ztz99aDieselSoundProfile.clamp(engine.getSoundVolume() / 100.0F, 0.0F, 3.0F),
                0.05F, 0.15F);
            // RPM change per second on the 0–100 scale, smoothed. A rise of 0.5 in one tick gives
            // a raw value of 10.
            derivative = Ztz99aDieselGain.smooth(derivative, (rpm - previousRpm) / 0.05F, 0.05F, 0.18F);
            previousRpm = rpm;
            for (int i = 0; i < volumes.length; ++i) {
                volumes[i] = mixer.gain(i)
                    * Ztz99aDieselGain.amplitude(
                        Ztz99aDieselSpatialAudio.trimDb(Ztz99aDieselSoundProfile.LOOPS[i]))
                    * envelope;
                pitches[i] = mixer.pitch(i);
            }
            // A layer is recreated when missing, stopped, started but no longer active, or still
            // unstarted after 1 s. The old instance is halted first so a layer never plays twice.
            if (running) {
                for (int i = 0; i < loops.length; ++i) {
                    if (loops[i] != null) {
                        loops[i].pendingSeconds += 0.05F;
                    }
                    if (loops[i] == null || loops[i].isStopped()
                        || loops[i].sourceStarted && !soundManager.isActive(loops[i].playbackInstance)
                        || !loops[i].sourceStarted && loops[i].pendingSeconds > 1.0F
                        && !soundManager.isActive(loops[i].playbackInstance)) {
                        if (loops[i] != null) {
                            loops[i].halt();
                        }
                        loops[i] = new EngineSound(engine, this,
                            Ztz99aDieselSoundProfile.LOOPS[i], i);
                        soundManager.play(loops[i]);
                    }
                }
            }
            // Loops stop only once the fade-out reaches zero, so the stop ramp stays audible.
            if (!running && envelope == 0.0F) {
                stopLoops();
            }
            transitionCooldown = Math.max(0.0F, transitionCooldown - 0.05F);
            blipCooldown = Math.max(0.0F, blipCooldown - 0.05F);
            // Release dynamic takes that run against the current RPM motion,
            // drift too far off the engine's tone, or whose family is disabled.
            for (final EngineSound shot : shots) {
                if (shot.dynamic()) {
                    final String family = shot.sample.startsWith("engine_revv") ? "revv"
                        : shot.sample.startsWith("engine_release") ? "release" : "blips";
                    // A revv take is released once the derivative falls below 3, and a release
                    // take once it rises above −3; blips are never treated as reversed.
                    final boolean reversed = family.equals("revv") ? derivative < 3.0F
                        : family.equals("release") ? derivative > -3.0F : false;
                    // The take's tone at its current playback fraction, scaled by its pitch. After
                    // 0.35 s it counts as mismatched when it differs from the engine tone by more
                    // than e^0.32 ≈ 1.38 times in either direction.
                    final float cue = Ztz99aDieselTakes.cueAt(shot.sample,
                            shot.sourceElapsed / shot.duration) * shot.takePitch;
                    final boolean mismatched = shot.age > 0.35F
                        && Math.abs(Math.log(cue / Ztz99aDieselTakes.tone(rpm))) > 0.32;
                    if (reversed || mismatched || !Ztz99aDieselSoundConfig.takeEnabled(family)) {
                        // Starts the fade; update stops the shot once releaseAge reaches 0.45 s.
                        shot.release();
                    }
                }
            }
            // These two fields open the blip window: a blip may fire only after motion, once
            // 0.35–2 s have passed with the derivative at or below 1.5.
            if (Math.abs(derivative) > 1.5F) {
                hadMotion = true;
                settledSeconds = 0.0F;
            } else {
                settledSeconds += 0.05F;
            }
            // Takes only fire while no other shot plays, after startup, and once the transition
            // cooldown has expired.
            if (running && !starting && transitionCooldown == 0.0F
                && shots.isEmpty()
                && Math.abs(derivative) >= Ztz99aDieselSoundConfig.triggerSpeed()) {
                final String family = derivative > 0.0F ? "revv" : "release";
                if (Ztz99aDieselSoundConfig.takeEnabled(family)) {
                    final Ztz99aDieselTakes.Selection take =
                        Ztz99aDieselTakes.select(family, rpm, derivative, lastSample);
                    if (take != null) {
                        oneShot(engine, take.sample(), take.pitch(), take.trimDb());
                        lastSample = take.sample();
                        // The cooldown covers the take's playback at its pitch plus 0.5 s. For
                        // example, a 2 s take at pitch 1.25 gives 1.6 + 0.5 = 2.1 s, unless the
                        // configured cooldown is longer.
                        transitionCooldown = Math.max(Ztz99aDieselSoundConfig.transientCooldown(),
                            Ztz99aAudioCalibration.duration(lastSample) / take.pitch() + 0.5F);
                        blipCooldown = Ztz99aDieselSoundConfig.blipCooldown();
                    }
                }
            } else if (running && !starting && hadMotion
                && settledSeconds > 0.35F && settledSeconds < 2.0F
                && rpm > 1.0F && blipCooldown == 0.0F && shots.isEmpty()
                && Ztz99aDieselSoundConfig.takeEnabled("blips")) {
                // hadMotion is cleared even when no take is found, so each settling allows at most
                // one blip attempt.
                final Ztz99aDieselTakes.Selection take =
                    Ztz99aDieselTakes.select("blips", rpm, 0.0F, lastSample);
                if (take != null) {
                    oneShot(engine, take.sample(), take.pitch(), take.trimDb());
                    lastSample = take.sample();
                }
                hadMotion = false;
                blipCooldown = Ztz99aDieselSoundConfig.blipCooldown();
            }
            // Keep the combined estimated peak under the configured ceiling.
            float estimatedScaled = Ztz99aDieselGain.loopPeak(volumes);
            for (final EngineSound shot : shots) {
                shot.tickGain(parameters);
                // Each shot adds its linear gain times its calibrated sample peak to the loop
                // estimate.
                estimatedScaled += Ztz99aDieselGain.amplitude(shot.dbGain)
                    * Ztz99aAudioCalibration.peak(shot.sample);
            }
            final float safe = Ztz99aDieselGain.headroom(estimatedScaled * guiGain,
                Ztz99aDieselSoundConfig.peakCeiling());
            // Taking the minimum applies any reduction at once while letting recovery ramp
            // smoothly.
            headroomGain = Math.min(safe, Ztz99aDieselGain.smooth(headroomGain, safe, 0.05F, 0.3F));
        }

        /**
         * Returns null when the shot limit is reached, and callers must handle that. update(false)
         * sets the take's position, pitch and volume before play without advancing time.
         */
        private EngineSound oneShot(
            final Ztz99aDieselEngineBlockEntity engine, final String sample,
            final float takePitch, final float takeTrim) {
            // Bound the number of concurrent one-shots.
            if (shots.size() >= Ztz99aDieselSoundConfig.maxShots()) {
                return null;
            }
            final EngineSound sound = new EngineSound(engine, this, sample, -1);
            sound.takePitch = takePitch;
            sound.takeTrim = takeTrim;
            sound.dbGain += takeTrim;
            sound.update(false);
            shots.add(sound);
            Minecraft.getInstance().getSoundManager().play(sound);
            return sound;
        }

        private void stopLoops() {
            for (final EngineSound loop : loops) {
                if (loop != null) {
                    loop.halt();
                }
            }
            // Clearing the slots makes the next running tick create fresh loops.
            Arrays.fill(loops, null);
        }

        /**
         * Repeated calls do nothing. It is reached from EngineSound.update when the engine or
         * level is gone, and afterwards the static tick makes a new Controller.
         */
        private void invalidate() {
            if (!active) {
                return;
            }
            active = false;
            stopLoops();
            for (final EngineSound shot : shots) {
                shot.halt();
            }
            shots.clear();
        }
    }

    private static final class EngineSound extends AbstractTickableSoundInstance {
        /**
         * Weak references keep a playing sound from holding the engine or level in memory.
         */
        private final WeakReference<Ztz99aDieselEngineBlockEntity> engine;
        private final WeakReference<ClientLevel> rootLevel;
        private final Controller controller;
        /**
         * Layer −1 selects one-shot behaviour in update: take pitch, dB gain, release fade and no
         * looping.
         */
        private final int layer; // -1 for a one-shot.
        private final String sample;
        private final float duration;
        private float age;
        /**
         * Position within the sample in source seconds; it advances by pitch per real second.
         */
        private float sourceElapsed;
        private float dbGain;
        private float takePitch = 1.0F;
        private float takeTrim;
        /**
         * Negative means not releasing.
         */
        private float releaseAge = -1.0F;
        private float pendingSeconds;

        private volatile boolean sourceStarted;
        /**
         * Replaced by onSourceStarted with the possibly wrapped instance that actually plays.
         */
        private SoundInstance playbackInstance = this;

        EngineSound(final Ztz99aDieselEngineBlockEntity engine, final Controller controller,
                        final String sample, final int layer) {
            // Attenuation is NONE because update applies its own linear distance fade.
            super(ModSounds.ZTZ99A.get(sample).get(), SoundSource.BLOCKS, RandomSource.create());
            this.engine = new WeakReference<>(engine);
            rootLevel = new WeakReference<>(Minecraft.getInstance().level);
            this.controller = controller;
            this.layer = layer;
            this.sample = sample;
            dbGain = Ztz99aDieselGain.shotDb(sample,
                    Ztz99aDieselSoundConfig.categoryDb(sample), controller.parameters)
                + Ztz99aDieselSpatialAudio.trimDb(sample);
            duration = Ztz99aAudioCalibration.duration(sample);
            looping = layer >= 0;
            delay = 0;
            relative = false;
            attenuation = Attenuation.NONE;
            // Start with a tiny positive gain; update() sets the real volume.
            volume = 0.0001F;
            pitch = 1.0F;
            update(false);
        }

        @Override
        public void tick() {
            update(true);
        }

        private void update(final boolean advanceTime) {
            final Ztz99aDieselEngineBlockEntity source = engine.get();
            // Stops and invalidates the Controller when the engine is gone or removed, the level
            // was switched or unloaded, or the Controller was already invalidated.
            if (source == null || source.isRemoved() || source.getLevel() == null
                || rootLevel.get() == null || rootLevel.get() != Minecraft.getInstance().level
                || !controller.active) {
                stop();
                controller.invalidate();
                return;
            }
            // Converts the block centre out of its Sable sub-level, so the distance and the sound
            // position use world coordinates.
            final Vec3 projected = Sable.HELPER.projectOutOfSubLevel(source.getLevel(),
                Vec3.atCenterOf(source.getBlockPos()));
            x = projected.x;
            y = projected.y;
            z = projected.z;
            final float globalGain = controller.guiGain;
            // Loops fade out over 32 blocks and shots over 64, scaled by the GUI gain. The 4.001
            // floor keeps the divisor positive. With a gain of 1, a loop 16 blocks away gets (32 −
            // 16) / 28 ≈ 0.57; anything within 4 blocks clamps to 1.
            final float maxDistance = Math.max(4.001F, (layer >= 0 ? 32 : 64) * globalGain);
            final Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            final double actualDistance = listener.distanceTo(projected);
            final float attenuation = Ztz99aDieselSoundProfile.clamp(
                (float) ((maxDistance - actualDistance) / (maxDistance - 4.0F)), 0.0F, 1.0F);
            pitch = layer >= 0 ? controller.pitches[layer] : takePitch;
            volume = globalGain * attenuation * controller.headroomGain * (layer >= 0
                ? controller.volumes[layer]
                    * Ztz99aDieselGain.shotEnvelope(age, Float.POSITIVE_INFINITY)
                : Ztz99aDieselGain.amplitude(dbGain)
                    * Ztz99aDieselGain.shotEnvelope(age, remainingSeconds()) * releaseEnvelope());
            // Time advances only after the source has really started, so queued sounds do not run
            // ahead of their audio.
            if (advanceTime && sourceStarted) {
                age += 0.05F;
                if (layer < 0) {
                    // At pitch 1.2, sourceElapsed advances 0.06 s of sample per tick.
                    sourceElapsed += 0.05F * pitch;
                }
                if (releaseAge >= 0.0F) {
                    releaseAge += 0.05F;
                }
            }
            if (layer < 0 && releaseAge >= 0.45F) {
                stop();
            }
        }

        /** Remaining playback seconds at the current pitch. */
        float remainingSeconds() {
            // For example, with duration 3, elapsed 1.5 and pitch 1.5, this gives 1 s. The 0.1
            // floor prevents division by a zero pitch.
            return Math.max(0.0F,
                (duration - sourceElapsed) / Math.max(0.1F, pitch));
        }

        void tickGain(final Ztz99aDieselGain.Parameters p) {
            // The target is recomputed each tick from current config and includes takeTrim, so
            // gain changes ramp in instead of jumping.
            dbGain = Ztz99aDieselGain.smoothDb(dbGain,
                Ztz99aDieselGain.shotDb(sample,
                        Ztz99aDieselSoundConfig.categoryDb(sample), p)
                    + Ztz99aDieselSpatialAudio.trimDb(sample) + takeTrim,
                0.05F, p);
        }

        boolean dynamic() {
            return sample.startsWith("engine_revv") || sample.startsWith("engine_release")
                || sample.startsWith("engine_blips");
        }

        void release() {
            if (releaseAge < 0.0F) {
                releaseAge = 0.0F;
            }
        }

        float releaseEnvelope() {
            return Ztz99aDieselTakes.releaseEnvelope(releaseAge);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        void halt() {
            stop();
        }
    }

    private Ztz99aDieselSoundManager() {}
}
