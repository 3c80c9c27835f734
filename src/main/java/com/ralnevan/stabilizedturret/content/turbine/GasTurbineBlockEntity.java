/*
 * Runs a two-sided kinetic generator whose left and right output speeds come from
 * controller-terminal keys and redstone inputs. Each server tick on the control part,
 * updateTargetsFromRemote reads the inputs, flips the engine on a rising toggle edge, picks a
 * drive behavior and sets target speeds. The current speeds then ramp toward those targets and are
 * pushed to the kinetic network through applyKineticSpeeds, either every second tick or as soon as
 * both targets are reached. A static weak set of loaded instances lets channelsForTerminal report
 * which input channels each terminal must deliver. Clients only simulate the sound rpm.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import com.ralnevan.stabilizedturret.client.GasTurbineSoundManager;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.FireControlInputRouter;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;
import com.ralnevan.stabilizedturret.network.EngineSettingsCodec;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class GasTurbineBlockEntity extends GeneratingKineticBlockEntity {
    /**
     * Only used as the clamp on the sound rpm target received in a client packet.
     */
    public static final float MAX_SPEED = 1024F;
    public static final float DEFAULT_SOUND_VOLUME = 150F;
    public static final float MAX_SOUND_VOLUME = 300F;
    /**
     * Ticks between kinetic pushes while ramping, and between sound rpm syncs while that rpm
     * changes; reaching a target always forces an immediate push.
     */
    private static final int KINETIC_UPDATE_INTERVAL = 2;
    /**
     * Absolute tolerance for nearlyEqual and threshold below which a magnitude counts as zero.
     */
    private static final float EPSILON = 0.001F;

    private EngineControlSettings controlSettings = EngineControlSettings.defaults();
    private final EngineBehaviorController behaviorController = new EngineBehaviorController();
    private final EngineSoundRpmController soundRpmController = new EngineSoundRpmController();
    /**
     * Computed on the server, sent only in client packets, and zeroed on a disk load.
     */
    private float soundRpmTarget;
    /**
     * Counts ticks with a changed sound rpm since the last sendData.
     */
    private int soundSyncTicks;
    /**
     * Set by the first read, so only the first client packet passes true as synchronize's second
     * argument.
     */
    private boolean soundRpmInitialized;

    @Nullable
    private BindingRef advancedHub;
    /**
     * Chooses which key validation validKey applies and which signal source is read.
     */
    private RemoteControllerCompat.Type terminalType = RemoteControllerCompat.Type.WIRELESS;
    private final EngineRedstoneInputs redstoneInputs = new EngineRedstoneInputs(this);

    private boolean engineEnabled;
    /**
     * Toggle input from the previous tick, used to detect the rising edge.
     */
    private boolean engineTogglePressed;
    /**
     * Three speed pairs: target comes from the selected behavior, current is ramped every tick,
     * and applied is what was last pushed to the network and what output speed is computed from.
     */
    private float targetLeftSpeed;
    private float targetRightSpeed;
    private float currentLeftSpeed;
    private float currentRightSpeed;
    private float appliedLeftSpeed;
    private float appliedRightSpeed;
    private int kineticUpdateTicks;
    /**
     * Index of the last selected behavior; used to detect selection changes and by
     * getAcceleration.
     */
    private int lastBehaviorIndex;

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration in LOADED makes this engine visible to channelsForTerminal.
        redstoneInputs.invalidate();
        synchronized (LOADED) { LOADED.add(this); }
    }

    @Override
    public void remove() {
        // remove both closes the redstone inputs and deregisters, while invalidate only closes
        // them; a stale entry is still skipped through the isRemoved check.
        redstoneInputs.close();
        synchronized (LOADED) { LOADED.remove(this); }
        super.remove();
    }

    @Override
    public void invalidate() {
        redstoneInputs.close();
        super.invalidate();
    }

    public RemoteControllerCompat.Type getTerminalType() { return terminalType; }
    /**
     * Weak keys let unreferenced entities drop out; every access is synchronized on the set
     * itself.
     */
    private static final Set<GasTurbineBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Collects every input channel that wireless-bound control parts in this level, bound to the
     * terminal at pos, listen to: the toggle key and each behavior key, each split into its chord
     * inputs. Returns an empty set if none match.
     */
    public static Set<String> channelsForTerminal(Level world, BlockPos pos) {
        Set<String> channels = new HashSet<>();
        synchronized (LOADED) {
            for (GasTurbineBlockEntity engine : Set.copyOf(LOADED)) {
                // hasValidAdvancedHub may refresh a wireless binding before its position is
                // compared.
                if (engine.isRemoved() || engine.level != world || !engine.isControlPart()
                        || engine.terminalType != RemoteControllerCompat.Type.WIRELESS
                        || !engine.hasValidAdvancedHub() || !engine.advancedHub.pos().equals(pos)) continue;
                channels.addAll(ControllerInput.chordInputs(engine.controlSettings.engineToggleKey()));
                for (EngineDriveBehavior behavior : engine.controlSettings.behaviors())
                    for (String key : behavior.keys()) channels.addAll(ControllerInput.chordInputs(key));
            }
        }
        return Set.copyOf(channels);
    }

    public GasTurbineBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.GAS_TURBINE.get(), pos, state);
    }

    protected GasTurbineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * True only for the side initialized with {@code -1}.
     */
    protected boolean isControlPart() {
        return getBlockState().getBlock() instanceof GasTurbineBlock
                && getBlockState().getValue(GasTurbineBlock.PART) == GasTurbinePart.NEGATIVE;
    }

    protected void tickClientSound() {
        GasTurbineSoundManager.tick(this);
    }

    /** Start the generated rotation when no external source drives this block. */
    @Override
    public void initialize() {
        super.initialize();
        if (!hasSource())
            updateGeneratedRotation();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;

        // Clients only advance the simulated rpm in 1/20 second steps and drive the sound on a
        // physical client.
        if (level.isClientSide) {
            soundRpmController.tickClient(controlSettings, engineEnabled, 1F / 20F);
            if (FMLEnvironment.dist == Dist.CLIENT) tickClientSound();
            return;
        }
        // Non-control parts run no server logic here.
        if (!isControlPart()) return;

        updateTargetsFromRemote();
        // Sound rpm changes are synced every second changing tick, and also on the tick the rpm
        // reaches its target so clients settle on the final value.
        float previousSoundRpm = soundRpmController.rpm();
        soundRpmController.tick(controlSettings, engineEnabled, soundRpmTarget, 1F / 20F);
        if (!nearlyEqual(previousSoundRpm, soundRpmController.rpm())) {
            setChanged();
            if (++soundSyncTicks >= KINETIC_UPDATE_INTERVAL
                    || nearlyEqual(soundRpmController.rpm(), soundRpmTarget)) {
                soundSyncTicks = 0;
                sendData();
            }
        }

        // Disabling drops both sides to zero at once, with no deceleration ramp.
        if (!engineEnabled) {
            behaviorController.completeTransition();
            currentRightSpeed = 0F;
            currentLeftSpeed = 0F;
            applyKineticSpeeds(0F, 0F);
            return;
        }

        // Each side moves toward its target with its own acceleration or deceleration rate over a
        // 0.05 second step.
        EngineDriveBehavior behavior = behaviorController.motionBehavior();
        currentLeftSpeed = EngineBehaviorController.advance(currentLeftSpeed, targetLeftSpeed,
                behavior.leftAcceleration(), behavior.leftDeceleration(), 1F / 20F);
        currentRightSpeed = EngineBehaviorController.advance(currentRightSpeed, targetRightSpeed,
                behavior.rightAcceleration(), behavior.rightDeceleration(), 1F / 20F);
        kineticUpdateTicks++;
        boolean reachedTarget = nearlyEqual(currentLeftSpeed, targetLeftSpeed)
                && nearlyEqual(currentRightSpeed, targetRightSpeed);
        // Arrival on both sides ends the behavior transition and pushes the exact final speeds at
        // once.
        if (reachedTarget) behaviorController.completeTransition();
        if (kineticUpdateTicks >= KINETIC_UPDATE_INTERVAL || reachedTarget) {
            kineticUpdateTicks = 0;
            applyKineticSpeeds(currentLeftSpeed, currentRightSpeed);
        }
    }

    private void updateTargetsFromRemote() {
        // When no terminal is connected, pressed is always false, so only redstone counts.
        // Redstone channel 0 toggles the engine, and channel index+1 selects behavior index.
        redstoneInputs.tick();

        boolean connected = hasValidAdvancedHub();
        Map<?, ?> signals = connected
                ? FireControlInputRouter.signals(level, advancedHub.pos(), terminalType)
                : Map.of();
        Predicate<String> pressed = key -> connected && isSignalPressed(signals, key);

        boolean toggle = pressed.test(controlSettings.engineToggleKey()) || redstoneInputs.powered(0);
        boolean changed = false;
        // Rising edge only: a toggle held for five ticks flips the engine once, on the first tick.
        if (toggle && !engineTogglePressed) {
            engineEnabled = !engineEnabled;
            changed = true;
        }
        engineTogglePressed = toggle;

        int selected = behaviorController.select(controlSettings.behaviors(), pressed,
                index -> redstoneInputs.powered(index + 1));
        // A negative selection means no behavior is selected, and both targets become zero.
        if (selected >= 0 && selected != lastBehaviorIndex) {
            lastBehaviorIndex = selected;
            changed = true;
        }

        EngineDriveBehavior behavior = behaviorController.lastBehavior();
        float left = engineEnabled && selected >= 0 ? behavior.leftSpeed() : 0F;
        float right = engineEnabled && selected >= 0 ? behavior.rightSpeed() : 0F;
        float audioTarget = EngineSoundRpmController.target(controlSettings, behavior, engineEnabled && selected >= 0);
        // Targets are only sent when something differs, so a steady state produces no packets.
        if (changed || !nearlyEqual(targetLeftSpeed, left) || !nearlyEqual(targetRightSpeed, right)
                || !nearlyEqual(soundRpmTarget, audioTarget)) {
            targetLeftSpeed = left;
            targetRightSpeed = right;
            soundRpmTarget = audioTarget;
            setChanged();
            sendData();
        }
    }

    private boolean isSignalPressed(Map<?, ?> signals, String key) {
        // An empty key is never pressed; any positive signal counts as pressed.
        return !key.isEmpty() && ControllerInput.signal(signals, key) > 0;
    }

    protected void applyKineticSpeeds(float leftSpeed, float rightSpeed) {
        // If another source currently drives this block, the block is cut from it so it becomes
        // its own generator again.
        boolean clearedTransientSource = hasSource();
        if (clearedTransientSource) {
            detachKinetics();
            removeSource();
        }

        boolean speedsUnchanged = nearlyEqual(appliedLeftSpeed, leftSpeed)
                && nearlyEqual(appliedRightSpeed, rightSpeed);
        float oldBase = generatedMagnitude(appliedLeftSpeed, appliedRightSpeed);
        float newBase = generatedMagnitude(leftSpeed, rightSpeed);

        // With unchanged speeds, rotation is regenerated only if a source was just cleared and
        // output is non-zero.
        if (speedsUnchanged) {
            if (clearedTransientSource && newBase > EPSILON) updateGeneratedRotation();
            return;
        }

        appliedLeftSpeed = leftSpeed;
        appliedRightSpeed = rightSpeed;
        // A changed magnitude changes the generated speed. An equal magnitude with a different
        // split is instead re-propagated by detaching and reattaching, because only the output
        // modifiers changed. For example, left 64 and right 32 becoming left 32 and right 64 keeps
        // magnitude 64.
        if (!nearlyEqual(oldBase, newBase)) {
            updateGeneratedRotation();
        } else if (newBase > EPSILON) {
            detachKinetics();
            attachKinetics();
        }
        setChanged();
        sendData();
    }

    /** Only the negative part generates speed. */
    public float getGeneratedSpeed() {
        if (!(getBlockState().getBlock() instanceof GasTurbineBlock)
                || getBlockState().getValue(GasTurbineBlock.PART) != GasTurbinePart.NEGATIVE) return 0F;
        // Generated speed is the larger absolute side, given a direction from the block's
        // counter-clockwise output face.
        float magnitude = generatedMagnitude(appliedLeftSpeed, appliedRightSpeed);
        return magnitude <= EPSILON ? 0F
                : convertToDirection(magnitude, GasTurbineBlock.counterClockwiseOutput(getBlockState()));
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Also records the value in lastCapacityProvided, which the base class reads.
        lastCapacityProvided = (float) BlockStressValues.getCapacity(AllBlocks.CREATIVE_MOTOR.get());
        return lastCapacityProvided;
    }

    @Override
    public float getOutputModifier(Direction direction) {
        // Each face turns at its own signed speed relative to the generated magnitude. With left
        // -48 and right 32, the magnitude is 48, so the left face gets -1, the right face 2/3, and
        // other faces 0.
        float magnitude = generatedMagnitude(appliedLeftSpeed, appliedRightSpeed);
        if (magnitude <= EPSILON) return 0F;
        Direction left = GasTurbineBlock.counterClockwiseOutput(getBlockState());
        if (direction == left) return appliedLeftSpeed / magnitude;
        if (direction == left.getOpposite()) return appliedRightSpeed / magnitude;
        return 0F;
    }

    @Override
    public float propagateRotationTo(KineticBlockEntity target, BlockState sourceState, BlockState targetState,
                                     BlockPos offset, boolean connectedViaAxes, boolean connectedViaCogs) {
        // Only axis connections receive rotation, and the face is taken from the offset vector;
        // cog connections get 0.
        return connectedViaAxes
                ? getOutputModifier(Direction.getNearest(offset.getX(), offset.getY(), offset.getZ()))
                : 0F;
    }

    /**
     * Accepts only an advanced or wireless terminal at the hub position and prefers wireless if
     * both match. Keys invalid for the new type are cleared rather than rejected, and the toggle
     * state and behavior selection restart at the first behavior, which must exist. Both the old
     * and new hubs are told their mappings changed.
     */
    public boolean bindAdvancedHub(BindingRef hub) {
        if (level == null || (!RemoteControllerCompat.isTerminal(level, hub.pos(), RemoteControllerCompat.Type.ADVANCED)
                && !RemoteControllerCompat.isTerminal(level, hub.pos(), RemoteControllerCompat.Type.WIRELESS))) return false;
        BindingRef previousHub = advancedHub;
        terminalType = RemoteControllerCompat.isTerminal(level, hub.pos(), RemoteControllerCompat.Type.WIRELESS)
                ? RemoteControllerCompat.Type.WIRELESS : RemoteControllerCompat.Type.ADVANCED;
        advancedHub = hub;
        controlSettings = compatibleSettings(controlSettings);
        engineTogglePressed = false;
        behaviorController.reset(controlSettings.behaviors().getFirst());
        lastBehaviorIndex = 0;
        if (!level.isClientSide) synchronized (LOADED) { LOADED.add(this); }
        if (previousHub != null) ControllerSessions.mappingsChanged(level, previousHub.pos());
        ControllerSessions.mappingsChanged(level, hub.pos());
        setChanged();
        sendData();
        return true;
    }

    public boolean hasValidAdvancedHub() {
        // Called for its side effect of refreshing a wireless binding. The binding is then valid
        // only if its chunk is loaded, it still names this level's target, and a terminal of the
        // bound type is still there.
        getAdvancedHub();
        return level != null && advancedHub != null
                && level.hasChunkAt(advancedHub.pos()) && advancedHub.isSameTarget(level)
                && RemoteControllerCompat.isTerminal(
                level, advancedHub.pos(), terminalType);
    }

    @Nullable
    public BindingRef getAdvancedHub() {
        // Only on the server and for wireless bindings; a refreshed reference is detected by
        // identity, then saved and synced.
        if (level != null && !level.isClientSide && advancedHub != null
                && terminalType == RemoteControllerCompat.Type.WIRELESS) {
            BindingRef refreshed = advancedHub.refreshWirelessTerminal(level);
            if (refreshed != advancedHub) {
                advancedHub = refreshed;
                setChanged();
                sendData();
            }
        }
        return advancedHub;
    }

    public void unbindAdvancedHub() {
        // Settings, terminal type and engineEnabled are kept; afterwards only redstone can drive
        // the engine.
        BindingRef previousHub = advancedHub;
        advancedHub = null;
        engineTogglePressed = false;
        setChanged();
        sendData();
        if (previousHub != null) ControllerSessions.mappingsChanged(level, previousHub.pos());
    }

    public EngineControlSettings getControlSettings() { return controlSettings; }

    public boolean applySettings(EngineControlSettings settings) {
        // All-or-nothing: one invalid key rejects the whole settings object and changes nothing.
        if (!validKey(settings.engineToggleKey())) return false;
        for (EngineDriveBehavior behavior : settings.behaviors())
            if (behavior.keys().stream().anyMatch(key -> !validKey(key))) return false;
        controlSettings = settings;
        redstoneInputs.invalidate(); lastBehaviorIndex = 0;
        behaviorController.reset(settings.behaviors().getFirst());
        if (advancedHub != null)
            ControllerSessions.mappingsChanged(level, advancedHub.pos());
        setChanged(); sendData();
        return true;
    }

    private boolean validKey(String key) {
        // An empty key means unbound and is always valid. Wireless keys must parse to at least one
        // chord input; other types defer to DriveByWireCompat.
        return key.isEmpty() || (terminalType == RemoteControllerCompat.Type.WIRELESS
                ? !ControllerInput.chordInputs(key).isEmpty()
                : DriveByWireCompat.accepts(terminalType, key));
    }

    private EngineControlSettings compatibleSettings(EngineControlSettings settings) {
        // A lenient counterpart to applySettings: an invalid toggle key becomes empty, and a
        // behavior with any invalid key loses all its keys but keeps every speed and rate.
        return new EngineControlSettings(settings.soundVolume(),
                validKey(settings.engineToggleKey()) ? settings.engineToggleKey() : "",
                settings.behaviors().stream().map(b -> b.keys().stream().allMatch(this::validKey) ? b
                        : new EngineDriveBehavior(List.of(), b.leftSpeed(), b.leftAcceleration(),
                        b.leftDeceleration(), b.rightSpeed(), b.rightAcceleration(),
                        b.rightDeceleration(), b.enteringRates(), b.leavingRates(), b.redstoneChannel())).toList(),
                settings.soundRpmEnabled(), settings.soundRpmAcceleration(),
                settings.soundRpmDeceleration(), settings.soundMaxRpm(), settings.toggleChannel());
    }
    public float getSoundVolume() { return controlSettings.soundVolume(); }
    public float getSimulatedSoundRpm() { return soundRpmController.rpm(); }
    public float getSoundRpmTarget() { return soundRpmTarget; }
    public float getSoundRpmMagnitude() {
        // With simulated rpm disabled, the sound getters fall back to the actual kinetic values.
        return controlSettings.soundRpmEnabled()
                ? Math.abs(soundRpmController.rpm()) : getCurrentMagnitude();
    }
    public float getSoundMaxRpm() {
        return controlSettings.soundRpmEnabled()
                ? controlSettings.soundMaxRpm() : getConfiguredMaxSpeed();
    }
    public float getSoundRpmAcceleration() {
        return controlSettings.soundRpmEnabled()
                ? controlSettings.soundRpmAcceleration() : getAcceleration();
    }

    public float getSoundRpmDeceleration() { return controlSettings.soundRpmDeceleration(); }

    public float getAcceleration() {
        // Uses the faster of the two sides of the last selected behavior.
        EngineDriveBehavior behavior = controlSettings.behaviors().get(lastBehaviorIndex);
        return Math.max(behavior.leftAcceleration(), behavior.rightAcceleration());
    }
    public boolean isEngineEnabled() { return engineEnabled; }
    public float getTargetLeftSpeed() { return targetLeftSpeed; }
    public float getTargetRightSpeed() { return targetRightSpeed; }
    /**
     * Returns the applied speed, which can lag the ramped value by one update interval.
     */
    public float getCurrentLeftSpeed() { return appliedLeftSpeed; }
    public float getCurrentRightSpeed() { return appliedRightSpeed; }
    public float getCurrentMagnitude() { return generatedMagnitude(appliedLeftSpeed, appliedRightSpeed); }
    public float getTargetMagnitude() { return generatedMagnitude(targetLeftSpeed, targetRightSpeed); }

    public float getConfiguredMaxSpeed() {
        // Returns 0 when there are no behaviors.
        float maximum = 0F;
        for (EngineDriveBehavior behavior : controlSettings.behaviors())
            maximum = Math.max(maximum, behavior.maximumMagnitude());
        return maximum;
    }

    /** Network stress relative to capacity, clamped to [0, 1]. */
    public float calculateEngineLoad() {
        // Non-finite values and non-positive stress or capacity give 0. For example, stress 128 on
        // capacity 256 gives 0.5.
        if (!Float.isFinite(capacity) || !Float.isFinite(stress)
                || capacity <= EPSILON || stress <= 0F) return 0F;
        return Mth.clamp(stress / capacity, 0F, 1F);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        EngineSettingsCodec.save(tag, controlSettings, registries);
        tag.putBoolean("EngineEnabled", engineEnabled);
        tag.putFloat("SimulatedSoundRpm", soundRpmController.rpm());
        if (advancedHub != null) tag.put("AdvancedHub", advancedHub.save());
        tag.putString("ControlTerminalType", terminalType.name());
        // Runtime speeds and targets go only into client packets; a disk save keeps just settings,
        // on/off state, sound rpm and the binding.
        if (clientPacket) {
            tag.putInt("LastBehavior", lastBehaviorIndex);
            tag.putFloat("SoundRpmTarget", soundRpmTarget);
            tag.putFloat("TargetLeftSpeed", targetLeftSpeed);
            tag.putFloat("TargetRightSpeed", targetRightSpeed);
            tag.putFloat("CurrentLeftSpeed", appliedLeftSpeed);
            tag.putFloat("CurrentRightSpeed", appliedRightSpeed);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        EngineControlSettings loaded = EngineSettingsCodec.load(tag, registries);
        // && binds tighter than ||, so the profile is wireless if the tag says so, or if there is
        // no hub and every key parses as a chord (an empty toggle is allowed). Otherwise it is
        // advanced.
        boolean nativeProfile = "WIRELESS".equals(tag.getString("ControlTerminalType"))
                || !tag.contains("AdvancedHub") && (loaded.engineToggleKey().isEmpty() || !ControllerInput.chordInputs(loaded.engineToggleKey()).isEmpty())
                && loaded.behaviors().stream().flatMap(b -> b.keys().stream()).allMatch(key -> !ControllerInput.chordInputs(key).isEmpty());
        terminalType = nativeProfile ? RemoteControllerCompat.Type.WIRELESS : RemoteControllerCompat.Type.ADVANCED;
        controlSettings = compatibleSettings(loaded);
        // Redstone inputs are reset only on a disk load.
        if (!clientPacket) redstoneInputs.invalidate();
        behaviorController.reset(controlSettings.behaviors().getFirst());
        // A missing tag reads as 0, and any index is clamped into the behavior list.
        lastBehaviorIndex = Mth.clamp(tag.getInt("LastBehavior"), 0, controlSettings.behaviors().size() - 1);
        engineEnabled = tag.getBoolean("EngineEnabled");
        engineTogglePressed = false;
        advancedHub = BindingRef.load(tag, "AdvancedHub");

        float synchronizedRpm = tag.getFloat("SimulatedSoundRpm");
        // Client packets hand the rpm to synchronize; a disk load restores it directly.
        if (clientPacket) soundRpmController.synchronize(synchronizedRpm, !soundRpmInitialized);
        else soundRpmController.restore(synchronizedRpm);
        soundRpmInitialized = true;
        soundSyncTicks = 0;

        if (clientPacket) {
            float target = tag.getFloat("SoundRpmTarget");
            // A non-finite target becomes 0; otherwise it is clamped to ±MAX_SPEED.
            soundRpmTarget = Float.isFinite(target) ? Mth.clamp(target, -MAX_SPEED, MAX_SPEED) : 0F;
            targetLeftSpeed = tag.getFloat("TargetLeftSpeed");
            targetRightSpeed = tag.getFloat("TargetRightSpeed");
            // Current and applied are set together so client-side getters match the server's last
            // push.
            currentLeftSpeed = appliedLeftSpeed = tag.getFloat("CurrentLeftSpeed");
            currentRightSpeed = appliedRightSpeed = tag.getFloat("CurrentRightSpeed");
        } else {
            // After a disk load every speed starts from zero while engineEnabled is kept, so the
            // next ticks recompute the targets and ramp up again.
            soundRpmTarget = 0F;
            appliedRightSpeed = appliedLeftSpeed = 0F;
            currentRightSpeed = currentLeftSpeed = 0F;
            targetRightSpeed = targetLeftSpeed = 0F;
        }
    }

    private static float generatedMagnitude(float left, float right) {
        return Math.max(Math.abs(left), Math.abs(right));
    }

    private static boolean nearlyEqual(float first, float second) {
        return Math.abs(first - second) <= EPSILON;
    }
}
