/*
 * Plays client-side engine audio for gas turbine block entities by driving eight looping layers,
 * four keyed to RPM and four to load, whose volume and pitch are recomputed on every tick.
 * tick(turbine) is the entry point: it finds or creates a per-turbine EngineSoundController in a
 * weak map, and that controller tracks on/off changes, a master envelope and smoothed load and
 * climb values, then writes shared volume and pitch arrays. Each TurbineLoopSound reads its own
 * slot from those arrays on its own tick and scales it by a distance falloff, while one-shot
 * sounds play the start and stop events. A system property chooses between a reference mix that
 * defers to AbramsFmodReference helpers and a legacy mix with crossfade compensation.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import dev.ryanhcode.sable.Sable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A static-only holder with a private constructor; all per-turbine state lives in
 * EngineSoundController instances kept in CONTROLLERS.
 */
@OnlyIn(Dist.CLIENT)
public final class GasTurbineSoundManager {

    /**
     * Read once when the class loads, so changing the property later has no effect until restart;
     * FMOD_REFERENCE selects the reference mix wherever it is tested below.
     */
    private static final String REQUESTED_MIX = System.getProperty(AbramsFmodReference.MODE_PROPERTY, AbramsFmodReference.DEFAULT_MIX);
    private static final boolean FMOD_REFERENCE = AbramsFmodReference.isReference(REQUESTED_MIX);
    /**
     * A negative value means no override: the mix code only replaces the real load or RPM when the
     * value is zero or above.
     */
    private static final float DEBUG_LOAD = AbramsFmodReference.debugLoad(
            System.getProperty(AbramsFmodReference.LOAD_PROPERTY));
    private static final float DEBUG_RPM = AbramsFmodReference.debugRpm(
            System.getProperty(AbramsFmodReference.RPM_PROPERTY));


    private static final float MASTER_ENGINE_VOLUME = 0.15f;
    private static final float LOOP_VOLUME_GAIN = 4.0f;
    private static final float START_EVENT_TRIM_DB = -3.0f;
    /**
     * 4 / 6 ≈ 0.667, so at the same distance gain and multiplier a one-shot is assigned one sixth
     * of a loop's gain.
     */
    private static final float ONE_SHOT_BALANCE_GAIN = LOOP_VOLUME_GAIN / 6.0f;

    /**
     * Every calibration value is 0 dB, which dbToLinear turns into a gain of exactly 1.0, so these
     * currently leave the per-layer mix and crossfade compensation unchanged.
     */
    private static final float RPM_00_CALIBRATION_DB = 0.0f;
    private static final float RPM_33_CALIBRATION_DB = 0.0f;
    private static final float RPM_66_CALIBRATION_DB = 0.0f;
    private static final float RPM_99_CALIBRATION_DB = 0.0f;

    private static final float LOAD_00_CALIBRATION_DB = 0.0f;
    private static final float LOAD_33_CALIBRATION_DB = 0.0f;
    private static final float LOAD_66_CALIBRATION_DB = 0.0f;
    private static final float LOAD_99_CALIBRATION_DB = 0.0f;

    private static final float RPM_MIN = 0.0F;
    private static final float RPM_MAX = 100.0F;
    /**
     * Seek speeds are per second and are multiplied by 0.05 per tick: load moves at most 0.02 per
     * tick, so 0 to 1 takes 50 ticks, and climb moves at most 0.0445 per tick.
     */
    private static final float LOAD_SEEK_SPEED = 0.4F;
    private static final float CLIMB_SEEK_SPEED = 0.89F;
    private static final float CLIMB_MAX_PITCH_ST = 3.0F;
    /**
     * With 0.05 Hz the load-layer pitch wobble has a 20 s period, and half of the 5-semitone total
     * depth gives a swing of ±2.5 semitones.
     */
    private static final float LOAD_LFO_RATE_HZ = 0.05F;
    private static final float LOAD_LFO_DEPTH_TOTAL_ST = 5.0F;
    /**
     * Envelope steps are 0.05 / seconds per tick: 0.125 on attack, so 8 ticks from silent to full,
     * and about 0.0232 on release, so about 43 ticks back down to zero.
     */
    private static final float MASTER_ATTACK_SECONDS = 0.4F;
    private static final float MASTER_RELEASE_SECONDS = 2.1538458F;
    /**
     * After a start event the loops stay silent, then fade in over the last 1.5 s before a point
     * 1.0 s before the start sound's length, that is from 14.32 s to 15.82 s.
     */
    private static final float START_SOUND_SECONDS = 16.820000f;
    private static final float START_LOOP_HANDOFF_SECONDS = 1.5F;
    private static final float START_LOOP_LEAD_SECONDS = 1.0F;
    /**
     * Loops reach full volume within 3 blocks and fall silent at 32 blocks times the volume
     * multiplier; one-shots use 4 and 64 instead.
     */
    private static final float LOOP_FULL_VOLUME_DISTANCE = 3.0F;
    private static final float LOOP_MAX_SILENT_DISTANCE = 32.0F;
    private static final float FULL_VOLUME_DISTANCE = 4.0F;
    private static final float SILENT_DISTANCE = 64.0F;

    /**
     * Computed once at class load: about 0.5, 0.629 and 0.398 linear, and a compensation cap of
     * about 1.413.
     */
    private static final float NORMAL_BUS_GAIN = dbToLinear(-6.02f);
    private static final float LOAD_BUS_GAIN = dbToLinear(-4.02f);
    private static final float MASTER_GAIN = dbToLinear(-8.00f);
    private static final float MAX_CROSSFADE_COMPENSATION = dbToLinear(3.0f);

    private static final float[] RPM_CENTERS = {0.0F, 33.0F, 66.0F, 100.0F};

    /**
     * Loop slots 0 to 3 hold the RPM layers and slots 4 to 7 hold the matching load layers, a
     * layout that volumes, pitches and loops all share.
     */
    private static final int LAYER_COUNT = 4;
    private static final int LOOP_COUNT = LAYER_COUNT * 2;
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
     */
    private static final boolean DEBUG_RPM_WEIGHTS =
            Boolean.getBoolean("create_fire_control.debug_engine_sound");
    /**
     * The logging interval defaults to 20 ticks and is never allowed below 10.
     */
    private static final int DEBUG_INTERVAL_TICKS = Math.max(10,
            Integer.getInteger("create_fire_control.abrams.debug_interval_ticks", 20));
    /**
     * Makes sure the one-line configuration summary in tick is logged only once per class load,
     * not once per turbine.
     */
    private static boolean debugIdentityLogged;

    /**
     * Weak keys mean a controller is dropped once nothing else holds its block entity, so the map
     * never keeps a removed turbine alive.
     */
    private static final Map<GasTurbineBlockEntity, EngineSoundController> CONTROLLERS = new WeakHashMap<>();

    private GasTurbineSoundManager() {}

