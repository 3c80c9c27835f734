/*
 * Drives client-side engine audio for each engine block entity, keeping one Controller per engine
 * in a weak map that tick creates on demand and that remove, or a sound that finds its engine
 * gone, tears down. Each controller tick reads the sound config, feeds normalized rpm and load
 * into the gain mixer, fills shared per-layer volume and pitch arrays, keeps seven looping layers
 * alive and chooses one-shot takes (start, stop, revv, release, blips). EngineSound instances read
 * those arrays and the controller's gains in their own tick to set position, pitch and volume. The
 * source-start event hook marks when playback truly began and hands a high-frequency gain to the
 * channel's filter.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: the event hook and the per-engine controllers are reached through its static
 * methods.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class TigerISoundManager {

    /**
     * Unwraps moving-sound delegates to find an engine sound, records the instance actually being
     * played, and attaches the sound's high-frequency gain to the backend channel's filter.
     */
    @SubscribeEvent
    public static void onSourceStarted(PlaySoundSourceEvent event) {
        SoundInstance instance = event.getSound();
        // Delegates may wrap one another, so unwrapping repeats until a non-delegate instance
        // remains.
        while (instance instanceof MovingSoundInstanceDelegate delegate) {
            instance = delegate.instance;
        }
        if (!(instance instanceof EngineSound sound)) {
            return;
        }
        // Keeps the outer instance the sound manager actually plays, because the isActive checks
        // in Controller.tick must ask about that object and not the unwrapped one.
        sound.playbackInstance = event.getSound();
        // Until this flag is set, EngineSound does not advance age, and the controller times a
        // missing start with pendingSeconds instead.
        sound.sourceStarted = true;
        ((TigerISpatialAudio.FilterChannel) event.getChannel())
                .tigerI$highFrequency(() -> sound.highFrequencyGain);
    }

    /**
     * Weak keys let a controller go away with its block entity even if remove is never called.
     */
    private static final Map<TigerIEngineBlockEntity, Controller> CONTROLLERS = new WeakHashMap<>();

    public static void tick(TigerIEngineBlockEntity engine) {
        // A controller turns inactive when one of its sounds saw the engine removed or the level
        // change, so it is replaced with a fresh one that re-initializes on its first tick.
        Controller control = CONTROLLERS.get(engine);
        if (control == null || !control.active) {
            control = new Controller();
            CONTROLLERS.put(engine, control);
        }
        control.tick(engine);
    }

    public static void remove(TigerIEngineBlockEntity engine) {
        // Removing first and then invalidating means the controller's sounds stop and a later tick
        // for the same engine builds a new controller.
        Controller controller = CONTROLLERS.remove(engine);
        if (controller != null) {
            controller.invalidate();
        }
    }

    private static final class Controller {
        /**
         * Indexed like TigerISoundProfile.LOOPS and the mixer's gain, pitch and weight indices 0
         * to 6.
         */
        private final EngineSound[] loops = new EngineSound[7];
        private final List<EngineSound> shots = new ArrayList<>();
        /**
         * Written by tick and read by each looping EngineSound's update; one-shots ignore these
         * arrays.
         */
        private final float[] volumes = new float[7];
        private final float[] pitches = new float[7];
        private final TigerIGain.State mixer = new TigerIGain.State();
        private final TigerITakes.ReferenceGate referenceGate = new TigerITakes.ReferenceGate();
        private final Random referenceRandom = new Random();
        private TigerIGain.Parameters parameters = TigerIGain.DEFAULTS;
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
         * Name of the most recent take, passed to take selection and replaced only when a take is
         * chosen or played.
         */
        private String lastSample = "";
        private int debugTicks;
        private boolean reference;
        /**
         * True unless reference mode finds the listener too far away.
         */
        private boolean audible = true;

        /**
         * Runs once per client tick; every time step below assumes 20 ticks per second, so each
         * tick is 0.05 seconds.
         */
        private void tick(TigerIEngineBlockEntity engine) {
            parameters = TigerISoundConfig.parameters();
            reference = TigerISoundConfig.reference();
            Vec3 location = Sable.HELPER.projectOutOfSubLevel(engine.getLevel(),
                    Vec3.atCenterOf(engine.getBlockPos()));
            double listenerDistance = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                    .distanceTo(location);
            // Because && binds tighter than ||, outside reference mode the engine is always
            // audible; in reference mode it needs both distance under the cull distance and a
            // spatial gain above 0.0001.
            audible = !reference || listenerDistance < TigerISoundConfig.cullDistance()
                    && TigerISpatialAudio.gain((float) listenerDistance, TigerISoundConfig.distanceScale()) > 0.0001F;

            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            for (EngineSound shot : shots) {
                shot.pendingSeconds += 0.05F;
                // A shot is halted if it started, is older than 0.25 s and is no longer active, or
                // if it never started and 5 s have passed with it inactive.
                if (shot.sourceStarted && shot.age > 0.25F && !soundManager.isActive(shot.playbackInstance)
                        || !shot.sourceStarted && shot.pendingSeconds > 5.0F && !soundManager.isActive(shot.playbackInstance)) {
                    shot.halt();
                }
            }
            // Halted shots report isStopped, so this drops exactly the ones stopped above along
            // with any that finished on their own.
            shots.removeIf(AbstractTickableSoundInstance::isStopped);

            boolean enabled = engine.isEngineEnabled();
            // The first tick adopts the engine's current state without a start or stop sound, and
            // a running engine gets full envelope at once instead of fading in.
            if (!initialized) {
                initialized = true;
                running = enabled;
                envelope = enabled ? 1.0F : 0.0F;
                rpm = TigerISoundProfile.normalizedRpm(engine.getSoundRpmMagnitude(), engine.getSoundMaxRpm());
                previousRpm = rpm;
                guiGain = TigerISoundProfile.clamp(engine.getSoundVolume() / 100.0F, 0.0F, 3.0F);
                blipCooldown = TigerISoundConfig.blipCooldown();
                StabilizedTurret.LOGGER.info("Tiger I audio mode={} layers={} at {}", TigerISoundConfig.mode(),
                        TigerISoundConfig.layers(), engine.getBlockPos());
            } else if (enabled != running) {
                running = enabled;
                for (EngineSound sound : shots) {
                    sound.halt();
                }
                shots.clear();
                starting = enabled && (!reference || TigerISoundConfig.layers() == TigerISoundConfig.Layers.FULL);
                startElapsed = 0.0F;
                if (enabled) {
                    envelope = 0.0F;
                }
                // The start or stop take plays only if oneShot accepts it, so startVoice may still
                // be null when audio is culled or shots are full.
                startVoice = reference && TigerISoundConfig.layers() != TigerISoundConfig.Layers.FULL
                        ? null
                        : oneShot(engine, enabled ? "start" : "stop", 1.0F, 0.0F);
                transitionCooldown = TigerISoundConfig.transientCooldown();
            }

            // startElapsed follows the start voice's own age, jumps to the full length once that
            // voice stops, and without a voice counts up by 0.05 s per tick.
            if (starting) {
                float length = TigerIAudioCalibration.duration("start");
                startElapsed = startVoice == null ? startElapsed + 0.05F
                        : startVoice.isStopped() ? length : startVoice.age;
                envelope = TigerISoundProfile.startupEnvelope(startElapsed, length);
                if (startElapsed >= length) {
                    starting = false;
                }
            } else {
                // Envelope rises 0.125 per tick, reaching 1 after 8 ticks (0.4 s), and falls 1/7
                // per tick, reaching 0 after 7 ticks (0.35 s).
                envelope = TigerISoundProfile.clamp(envelope + (running ? 0.125F : -0.14285715F), 0.0F, 1.0F);
            }

            float magnitude = engine.getSoundRpmMagnitude();
            // Load is forced to zero while the engine is off, so the mixer settles toward idle
            // rather than following engine load.
            mixer.tick(TigerISoundProfile.normalizedRpm(magnitude, engine.getSoundMaxRpm()),
                    running ? engine.calculateEngineLoad() : 0.0F, 1.0F / 20.0F, parameters,
                    TigerISoundConfig.mode(), TigerISoundConfig.climbEnabled(),
                    TigerISoundConfig.climbFullAcceleration(), TigerISoundConfig.climbAttack(),
                    TigerISoundConfig.climbRelease());
            rpm = mixer.rpm();
            load = mixer.load();
            // The GUI volume is a percentage clamped to 0 to 3, so a setting of 150 smooths toward
            // 1.5.
            guiGain = TigerIGain.smooth(guiGain,
                    TigerISoundProfile.clamp(engine.getSoundVolume() / 100.0F, 0.0F, 3.0F), 1.0F / 20.0F, 0.15F);
            // Rate of normalized rpm per second before smoothing; a change of 0.1 in one tick
            // gives a raw value of 2.0.
            derivative = TigerIGain.smooth(derivative, (rpm - previousRpm) / (1.0F / 20.0F), 1.0F / 20.0F, 0.18F);
            previousRpm = rpm;

            for (int i = 0; i < 7; i++) {
                // Envelope scales every layer equally, so start ramps and shutdown fades act on
                // the whole loop mix.
                volumes[i] = mixer.gain(i) * envelope;
                pitches[i] = mixer.pitch(i);
            }

            if (running && audible) {
                for (int i = 0; i < 7; i++) {
                    if (loops[i] != null) {
                        loops[i].pendingSeconds += 0.05F;
                    }
                    // A layer is rebuilt if it is missing or stopped, if it started but is no
                    // longer active, or if it has waited more than 5 s without starting.
                    if (loops[i] == null || loops[i].isStopped()
                            || loops[i].sourceStarted && !soundManager.isActive(loops[i].playbackInstance)
                            || !loops[i].sourceStarted && loops[i].pendingSeconds > 5.0F
                            && !soundManager.isActive(loops[i].playbackInstance)) {
                        // Restart loops that never started or whose playback is no longer active.
                        if (loops[i] != null) {
                            loops[i].halt();
                        }
                        loops[i] = new EngineSound(engine, this, TigerISoundProfile.LOOPS[i], i);
                        soundManager.play(loops[i]);
                    }
                }
            }
            // When culled, loops stop outright while shots fade out through their release envelope
            // and stop 0.45 s later.
            if (!audible) {
                stopLoops();
                for (EngineSound shot : shots) {
                    shot.release();
                }
            }
            // After shutdown, loops are kept until the envelope reaches exactly zero so the fade
            // stays audible.
            if (!running && envelope == 0.0F) {
                stopLoops();
            }

            transitionCooldown = Math.max(0.0F, transitionCooldown - 1.0F / 20.0F);
            blipCooldown = Math.max(0.0F, blipCooldown - 1.0F / 20.0F);
            for (EngineSound shot : shots) {
                // Reference mode never releases takes here, and only revv, release and blips
                // samples are checked.
                if (reference || !shot.dynamic()) {
                    continue;
                }
                String family = shot.sample.startsWith("revv") ? "revv"
                        : shot.sample.startsWith("release") ? "release" : "blips";
                // A revv is released once the rpm rate drops below 3, a release once it rises
                // above -3; blips never count as reversed.
                boolean reversed = family.equals("revv") ? derivative < 3.0F
                        : family.equals("release") ? derivative > -3.0F : false;
                float cue = TigerITakes.cueAt(shot.sample, shot.sourceElapsed / shot.duration) * shot.takePitch;
                // After 0.35 s, a take whose cue tone differs from the current tone by more than a
                // log ratio of 0.32, about 1.38 times either way, is released.
                boolean mismatched = shot.age > 0.35F && Math.abs(Math.log(cue / TigerITakes.tone(rpm, load))) > 0.32;
                if (reversed || mismatched || !TigerISoundConfig.takeEnabled(family)) {
                    shot.release();
                }
            }

            // Strong motion resets the settle timer; the blip branch below fires only in the
            // window after motion stops.
            if (Math.abs(derivative) > 1.5F) {
                hadMotion = true;
                settledSeconds = 0.0F;
            } else {
                settledSeconds += 1.0F / 20.0F;
            }
            float revvTarget = engine.getControlSettings().soundRpmEnabled()
                    ? engine.getSoundRpmTarget() : engine.getTargetMagnitude();
            // Demand is the normalized rpm shortfall over the full-demand setting, clamped to 0 to
            // 1: target 0.8, actual 0.5, full demand 0.6 gives 0.5.
            float demand = running ? TigerISoundProfile.clamp(
                    (TigerISoundProfile.normalizedRpm(revvTarget, engine.getSoundMaxRpm())
                            - TigerISoundProfile.normalizedRpm(magnitude, engine.getSoundMaxRpm()))
                            / TigerISoundConfig.loadswitchFullDemand(), 0.0F, 1.0F) : 0.0F;
            // The gate is ticked in every mode so its state and the logged loadswitch value stay
            // current, but only reference mode acts on entry.
            boolean gateEntered = referenceGate.tick(demand, 1.0F / 20.0F);
            if (reference && gateEntered && running && !starting && audible
                    && TigerISoundConfig.revvEnabled()) {
                TigerITakes.Selection selected = TigerITakes.referenceRevv(referenceRandom, lastSample,
                        TigerISoundConfig.randomSemitones());
                // lastSample changes only when oneShot actually played the take.
                if (oneShot(engine, selected.sample(), selected.pitch(), 0.0F) != null) {
                    lastSample = selected.sample();
                }
            }
            // Outside reference mode a revv or release fires only with no take playing, the
            // cooldown at zero and the rpm rate at or above the trigger speed; its sign picks the
            // family.
            if (!reference && running && !starting && transitionCooldown == 0.0F && shots.isEmpty()
                    && Math.abs(derivative) >= TigerISoundConfig.triggerSpeed()) {
                String family = derivative > 0.0F ? "revv" : "release";
                if (TigerISoundConfig.takeEnabled(family)) {
                    TigerITakes.Selection selected = TigerITakes.select(family, rpm, load, derivative,
                            lastSample);
                    if (selected != null) {
                        oneShot(engine, selected.sample(), selected.pitch(), selected.trimDb());
                        lastSample = selected.sample();
                        // The cooldown covers at least the take's pitched playback plus 0.5 s:
                        // duration 2 s at pitch 0.8 gives 3.0 s.
                        transitionCooldown = Math.max(TigerISoundConfig.transientCooldown(),
                                TigerIAudioCalibration.duration(lastSample) / selected.pitch() + 0.5F);
                        blipCooldown = TigerISoundConfig.blipCooldown();
                    }
                }
            } else if (!reference && running && !starting && hadMotion && settledSeconds > 0.35F
                    && settledSeconds < 2.0F && rpm > 1.0F && blipCooldown == 0.0F
                    && shots.isEmpty() && TigerISoundConfig.takeEnabled("blips")) {
                // A blip is tried once per settle window, between 0.35 s and 2 s after motion
                // ended.
                TigerITakes.Selection selected = TigerITakes.select("blips", rpm, load, 0.0F, lastSample);
                if (selected != null) {
                    oneShot(engine, selected.sample(), selected.pitch(), selected.trimDb());
                    lastSample = selected.sample();
                }
                // Motion is cleared even when no blip was chosen, so each settle window gets a
                // single attempt.
                hadMotion = false;
                blipCooldown = TigerISoundConfig.blipCooldown();
            }

            // Estimated peak is the loop peak plus each shot's linear gain times its calibrated
            // sample peak.
            float peak = TigerIGain.loopPeak(volumes);
            for (EngineSound shot : shots) {
                shot.tickGain(parameters);
                peak += TigerIGain.amplitude(shot.dbGain) * TigerIAudioCalibration.peak(shot.sample);
            }
            float safe = TigerIGain.headroom(peak * guiGain, TigerISoundConfig.peakCeiling());
            // Taking the minimum lets the headroom gain drop to the safe value at once but recover
            // only through smoothing; reference mode always uses 1.
            headroomGain = reference ? 1.0F
                    : Math.min(safe, TigerIGain.smooth(headroomGain, safe, 1.0F / 20.0F, 0.3F));
            // Debug logging runs once every 20 ticks, one second.
            if (TigerISoundConfig.debug() && ++debugTicks >= 20) {
                debugTicks = 0;
                float[] weights = new float[7];
                float[] gainDb = new float[7];
                for (int i = 0; i < 7; i++) {
                    weights[i] = mixer.weight(i);
                    // A silent layer is logged as -100 dB instead of the log of zero.
                    gainDb[i] = volumes[i] > 0.0F ? 20.0F * (float) Math.log10(volumes[i]) : -100.0F;
                }
                long activeSources = Stream.concat(Arrays.stream(loops), shots.stream())
                        .filter(Objects::nonNull)
                        .filter(sound -> soundManager.isActive(sound.playbackInstance))
                        .count();
                LoggerFactory.getLogger("create_fire_control.tiger_i").info(
                        "Tiger I {} mode={} rpm={} SU={} climb={} loadswitch={} weights={} pitch={} gain={} gainDb={} shots={} instances={} activeSources={}",
                        engine.getBlockPos(), TigerISoundConfig.mode(), rpm, load, mixer.climb(), referenceGate.value(),
                        Arrays.toString(weights), Arrays.toString(pitches),
                        Arrays.toString(volumes), Arrays.toString(gainDb),
                        shots.stream().map(sound -> sound.sample).toList(),
                        (int) Arrays.stream(loops).filter(Objects::nonNull).count() + shots.size(),
                        activeSources);
            }
        }

        private EngineSound oneShot(TigerIEngineBlockEntity engine, String sample, float pitch, float trim) {
            // Returns null when culled or at the shot limit; callers must handle that.
            if (!audible || shots.size() >= TigerISoundConfig.maxShots()) {
                return null;
            }
            EngineSound sound = new EngineSound(engine, this, sample, -1);
            sound.takePitch = pitch;
            sound.takeTrim = trim;
            // The trim is added to the category gain now and re-added by tickGain every tick.
            sound.dbGain += trim;
            // Setting position and volume before play keeps the first frame from using the
            // constructor defaults.
            sound.update(false);
            shots.add(sound);
            Minecraft.getInstance().getSoundManager().play(sound);
            return sound;
        }

        private void stopLoops() {
            for (EngineSound sound : loops) {
                if (sound != null) {
                    sound.halt();
                }
            }
            Arrays.fill(loops, null);
        }

        private void invalidate() {
            // Sounds call this from update on every tick once their engine is gone, so repeat
            // calls must do nothing.
            if (!active) {
                return;
            }
            active = false;
            stopLoops();
            for (EngineSound sound : shots) {
                sound.halt();
            }
            shots.clear();
        }
    }

    /**
     * A layer index of 0 or more marks a looping layer; -1 marks a one-shot take.
     */
    private static final class EngineSound extends AbstractTickableSoundInstance {
        private final WeakReference<TigerIEngineBlockEntity> engine;
        private final WeakReference<ClientLevel> rootLevel;
        private final Controller controller;
        private final int layer;
        private final String sample;
        private final float duration;
        /**
         * Seconds of playback, counted only after the source has started.
         */
        private float age;
        /**
         * Position within the sample in seconds, scaled by pitch, used for cue lookup and
         * remaining time.
         */
        private float sourceElapsed;
        private float dbGain;
        private float takePitch = 1.0F;
        private float takeTrim;
        /**
         * Negative means not releasing; release sets it to zero and update counts it up.
         */
        private float releaseAge = -1.0F;
        /**
         * Advanced only by the controller, to time out sounds that never start.
         */
        private float pendingSeconds;
        /**
         * Written by the source-start handler and read by the controller's checks.
         */
        private volatile boolean sourceStarted;
        /**
         * Refers to itself until the start handler records the wrapper that is actually played.
         */
        private SoundInstance playbackInstance = this;
        /** High-frequency gain read by the backend channel's filter. */
        private volatile float highFrequencyGain = 1.0F;

        EngineSound(TigerIEngineBlockEntity source, Controller controller, String sample, int layer) {
            super(ModSounds.TIGER_I.get(sample).get(), SoundSource.BLOCKS, RandomSource.create());
            this.engine = new WeakReference<>(source);
            // The level at creation; if the client level changes, update stops the sound and
            // invalidates its controller.
            this.rootLevel = new WeakReference<>(Minecraft.getInstance().level);
            this.controller = controller;
            this.layer = layer;
            this.sample = sample;
            this.dbGain = controller.reference
                    ? TigerIGain.referenceShotDb(sample, TigerISoundConfig.categoryDb(sample), controller.parameters)
                    : TigerIGain.shotDb(sample, TigerISoundConfig.categoryDb(sample),
                            controller.parameters);
            duration = TigerIAudioCalibration.duration(sample);
            // Loops repeat; one-shots end when the sample does or when released.
            looping = layer >= 0;
            delay = 0;
            relative = false;
            // No built-in attenuation, because update computes distance gain itself.
            attenuation = SoundInstance.Attenuation.NONE;
            // Starts almost silent; canStartSilent lets the source begin so update can raise the
            // volume.
            volume = 0.0001F;
            pitch = 1.0F;
            update(false);
        }

        @Override
        public void tick() {
            update(true);
        }

        /**
         * advance is false for set-up calls, so time only moves on real sound ticks.
         */
        private void update(boolean advance) {
            TigerIEngineBlockEntity source = engine.get();
            // Any sign the engine or level is gone stops this sound and invalidates the whole
            // controller, making the next engine tick build a new one.
            if (source == null || source.isRemoved() || source.getLevel() == null
                    || rootLevel.get() == null || rootLevel.get() != Minecraft.getInstance().level
                    || !controller.active) {
                stop();
                controller.invalidate();
                return;
            }
            Vec3 location = Sable.HELPER.projectOutOfSubLevel(source.getLevel(),
                    Vec3.atCenterOf(source.getBlockPos()));
            x = location.x;
            y = location.y;
            z = location.z;

            float setting = controller.guiGain;
            double distance = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(location);
            // Loops fade over 32 blocks and shots over 64, scaled by the GUI gain with a floor of
            // 4.001 to keep the divisor positive; at setting 1, a loop 16 blocks away gets
            // (32-16)/28, about 0.571.
            float radius = Math.max(4.001F, (layer >= 0 ? 32 : 64) * setting);
            float attenuationGain = controller.reference
                    ? TigerISpatialAudio.gain((float) distance, TigerISoundConfig.distanceScale())
                    : TigerISoundProfile.clamp((float) ((radius - distance) / (radius - 4.0F)), 0.0F, 1.0F);
            if (controller.reference) {
                Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
                Vec3 delta = location.subtract(camera.getPosition());
                Vector3f look = camera.getLookVector();
                // Angle is measured on the horizontal plane only, between the look direction and
                // the direction to the engine.
                double horizontal = Math.hypot(delta.x, delta.z)
                        * Math.hypot(look.x(), look.z());
                // When either horizontal length is near zero, the angle is taken as 0 to avoid
                // dividing by zero.
                float angle = horizontal > 0.0001 ? (float) Math.toDegrees(Math.acos(Mth.clamp(
                        (delta.x * look.x() + delta.z * look.z()) / horizontal, -1.0, 1.0))) : 0.0F;
                attenuationGain *= TigerISpatialAudio.directionalGain(angle);
            }
            highFrequencyGain = controller.reference
                    ? TigerISpatialAudio.highFrequencyGain((float) distance,
                            TigerISoundConfig.distanceScale(), TigerISoundConfig.highFrequencyLoss())
                    : 1.0F;
            pitch = layer >= 0 ? controller.pitches[layer] : takePitch;
            // Loops use the controller's layer volume; shots use their dB gain with shot and
            // release envelopes, reference mode skipping the shot envelope.
            volume = setting * attenuationGain * controller.headroomGain * (layer >= 0
                    ? controller.volumes[layer] * TigerIGain.shotEnvelope(age, Float.POSITIVE_INFINITY)
                    : TigerIGain.amplitude(dbGain) * (controller.reference ? 1.0F
                            : TigerIGain.shotEnvelope(age, remainingSeconds())) * releaseEnvelope());

            if (advance && sourceStarted) {
                age += 1.0F / 20.0F;
                if (layer < 0) {
                    // Sample position advances by pitch, so at pitch 2 each tick moves 0.1 s into
                    // the sample.
                    sourceElapsed += (1.0F / 20.0F) * pitch;
                }
                if (releaseAge >= 0.0F) {
                    releaseAge += 1.0F / 20.0F;
                }
            }
            // Released one-shots stop 0.45 s after release begins.
            if (layer < 0 && releaseAge >= 0.45F) {
                stop();
            }
        }

        float remainingSeconds() {
            // Pitch is floored at 0.1: duration 3 s, elapsed 1 s and pitch 2 leave 1 s.
            return Math.max(0.0F, (duration - sourceElapsed) / Math.max(0.1F, pitch));
        }

        void tickGain(TigerIGain.Parameters parameters) {
            // Reference mode sets the gain directly each tick; otherwise it is smoothed toward the
            // target.
            if (controller.reference) {
                dbGain = TigerIGain.referenceShotDb(sample, TigerISoundConfig.categoryDb(sample), parameters)
                        + takeTrim;
                return;
            }
            dbGain = TigerIGain.smoothDb(dbGain, TigerIGain.shotDb(sample,
                    TigerISoundConfig.categoryDb(sample), parameters) + takeTrim,
                    1.0F / 20.0F, parameters);
        }

        boolean dynamic() {
            return sample.startsWith("revv") || sample.startsWith("release") || sample.startsWith("blips");
        }

        void release() {
            // Keeps the first release time, so repeated calls do not restart the fade.
            if (releaseAge < 0.0F) {
                releaseAge = 0.0F;
            }
        }

        float releaseEnvelope() {
            return TigerITakes.releaseEnvelope(releaseAge);
        }

        @Override
        public boolean canStartSilent() {
            // Allows the near-zero starting volume to play rather than be skipped.
            return true;
        }

        void halt() {
            stop();
        }
    }
    /**
     * Only static members are used, so no instance is made.
     */
    private TigerISoundManager() {
    }
}