    /**
     * Callers are expected to call this once per client tick for each turbine; all timing in the
     * controller assumes 0.05 s between calls.
     */
    public static void tick(GasTurbineBlockEntity turbine) {
        if (DEBUG_RPM_WEIGHTS && !debugIdentityLogged) {
            debugIdentityLogged = true;
            StabilizedTurret.LOGGER.info(
                    "Abrams diagnostics=reference-audit-v2 mode={} requested={} override={} classSource={} debugRpmPct={} debugLoad={} intervalTicks={} order=[rpm00,rpm33,rpm66,rpm99,load00,load33,load66,load99]",
                    FMOD_REFERENCE ? "fmod_reference" : "legacy",
                    REQUESTED_MIX,
                    System.getProperty(AbramsFmodReference.MODE_PROPERTY) != null,
                    GasTurbineSoundManager.class.getResource("GasTurbineSoundManager.class"),
                    DEBUG_RPM,
                    DEBUG_LOAD,
                    DEBUG_INTERVAL_TICKS);
        }
        // An invalidated controller is replaced rather than revived, so a turbine that becomes
        // valid again starts over from the first-tick initialisation with new loop instances.
        EngineSoundController controller = CONTROLLERS.get(turbine);
        if (controller == null || !controller.active) {
            controller = new EngineSoundController();
            CONTROLLERS.put(turbine, controller);
        }

        controller.tick(turbine);
    }

    /**
     * Per-turbine mixer state: it owns the eight loop instances and the volume and pitch arrays
     * they read, plus the envelope, smoothing and transition sounds.
     */
    private static final class EngineSoundController {
        private final TurbineLoopSound[] loops = new TurbineLoopSound[LOOP_COUNT];
        private final float[] volumes = new float[LOOP_COUNT];
        private final float[] pitches = new float[LOOP_COUNT];
        private final float[] rpmWeights = new float[LAYER_COUNT];
        private final float[] loadWeights = new float[LAYER_COUNT];
        /**
         * The raw weight arrays keep the fill results for compensation and logging; rpmWeights and
         * loadWeights are copies of them made on each update.
         */
        private final float[] rpmRawWeights = new float[LAYER_COUNT];
        private final float[] loadRawWeights = new float[LAYER_COUNT];
        /**
         * Cleared only by invalidate; each loop sound checks it on its own tick and stops itself
         * once it is false.
         */
        private boolean active = true;
        private boolean initialized;
        private boolean engineRunning;
        private boolean startupHandoff;
        private float startupElapsedSeconds;
        private float masterEnvelope;
        private float smoothedLoad;
        private float smoothedClimb;
        private float targetClimb;
        private float previousRpm;
        private boolean hasPreviousRpm;
        private float lfoTimeSeconds;
        private int debugTicks;
        private float rpmCompensation;
        private float loadCompensation;
        private float loadBusGain;
        private float climbGain = 1.0f;
        private float networkLoad;
        private float targetSoundLoad;
        private TurbineOneShotSound transitionSound;
        private TurbineOneShotSound fadingTransitionSound;

        /**
         * On the first valid tick it snaps to the current state with no transition sound; later a
         * change of running state triggers a start or stop one-shot. The order matters: the
         * envelope is updated before the mix, and loops are only stopped once release has fully
         * finished.
         */
        private void tick(GasTurbineBlockEntity turbine) {
            if (!sourceIsValid(turbine)) {
                invalidate();
                return;
            }

            boolean running = turbine.isEngineEnabled();
            // Starting the envelope at 1 for an engine already running and seeding previousRpm and
            // smoothedLoad avoids a fake fade-in, a climb spike, and a load slide from zero on the
            // first tick.
            if (!initialized) {
                initialized = true;
                engineRunning = running;
                masterEnvelope = running ? 1.0f : 0.0f;
                previousRpm = turbine.getSoundRpmMagnitude();
                hasPreviousRpm = true;
                smoothedLoad = soundLoad(turbine);
                // In legacy mode the loops start even for an idle engine, just silent through the
                // envelope; in reference mode they are created only once the engine runs.
                if (!FMOD_REFERENCE || running) {
                    ensureLoops(turbine);
                }
            } else if (running != engineRunning) {
                engineRunning = running;
                if (running) {
                    // The handoff sets the envelope to 0 so the loops stay quiet while the start
                    // event plays, then fades them in near its end.
                    beginStartupHandoff();
                    playTransition(turbine, ModSounds.ABRAMS_ENGINE_START.get(), START_EVENT_TRIM_DB);
                } else {
                    // Clearing the handoff lets the normal release path lower the envelope from
                    // wherever the startup ramp left it.
                    startupHandoff = false;
                    playTransition(turbine, ModSounds.ABRAMS_ENGINE_STOP.get(), 0.0f);
                }
            }

            updateMasterEnvelope(running);
            // Calling this every running tick recreates loops that stopLoops cleared, for example
            // after a full release or a muted sound category.
            if (running) {
                ensureLoops(turbine);
            }
            updateMix(turbine, running);
            debugMix(turbine);

            // Loops are kept through the release tail and halted only when the envelope has
            // reached zero with the engine off.
            if (!running && masterEnvelope <= 0.0f) {
                stopLoops();
            }
        }

        /**
         * In legacy mode each transition is an independent one-shot that nothing tracks. In
         * reference mode at most two are alive: the newest one, plus the previous one fading out;
         * any older fading sound is halted at once.
         */
        private void playTransition(GasTurbineBlockEntity turbine, SoundEvent event, float trimDb) {
            if (!FMOD_REFERENCE) {
                playOneShot(turbine, event, trimDb);
                return;
            }
            if (fadingTransitionSound != null) {
                fadingTransitionSound.halt();
            }
            // fadeOut makes the old sound drop by 0.5 per tick, so it stops on its second tick
            // after the handoff.
            fadingTransitionSound = transitionSound;
            if (fadingTransitionSound != null) {
                fadingTransitionSound.fadeOut();
            }
            transitionSound = new TurbineOneShotSound(turbine, event, dbToLinear(trimDb));
            Minecraft.getInstance().getSoundManager().play(transitionSound);
            transitionSound.debugOneShot(trimDb);
        }

        private void beginStartupHandoff() {
            startupHandoff = true;
            startupElapsedSeconds = 0.0f;
            masterEnvelope = 0.0f;
        }

        /**
         * During startup the envelope follows elapsed time rather than stepping; at 15.07 s it is
         * (15.07 − 14.32) / 1.5 = 0.5.
         */
        private void updateMasterEnvelope(boolean running) {
            if (running && startupHandoff) {
                startupElapsedSeconds += 0.05f;
                float handoffEnd = Math.max(0.0f, START_SOUND_SECONDS - START_LOOP_LEAD_SECONDS);
                float handoffStart = Math.max(0.0f,
                        handoffEnd - START_LOOP_HANDOFF_SECONDS);
                masterEnvelope = Mth.clamp(
                        (startupElapsedSeconds - handoffStart) / START_LOOP_HANDOFF_SECONDS,
                        0.0f,
                        1.0f);
                // Once 15.82 s is reached the handoff ends at full level, and later ticks take the
                // ordinary attack path, which holds at 1.
                if (startupElapsedSeconds >= handoffEnd) {
                    startupHandoff = false;
                    masterEnvelope = 1.0f;
                }
                return;
            }
            // Outside the handoff the envelope moves linearly toward 1 or 0 by the attack or
            // release step and is clamped to that range.
            float envelopeStep = 0.05f / (running ? MASTER_ATTACK_SECONDS : MASTER_RELEASE_SECONDS);
            masterEnvelope = Mth.clamp(
                    masterEnvelope + (running ? envelopeStep : -envelopeStep),
                    0.0f,
                    1.0f);
        }

        private void updateMix(GasTurbineBlockEntity turbine, boolean running) {
            // networkLoad is stored even when a debug load overrides it, so the log can show both
            // values.
            networkLoad = turbine.calculateEngineLoad();
            float load = DEBUG_LOAD >= 0.0f ? DEBUG_LOAD : networkLoad;
            if (FMOD_REFERENCE) load = AbramsFmodReference.unit(load);
            // The 1e-4 floors keep the RPM ratio and climb divisions finite when the maximum RPM
            // or the configured acceleration is zero; an engine that is off targets zero load, so
            // the load layers glide back to idle.
            updateMixParameters(turbine.getSoundRpmMagnitude(),
                    Math.max(1.0e-4F, turbine.getSoundMaxRpm()),
                    running ? load : 0.0f,
                    Math.max(1.0e-4F, turbine.getSoundRpmAcceleration()),
                    running,
                    turbine.getControlSettings().soundRpmEnabled());
        }

        private void updateMixParameters(float currentRpm,
                                         float maxRpm,
                                         float targetLoad,
                                         float configuredRisePerSecond,
                                         boolean running,
                                         boolean independentRpm) {
            // With the turbine's independent sound-RPM setting on, climb is reset at once and a
            // requested climb of 0 is passed on; otherwise −1 asks for climb to be derived from
            // the RPM rise.
            if (independentRpm) smoothedClimb = 0.0f;
            updateMixParameters(currentRpm, maxRpm, targetLoad, configuredRisePerSecond, running,
                    independentRpm ? 0.0f : -1.0f);
        }

        private void updateMixParameters(float currentRpm,
                                         float maxRpm,
                                         float targetLoad,
                                         float configuredRisePerSecond,
                                         boolean running) {
            // Passes −1, so climb is always derived from the RPM change between ticks.
            updateMixParameters(currentRpm, maxRpm, targetLoad, configuredRisePerSecond, running, -1.0f);
        }

        /**
         * Turns RPM, load and climb into weights, gains and pitches, then fills volumes and
         * pitches through calculateLayerMix.
         */
        private void updateMixParameters(float currentRpm,
                                         float maxRpm,
                                         float targetLoad,
                                         float configuredRisePerSecond,
                                         boolean running,
                                         float requestedClimb) {
            // In reference mode, replacing non-finite inputs keeps NaN out of the ratio and
            // therefore out of the layer weights.
            if (FMOD_REFERENCE) {
                if (!Float.isFinite(currentRpm)) currentRpm = 0.0f;
                if (!Float.isFinite(maxRpm)) maxRpm = 1.0e-4F;
            }
            // The ratio maps RPM onto a 0 to 100 scale; 1500 of 3000 gives 50, which falls in the
            // 45 to 65 band where only layer 2 sounds.
            float rpmRatio = Mth.clamp(currentRpm / maxRpm, 0.0f, 1.0f);
            if (DEBUG_RPM >= 0.0f) {
                rpmRatio = DEBUG_RPM / 100.0f;
            }
            float rpm = rpmRatio * 100.0f;
            fillRpmWeights(rpm, rpmRawWeights);
            System.arraycopy(rpmRawWeights, 0, rpmWeights, 0, LAYER_COUNT);

            targetSoundLoad = targetLoad;
            // Load is rate-limited toward its target, so a jump from 0.2 to 0.8 takes 30 ticks to
            // arrive.
            smoothedLoad = approach(smoothedLoad, targetLoad, LOAD_SEEK_SPEED * 0.05f);
            fillLoadWeights(smoothedLoad, loadRawWeights);
            System.arraycopy(loadRawWeights, 0, loadWeights, 0, LAYER_COUNT);

            targetClimb = 0.0f;
            // A requested climb of zero or more wins; otherwise climb is the positive RPM rise per
            // second over the configured rise, so 10 RPM in a tick is 200 per second and gives 0.5
            // against a rise of 400. A debug RPM override forces climb to 0.
            if (running && DEBUG_RPM < 0.0f && requestedClimb >= 0.0f) {
                targetClimb = Mth.clamp(requestedClimb, 0.0f, 1.0f);
            } else if (hasPreviousRpm && running && DEBUG_RPM < 0.0f) {
                float risePerSecond = Math.max(0.0f, (currentRpm - previousRpm) / 0.05f);
                targetClimb = Mth.clamp(
                        risePerSecond / configuredRisePerSecond, 0.0f, 1.0f);
                if (FMOD_REFERENCE) targetClimb = AbramsFmodReference.unit(targetClimb);
            }
            smoothedClimb = approach(smoothedClimb, targetClimb, CLIMB_SEEK_SPEED * 0.05f);
            // previousRpm holds the raw RPM, not the ratio, so the rise is in the same units as
            // configuredRisePerSecond.
            previousRpm = currentRpm;
            hasPreviousRpm = true;

            lfoTimeSeconds += 0.05f;
            // Full climb raises pitch by 3 semitones, a factor of about 1.189; the load wobble
            // ranges over about 0.866 to 1.155.
            float climbPitch = semitoneRatio(smoothedClimb * CLIMB_MAX_PITCH_ST);
            float lfoPitch = semitoneRatio(
                    (float) Math.sin(lfoTimeSeconds * Math.PI * 2.0 * LOAD_LFO_RATE_HZ)
                            * LOAD_LFO_DEPTH_TOTAL_ST * 0.5f);
            // Only the legacy mix boosts crossfades; the reference mix uses unity compensation and
            // instead takes its load-bus and climb gains from AbramsFmodReference.
            rpmCompensation = FMOD_REFERENCE ? 1.0f
                    : crossfadeCompensation(rpm, rpmRawWeights, true);
            loadCompensation = FMOD_REFERENCE ? 1.0f
                    : crossfadeCompensation(smoothedLoad, loadRawWeights, false);
            loadBusGain = FMOD_REFERENCE ? AbramsFmodReference.loadBusGain(smoothedLoad) : LOAD_BUS_GAIN;
            climbGain = FMOD_REFERENCE ? AbramsFmodReference.climbGain(smoothedClimb) : 1.0f;
            calculateLayerMix(rpm,
                    smoothedLoad,
                    masterEnvelope,
                    climbPitch,
                    lfoPitch,
                    rpmCompensation,
                    loadCompensation,
                    loadBusGain,
                    climbGain,
                    rpmWeights,
                    loadWeights,
                    volumes,
                    pitches);
        }

        /**
         * Every DEBUG_INTERVAL_TICKS ticks it logs three lines: the submitted and estimated gains
         * of each loop, the asset each event resolved to, and the full parameter and weight
         * breakdown. The arrays are allocated only on logging ticks.
         */
        private void debugMix(GasTurbineBlockEntity turbine) {
            // Short-circuit evaluation means the counter only advances while debugging is on.
            if (!DEBUG_RPM_WEIGHTS || ++debugTicks < DEBUG_INTERVAL_TICKS) return;
            debugTicks = 0;
            float maxRpm = Math.max(1.0e-4F, turbine.getSoundMaxRpm());
            float currentRpm = turbine.getSoundRpmMagnitude();
            float ratio = Mth.clamp(currentRpm / maxRpm, 0.0f, 1.0f);
            float[] audibleGains = new float[LOOP_COUNT];
            float[] backendPitches = new float[LOOP_COUNT];
            float[] gainDb = new float[LOOP_COUNT];
            float[] assignedVolumes = new float[LOOP_COUNT];
            float[] submittedVolumes = new float[LOOP_COUNT];
            String[] events = new String[LOOP_COUNT];
            String[] resources = new String[LOOP_COUNT];
            for (int index = 0; index < LOOP_COUNT; index++) {
                TurbineLoopSound sound = loops[index];
                audibleGains[index] = sound == null ? 0.0f : sound.debugAudibleGain(turbine);
                // backendPitch is only a logged estimate, with each pitch clamped to 0.5 to 2.0;
                // the loops themselves receive the unclamped array value.
                backendPitches[index] = Mth.clamp(pitches[index], 0.5f, 2.0f);
                // A layer at zero is logged as negative infinity instead of linearToDb's −120 dB
                // floor.
                gainDb[index] = volumes[index] > 0.0f
                        ? linearToDb(volumes[index])
                        : Float.NEGATIVE_INFINITY;
                assignedVolumes[index] = sound == null ? 0.0f : sound.assignedVolume();
                submittedVolumes[index] = sound == null ? 0.0f : sound.lastSubmittedVolume;
                events[index] = sound == null ? "absent" : sound.getLocation().toString();
                resources[index] = sound == null ? "absent" : sound.debugResource();
            }
            StabilizedTurret.LOGGER.info(
                    "Abrams mix={} pos={} network={} networkLoadPct={} soundTargetLoad={} smoothedLoad={} mixRpmPct={} loadEffectDb={} loadBusDb={} climbGainDb={} layerGainDb={} assignedVolume={} submittedVolume={} audibleGainEstimate={} rmsEstimateDbfs={} backendPitch={} loopInstances={} loopsPlaying={}",
                    FMOD_REFERENCE ? "fmod_reference" : "legacy",
                    turbine.getBlockPos(),
                    turbine.network,
                    fmt(networkLoad * 100.0f),
                    fmt(targetSoundLoad),
                    fmt(smoothedLoad),
                    fmt(DEBUG_RPM >= 0.0f ? DEBUG_RPM : ratio * 100.0f),
                    fmt(FMOD_REFERENCE ? AbramsFmodReference.loadEffectDb(smoothedLoad) : 2.0f),
                    fmt(linearToDb(loadBusGain)),
                    fmt(linearToDb(climbGain)),
                    Arrays.toString(gainDb),
                    Arrays.toString(assignedVolumes),
                    Arrays.toString(submittedVolumes),
                    Arrays.toString(audibleGains),
                    fmt(AbramsFmodReference.rmsEstimateDbfs(audibleGains)),
                    Arrays.toString(backendPitches),
                    Arrays.stream(loops).filter(sound -> sound != null).count(),
                    Arrays.stream(loops).filter(sound -> sound != null
                            && Minecraft.getInstance().getSoundManager().isActive(sound)).count());
            StabilizedTurret.LOGGER.info(
                    "Abrams resources pos={} events={} assets={}",
                    turbine.getBlockPos(),
                    Arrays.toString(events),
                    Arrays.toString(resources));
            StabilizedTurret.LOGGER.info(
                    "Abrams sound rpm={} max={} rpmRatio={} rpmResult={} targetLoad={} smoothedLoad={} "
                            + "targetClimb={} smoothedClimb={} rpmOverlap={} loadOverlap={} "
                            + "rpmRaw=[{},{},{},{}] loadRaw=[{},{},{},{}] "
                            + "rpmVol=[{},{},{},{}] loadVol=[{},{},{},{}] rpmCompDb={} loadCompDb={} "
                            + "calibrationDb=[0,0,0,0|0,0,0,0] "
                            + "rpmPitch=[{},{},{},{}] loadPitch=[{},{},{},{}] envelope={}",
                    fmt(currentRpm), fmt(maxRpm), fmt(ratio), fmt(ratio * 100.0f),
                    fmt(targetSoundLoad), fmt(smoothedLoad), fmt(targetClimb), fmt(smoothedClimb),
                    overlapName(ratio * 100.0f, true), overlapName(smoothedLoad, false),
                    fmt(rpmRawWeights[0]), fmt(rpmRawWeights[1]), fmt(rpmRawWeights[2]), fmt(rpmRawWeights[3]),
                    fmt(loadRawWeights[0]), fmt(loadRawWeights[1]), fmt(loadRawWeights[2]), fmt(loadRawWeights[3]),
                    fmt(volumes[0]), fmt(volumes[1]), fmt(volumes[2]), fmt(volumes[3]),
                    fmt(volumes[4]), fmt(volumes[5]), fmt(volumes[6]), fmt(volumes[7]),
                    fmt(linearToDb(rpmCompensation)), fmt(linearToDb(loadCompensation)),
                    fmt(pitches[0]), fmt(pitches[1]), fmt(pitches[2]), fmt(pitches[3]),
                    fmt(pitches[4]), fmt(pitches[5]), fmt(pitches[6]), fmt(pitches[7]),
                    fmt(masterEnvelope));
        }

        /**
         * loops[0] stands for the whole set, since all eight are created together and stopLoops
         * clears all of them. In reference mode a muted master or blocks category stops the loops,
         * and a later running tick recreates them once both volumes are above zero.
         */
        private void ensureLoops(GasTurbineBlockEntity turbine) {
            if (FMOD_REFERENCE) {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F
                        || minecraft.options.getSoundSourceVolume(SoundSource.BLOCKS) <= 0.0F) {
                    stopLoops();
                    return;
                }
            }
            if (loops[0] != null) return;
            for (int layer = 0; layer < LAYER_COUNT; layer++) {
                // Each loop is handed its slot index so that on its own tick it reads volumes and
                // pitches for that slot.
                loops[layer] = playLoop(turbine, rpmEvent(layer), this, layer);
                loops[LAYER_COUNT + layer] = playLoop(turbine,
                        loadEvent(layer), this, LAYER_COUNT + layer);
            }
        }

        private boolean hasLoops() {
            return loops[0] != null;
        }

        /**
         * Volumes are zeroed as well, so volumeFor reports silence for any instance that still
         * ticks before its stop takes effect.
         */
        private void stopLoops() {
            for (int index = 0; index < LOOP_COUNT; index++) {
                if (loops[index] != null) {
                    loops[index].halt();
                }
                loops[index] = null;
                volumes[index] = 0.0f;
            }
        }

        /**
         * Safe to call repeatedly because only the first call does any work. Legacy one-shots are
         * not tracked here and end through their own source check or when their sound finishes.
         */
        private void invalidate() {
            if (!active) {
                return;
            }
            active = false;
            stopLoops();
            if (FMOD_REFERENCE) {
                if (transitionSound != null) transitionSound.halt();
                if (fadingTransitionSound != null) fadingTransitionSound.halt();
            }
        }

        /**
         * After invalidation these give silence and unity pitch, whatever is left in the arrays.
         */
        private float volumeFor(int loopIndex) {
            return active ? volumes[loopIndex] : 0.0f;
        }

        private float pitchFor(int loopIndex) {
            return active ? pitches[loopIndex] : 1.0f;
        }
    }

    /**
     * Base for every turbine sound: it holds the turbine and the level present at construction
     * only weakly, and source() stops the sound once either is gone, the player's level has
     * changed, or the turbine is no longer valid. Distance falloff is computed by hand, so
     * attenuation starts as NONE.
     */
    private abstract static class TrackedTurbineSound extends AbstractTickableSoundInstance {
        private final WeakReference<GasTurbineBlockEntity> turbineReference;
        private final WeakReference<ClientLevel> levelReference;
        /**
         * NaN means the sound engine has not read a volume from this instance since debugging was
         * turned on.
         */
        protected float lastSubmittedVolume = Float.NaN;

        /**
         * Captures the value the sound engine actually requests, for comparison with the assigned
         * volume in the logs.
         */
        @Override public float getVolume() {
            float result = super.getVolume();
            if (DEBUG_RPM_WEIGHTS) lastSubmittedVolume = result;
            return result;
        }

        /**
         * The resolved sound is null until the sound manager resolves this instance; otherwise its
         * path is looked up to report which resource pack supplied the asset.
         */
        protected String debugResource() {
            if (sound == null) return "unresolved";
            String pack = Minecraft.getInstance().getResourceManager()
                    .getResource(sound.getPath())
                    .map(Resource::sourcePackId)
                    .orElse("missing");
            return sound.getLocation() + "@pack=" + pack;
        }

        protected float assignedVolume() { return volume; }

        protected TrackedTurbineSound(GasTurbineBlockEntity turbine, SoundEvent event) {
            super(event, SoundSource.BLOCKS, RandomSource.create());
            this.turbineReference = new WeakReference<>(turbine);
            this.levelReference = new WeakReference<>(Minecraft.getInstance().level);
            this.attenuation = Attenuation.NONE;
            updateLocation(turbine);
        }

        /**
         * Refreshing the position on every successful lookup keeps the sound on the turbine if the
         * coordinates returned by the projection move.
         */
        protected GasTurbineBlockEntity source() {
            GasTurbineBlockEntity turbine = turbineReference.get();
            ClientLevel level = levelReference.get();
            if (turbine == null || level == null
                    || Minecraft.getInstance().level != level
                    || !sourceIsValid(turbine)) {
                stop();
                return null;
            }
            updateLocation(turbine);
            return turbine;
        }

        /**
         * The block centre goes through Sable.HELPER.projectOutOfSubLevel, so the sound uses the
         * coordinates that helper returns rather than the raw block position.
         */
        private void updateLocation(GasTurbineBlockEntity turbine) {
            if (turbine.getLevel() == null) {
                return;
            }

            Vec3 position = Sable.HELPER.projectOutOfSubLevel(
                    turbine.getLevel(),
                    Vec3.atCenterOf(turbine.getBlockPos()));
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }

        /**
         * Linear falloff between the full and silent distances: with a multiplier of 1, silence at
         * 64, and a listener at 34 blocks, the gain is (64 − 34) / 60 = 0.5, and the volume is
         * 0.15 × 0.5 × 0.667 ≈ 0.05.
         */
        protected float effectiveVolume(GasTurbineBlockEntity turbine) {
            float volumeMultiplier = configuredVolumeMultiplier(turbine);
            if (volumeMultiplier <= 0.0f) return 0.0f;
            // The floor keeps the silent distance above the full distance for tiny multipliers;
            // 0.05 × 64 = 3.2 becomes 4.001, so the divisor stays positive.
            float silentDistance = Math.max(FULL_VOLUME_DISTANCE + 0.001f,
                    SILENT_DISTANCE * volumeMultiplier);

            Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double distance = listener.distanceTo(new Vec3(this.x, this.y, this.z));
            float distanceGain = Mth.clamp(
                    (float) ((silentDistance - distance)
                            / (silentDistance - FULL_VOLUME_DISTANCE)),
                    0.0f, 1.0f);
            if (distance <= FULL_VOLUME_DISTANCE) distanceGain = 1.0f;
            return MASTER_ENGINE_VOLUME * volumeMultiplier
                    * distanceGain * ONE_SHOT_BALANCE_GAIN;
        }

        /**
         * The same falloff with loop distances: at multiplier 1 and 17.5 blocks, (32 − 17.5) / 29
         * = 0.5, giving 0.15 × 0.5 × 4 = 0.3. At full distance and multiplier 3 the result reaches
         * 1.8.
         */
        protected float effectiveLoopVolume(GasTurbineBlockEntity turbine) {
            float volumeMultiplier = configuredVolumeMultiplier(turbine);
            if (volumeMultiplier <= 0.0f) return 0.0f;
            float silentDistance = Math.max(LOOP_FULL_VOLUME_DISTANCE + 0.001f,
                    LOOP_MAX_SILENT_DISTANCE * volumeMultiplier);

            Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double distance = listener.distanceTo(new Vec3(this.x, this.y, this.z));
            float distanceGain = Mth.clamp(
                    (float) ((silentDistance - distance)
                            / (silentDistance - LOOP_FULL_VOLUME_DISTANCE)),
                    0.0f, 1.0f);
            if (distance <= LOOP_FULL_VOLUME_DISTANCE) {
                distanceGain = 1.0f;
            }
            return MASTER_ENGINE_VOLUME * volumeMultiplier
                    * distanceGain * LOOP_VOLUME_GAIN;
        }

        /**
         * The turbine volume setting is a percentage, so 150 becomes 1.5; the result is limited to
         * 0 to 3, and reference mode turns non-finite values into silence.
         */
        private static float configuredVolumeMultiplier(GasTurbineBlockEntity turbine) {
            float value = turbine.getSoundVolume() / 100.0f;
            if (FMOD_REFERENCE && !Float.isFinite(value)) return 0.0f;
            return Mth.clamp(value, 0.0f, 3.0f);
        }

        protected void halt() {
            stop();
        }
    }

    /**
     * A looping layer whose volume and pitch are pulled from its controller slot on each tick and
     * combined with the loop distance gain.
     */
    private static final class TurbineLoopSound extends TrackedTurbineSound {
        private final EngineSoundController controller;
        private final int loopIndex;
        private float nativeRadius;

        private TurbineLoopSound(GasTurbineBlockEntity turbine,
                                 SoundEvent event,
                                 EngineSoundController controller,
                                 int loopIndex) {
            super(turbine, event);
            this.controller = controller;
            this.loopIndex = loopIndex;
            // Reference mode relies only on the manual distance gain, while legacy also applies
            // the sound engine's linear attenuation on top.
            this.attenuation = FMOD_REFERENCE ? Attenuation.NONE : Attenuation.LINEAR;
            this.relative = false;
            this.looping = true;
            this.delay = 0;
            // The placeholder volume is replaced at once by the tick() call below, so the first
            // playback uses the real mix and the sound stops early if its source is already
            // invalid.
            this.volume = 1.0e-4f;
            this.pitch = 1.0f;
            tick();
            // nativeRadius is only used by the legacy branch of the debug gain estimate: a
            // computed volume of 1.8 gives 172.8 blocks, and anything at or below 1 gives 96.
            nativeRadius = Math.max(volume, 1.0f) * 96.0f;
        }

        /**
         * A layer may start at volume 0 in either mode. This lets the sound manager still start
         * it instead of skipping it.
         */
        @Override public boolean canStartSilent() { return true; }

        /**
         * Estimates audible gain as the submitted volume, or the assigned volume if none has been
         * read, times the blocks volume, clamped to 1, then times the master volume. In legacy
         * mode it also multiplies by the linear falloff over nativeRadius, so 48 blocks out of 96
         * halves it.
         */
        private float debugAudibleGain(GasTurbineBlockEntity turbine) {
            Minecraft minecraft = Minecraft.getInstance();
            float raw = Float.isNaN(lastSubmittedVolume) ? volume : lastSubmittedVolume;
            float gain = Mth.clamp(raw * minecraft.options.getSoundSourceVolume(SoundSource.BLOCKS), 0.0f, 1.0f)
                    * minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
            if (!FMOD_REFERENCE) {
                double distance = minecraft.gameRenderer.getMainCamera()
                        .getPosition().distanceTo(new Vec3(x, y, z));
                gain *= Mth.clamp((float) (1.0 - (distance / nativeRadius)), 0.0f, 1.0f);
            }
            return gain;
        }

        /**
         * Stops as soon as the turbine is gone or the controller has been invalidated, so a
         * replaced controller's old loops never keep playing.
         */
        @Override
        public void tick() {
            GasTurbineBlockEntity turbine = source();
            if (turbine == null || !controller.active) {
                stop();
                return;
            }

            // The distance-based loop volume multiplies the controller's layer volume; a loop at
            // 0.6 with a layer at 0.25 plays at 0.15.
            this.volume = loopInstanceVolume(
                    effectiveLoopVolume(turbine), controller.volumeFor(loopIndex));
            this.pitch = controller.pitchFor(loopIndex);
        }
    }

    /**
     * Plays a start or stop event once, following the turbine's position and distance gain, and
     * can be faded out quickly when a newer transition replaces it.
     */
    private static final class TurbineOneShotSound extends TrackedTurbineSound {
        private final float trimGain;
        private boolean fading;
        private float fadeEnvelope = 1.0f;

        private TurbineOneShotSound(GasTurbineBlockEntity turbine, SoundEvent event, float trimGain) {
            super(turbine, event);
            this.trimGain = trimGain;
            this.attenuation = FMOD_REFERENCE ? Attenuation.NONE : Attenuation.LINEAR;
            this.relative = false;
            // This is the volume at construction; the tick() that follows recomputes the same
            // product, now including the fade envelope.
            this.volume = effectiveVolume(turbine) * trimGain;
            this.pitch = 1.0f;
            this.looping = false;
            tick();
        }

        private void fadeOut() { fading = true; }

        private void debugOneShot(float trimDb) {
            if (DEBUG_RPM_WEIGHTS) StabilizedTurret.LOGGER.info(
                    "Abrams oneShot mode={} event={} asset={} trimDb={} assignedVolume={} submittedVolume={}",
                    FMOD_REFERENCE ? "fmod_reference" : "legacy", getLocation(), debugResource(),
                    trimDb, volume, lastSubmittedVolume);
        }

        @Override
        public void tick() {
            GasTurbineBlockEntity turbine = source();
            if (fading) {
                // The fade takes the envelope from 1 to 0.5 and then to 0, and the sound stops on
                // that second fading tick.
                fadeEnvelope = Math.max(0.0f, fadeEnvelope - 0.5f);
                if (fadeEnvelope == 0.0f) stop();
            }
            // When source() has returned null it has already stopped the sound, so the volume is
            // left as it was.
            if (turbine != null) {
                this.volume = effectiveVolume(turbine) * trimGain * fadeEnvelope;
            }
        }
    }

    /**
     * Legacy keeps every loop at least 1e-4 of the distance gain; reference mode allows 0. Either
     * reaches 0 when the distance gain is 0 and relies on canStartSilent.
     */
    private static float loopInstanceVolume(float effectiveVolume, float layerVolume) {
        // The 1e-4 floor in legacy mode keeps even a zero-weight layer faintly nonzero whenever
        // the distance gain is above zero.
        return effectiveVolume * (FMOD_REFERENCE
                ? Math.max(layerVolume, 0.0F)
                : Math.max(layerVolume, 1.0e-4f));
    }

    /**
     * Used only to seed smoothedLoad on the first tick, through the same debug override and
     * reference unit mapping as updateMix.
     */
    private static float soundLoad(GasTurbineBlockEntity turbine) {
        float load = DEBUG_LOAD >= 0.0f ? DEBUG_LOAD : turbine.calculateEngineLoad();
        return FMOD_REFERENCE ? AbramsFmodReference.unit(load) : load;
    }

    /**
     * Fills each RPM slot and its load slot for every layer. At rpm 50, layer 2 has weight 1 and
     * gets 0.5 × 1.259 × 0.398 ≈ 0.25 at full envelope; load slots use the load bus gain instead
     * of an instrument gain. Climb raises both pitches, the wobble affects only load pitches, and
     * all pitches are clamped to 0.35 to 2.0.
     */
    private static void calculateLayerMix(float rpm,
                                          float load,
                                          float envelope,
                                          float climbPitch,
                                          float lfoPitch,
                                          float rpmCompensation,
                                          float loadCompensation,
                                          float loadBusGain,
                                          float climbGain,
                                          float[] rpmWeights,
                                          float[] loadWeights,
                                          float[] volumes,
                                          float[] pitches) {
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            float rpmPitch = calculateAutoPitch(
                    rpm, rpmRoot(layer), rpmMinPitch(layer));
            float loadPitch = calculateAutoPitch(
                    load, loadRoot(layer), loadMinPitch(layer));
            volumes[layer] = rpmWeights[layer]
                    * NORMAL_BUS_GAIN
                    * rpmInstrumentGain(layer)
                    * rpmCalibrationGain(layer)
                    * rpmCompensation
                    * envelope
                    * MASTER_GAIN;
            volumes[LAYER_COUNT + layer] = loadWeights[layer]
                    * loadBusGain
                    * loadCalibrationGain(layer)
                    * loadCompensation
                    * envelope
                    * MASTER_GAIN;
            if (FMOD_REFERENCE) {
                volumes[layer] *= climbGain;
                volumes[LAYER_COUNT + layer] *= climbGain;
            }
            pitches[layer] = clampPitch(rpmPitch * climbPitch);
            pitches[LAYER_COUNT + layer] = clampPitch(
                    loadPitch * climbPitch * lfoPitch);
        }
    }

    /**
     * Bands on the 0 to 100 scale: single layers below 1, from 10 to 30, from 45 to 65 and from 80
     * up, with curved crossfades between them. At 37.5, t = 0.5 gives layer 1 about 0.576 and
     * layer 2 about 0.428.
     */
    private static void fillRpmWeights(float rpm, float[] weights) {
        clear(weights);
        if (rpm < 1.0F) {
            weights[0] = 1.0F;
        } else if (rpm < 10.0F) {
            float t = (rpm - 1.0F) / 9.0F;
            weights[0] = curvedFade(1.0F - t, 0.25471893F);
            weights[1] = curvedFade(t, -0.2547189F);
        } else if (rpm >= 10.0F && rpm < 30.0F) {
            weights[1] = 1.0F;
        } else if (rpm >= 30.0F && rpm < 45.0F) {
            float t = (rpm - 30.0F) / 15.0F;
            weights[1] = curvedFade(1.0F - t, 0.30388346F);
            weights[2] = curvedFade(t, -0.2886212F);
        } else if (rpm >= 45.0F && rpm < 65.0F) {
            weights[2] = 1.0F;
        } else if (rpm >= 65.0F && rpm < 80.0F) {
            float t = (rpm - 65.0F) / 15.0F;
            weights[2] = curvedFade(1.0F - t, 0.20882384F);
            weights[3] = curvedFade(t, -0.35749397F);
        } else if (rpm >= 80.0F) {
            weights[3] = 1.0F;
        }
    }

    /**
     * Load bands end at 0.01, 0.1, 0.3, 0.45, 0.65 and 0.8, with the same crossfade shapes in
     * every band. A NaN load fails every comparison and lands in the final branch, on layer 3.
     */
    private static void fillLoadWeights(float load, float[] weights) {
        clear(weights);
        if (load <= 0.01F) {
            weights[0] = 1.0F;
        } else if (load < 0.1F) {
            float t = (load - 0.01F) / 0.09F;
            weights[0] = curvedFade(1.0F - t, 0.25471893F);
            weights[1] = curvedFade(t, -0.2547189F);
        } else if (load < 0.3F) {
            weights[1] = 1.0F;
        } else if (load < 0.45F) {
            float t = (load - 0.30F) / 0.15F;
            weights[1] = curvedFade(1.0F - t, 0.25471893F);
            weights[2] = curvedFade(t, -0.2547189F);
        } else if (load < 0.65F) {
            weights[2] = 1.0F;
        } else if (load < 0.80F) {
            float t = (load - 0.65F) / 0.15F;
            weights[2] = curvedFade(1.0F - t, 0.25471893F);
            weights[3] = curvedFade(t, -0.2547189F);
        } else {
            weights[3] = 1.0F;
        }
    }

    /**
     * Smoothstep keeps both ends at exactly 0 and 1, and shape × s × (1 − s) bends the middle: at
     * t = 0.5, a shape of 0.2547 gives about 0.564 and −0.2547 gives about 0.436.
     */
    private static float curvedFade(float t, float shape) {
        float s = Mth.clamp(t, 0.0f, 1.0f);
        s = s * s * (3.0f - 2.0f * s);
        return Mth.clamp(s + shape * s * (1.0f - s), 0.0f, 1.0f);
    }

    // Gain that lifts the summed power of two overlapping layers back to the interpolated target power.
    private static float crossfadeCompensation(float parameter,
                                               float[] rawWeights,
                                               boolean rpmLayer) {
        int first;
        int second;
        float t;
        // These band edges must match fillRpmWeights and fillLoadWeights, or the wrong pair of
        // layers is compensated; outside a band this returns 1.
        if (rpmLayer) {
            if (parameter >= 1.0f && parameter < 10.0f) {
                first = 0; second = 1; t = (parameter - 1.0f) / 9.0f;
            } else if (parameter >= 30.0f && parameter < 45.0f) {
                first = 1; second = 2; t = (parameter - 30.0f) / 15.0f;
            } else if (parameter >= 65.0f && parameter < 80.0f) {
                first = 2; second = 3; t = (parameter - 65.0f) / 15.0f;
            } else {
                return 1.0f;
            }
        } else if (parameter >= 0.01f && parameter < 0.10f) {
            first = 0; second = 1; t = (parameter - 0.01f) / 0.09f;
        } else if (parameter >= 0.30f && parameter < 0.45f) {
            first = 1; second = 2; t = (parameter - 0.30f) / 0.15f;
        } else if (parameter >= 0.65f && parameter < 0.80f) {
            first = 2; second = 3; t = (parameter - 0.65f) / 0.15f;
        } else {
            return 1.0f;
        }

        float gainA = rpmLayer
                ? rpmInstrumentGain(first) * rpmCalibrationGain(first)
                : loadCalibrationGain(first);
        float gainB = rpmLayer
                ? rpmInstrumentGain(second) * rpmCalibrationGain(second)
                : loadCalibrationGain(second);
        // With unity load gains at t = 0.5, the weights 0.564 and 0.436 give a combined power of
        // about 0.713 against a target of 1, a boost of about 1.40 that stays under the 1.413 cap.
        float currentPower = (float) Math.sqrt(
                Math.pow(rawWeights[first] * gainA, 2.0)
                        + Math.pow(rawWeights[second] * gainB, 2.0));
        // Guards the division when both weights are effectively zero.
        if (currentPower <= 1.0e-6f) return 1.0f;

        float targetPower = (float) Math.sqrt(
                (1.0f - t) * gainA * gainA + t * gainB * gainB);
        // The lower bound of 1 means compensation can only boost the mix, never cut it.
        return Mth.clamp(targetPower / currentPower, 1.0f,
                MAX_CROSSFADE_COMPENSATION);
    }

    // Pitch rises linearly in semitones from minPitch at 0 to unity at the layer's root.
    private static float calculateAutoPitch(float parameter,
                                            float root,
                                            float minPitch) {
        // For layer 2, with root 55 and a minimum of 0.705 (about −6.05 semitones), rpm 50 gives
        // about −0.55 semitones, a pitch of about 0.969; past the root the pitch keeps rising,
        // reaching about 1.33 at 100.
        float minSemitone = 12.0f * (float) (Math.log(minPitch) / Math.log(2.0));
        float semitone = minSemitone + parameter
                * (-minSemitone / root);
        return semitoneRatio(semitone);
    }

    private static float semitoneRatio(float semitone) {
        return (float) Math.pow(2.0, semitone / 12.0);
    }

    /**
     * These tables are indexed directly, so only layers 0 to 3 are valid.
     */
    private static float rpmRoot(int layer) {
        return new float[] {1.0f, 33.0f, 55.0f, 100.0f}[layer];
    }

    private static float rpmMinPitch(int layer) {
        return new float[] {0.98999995f, 0.705f, 0.705f, 0.42999998f}[layer];
    }

    private static float loadRoot(int layer) {
        return new float[] {0.01f, 0.275f, 0.55f, 1.0f}[layer];
    }

    private static float loadMinPitch(int layer) {
        return new float[] {0.98999995f, 0.675f, 0.705f, 0.77f}[layer];
    }

    /**
     * Layer 0 gets +4 dB, about 1.585, and the others get +2 dB, about 1.259; the same values also
     * feed crossfade compensation.
     */
    private static float rpmInstrumentGain(int layer) {
        return dbToLinear(layer == 0 ? 4.0f : 2.0f);
    }

    private static float rpmCalibrationGain(int layer) {
        return dbToLinear(switch (layer) {
            case 0 -> RPM_00_CALIBRATION_DB;
            case 1 -> RPM_33_CALIBRATION_DB;
            case 2 -> RPM_66_CALIBRATION_DB;
            case 3 -> RPM_99_CALIBRATION_DB;
            default -> 0.0f;
        });
    }

    private static float loadCalibrationGain(int layer) {
        return dbToLinear(switch (layer) {
            case 0 -> LOAD_00_CALIBRATION_DB;
            case 1 -> LOAD_33_CALIBRATION_DB;
            case 2 -> LOAD_66_CALIBRATION_DB;
            case 3 -> LOAD_99_CALIBRATION_DB;
            default -> 0.0f;
        });
    }

    private static float dbToLinear(float db) {
        return (float) Math.pow(10.0, db / 20.0);
    }

    private static float linearToDb(float linear) {
        // The 1e-6 floor keeps zero and negative input finite, bottoming out at −120 dB.
        return 20.0f * (float) Math.log10(Math.max(1.0e-6f, linear));
    }

    /**
     * Moves toward the target by at most maxStep without overshooting: 0.5 toward 1 in steps of
     * 0.02 gives 0.52.
     */
    private static float approach(float current, float target, float maxStep) {
        if (current < target) {
            return Math.min(current + maxStep, target);
        }

        return Math.max(current - maxStep, target);
    }

    private static float clampPitch(float pitch) {
        return Mth.clamp(pitch, 0.35f, 2.00f);
    }

    private static void clear(float[] values) {
        for (int index = 0; index < values.length; index++) {
            values[index] = 0.0f;
        }
    }

    /**
     * The layer order here sets which asset sits in loop slots 0 to 3, and loadEvent does the same
     * for slots 4 to 7.
     */
    private static SoundEvent rpmEvent(int layer) {
        return switch (layer) {
            case 0 -> ModSounds.ABRAMS_ENGINE_00.get();
            case 1 -> ModSounds.ABRAMS_ENGINE_33.get();
            case 2 -> ModSounds.ABRAMS_ENGINE_66.get();
            case 3 -> ModSounds.ABRAMS_ENGINE_99.get();
            default -> throw new IllegalArgumentException("Invalid RPM layer");
        };
    }

    private static SoundEvent loadEvent(int layer) {
        return switch (layer) {
            case 0 -> ModSounds.ABRAMS_ENGINE_00_LOAD.get();
            case 1 -> ModSounds.ABRAMS_ENGINE_33_LOAD.get();
            case 2 -> ModSounds.ABRAMS_ENGINE_66_LOAD.get();
            case 3 -> ModSounds.ABRAMS_ENGINE_99_LOAD.get();
            default -> throw new IllegalArgumentException("Invalid Load layer");
        };
    }

    private static TurbineLoopSound playLoop(GasTurbineBlockEntity turbine,
                                             SoundEvent event,
                                             EngineSoundController controller,
                                             int loopIndex) {
        // Playing the instance right after construction means its constructor tick has already set
        // the first volume and pitch.
        TurbineLoopSound sound = new TurbineLoopSound(turbine, event, controller, loopIndex);
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /**
     * Used by legacy transitions; the trim is given in dB and converted to a linear gain before
     * the sound is built.
     */
    private static void playOneShot(GasTurbineBlockEntity turbine, SoundEvent event, float trimDb) {
        TurbineOneShotSound sound = new TurbineOneShotSound(turbine, event, dbToLinear(trimDb));
        Minecraft.getInstance().getSoundManager().play(sound);
        sound.debugOneShot(trimDb);
    }

    private static void playOneShot(GasTurbineBlockEntity turbine, SoundEvent event) {
        // Plays the event at unity trim, without the debug log.
        Minecraft.getInstance().getSoundManager().play(new TurbineOneShotSound(turbine, event, 1.0f));
    }

    /**
     * Both the controller and every tracked sound use this check to decide when to stop.
     */
    private static boolean sourceIsValid(GasTurbineBlockEntity turbine) {
        return !turbine.isRemoved()
                && turbine.getLevel() != null
                && Minecraft.getInstance().level != null;
    }

    private static String fmt(float value) {
        // Locale.ROOT keeps the decimal separator a dot, whatever the user's locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Must use the same band edges as crossfadeCompensation, so the logged overlap name matches
     * the band that was actually compensated.
     */
    private static String overlapName(float parameter, boolean rpmLayer) {
        if (rpmLayer) {
            if (parameter >= 1.0f && parameter < 10.0f) return "RPM_00_33";
            if (parameter >= 30.0f && parameter < 45.0f) return "RPM_33_66";
            if (parameter >= 65.0f && parameter < 80.0f) return "RPM_66_99";
        } else {
            if (parameter >= 0.01f && parameter < 0.10f) return "LOAD_00_33";
            if (parameter >= 0.30f && parameter < 0.45f) return "LOAD_33_66";
            if (parameter >= 0.65f && parameter < 0.80f) return "LOAD_66_99";
        }
        return "none";
    }
}
