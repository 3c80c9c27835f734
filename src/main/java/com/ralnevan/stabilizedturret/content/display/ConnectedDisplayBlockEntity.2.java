package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.ForwardIndicatorCompat;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a fire-control display's bindings, radar contacts, target selection and weapon settings.
 * Each state change ends with sync().
 */
public final class ConnectedDisplayBlockEntity extends BlockEntity {
    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final Map<BindingRef, Vec3> pitchOffsets = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    private final List<BindingRef> ballisticLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    private final Map<TargetKey, Vec3> previousCenters = new HashMap<>();
    private final Map<TargetKey, Contact> trackedContacts = new LinkedHashMap<>();
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
    private List<Contact> contacts = List.of();
    private final List<CruiseStrikeTarget> cruiseStrikeTargets = new ArrayList<>();
    private boolean cruiseMultiSelect;
    private int cruiseSalvoCapacity;
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    private MianbaoCruiseMissileCompat.Type selectedCruiseType = MianbaoCruiseMissileCompat.Type.CRUISE;
    private MianbaoBallisticMissileCompat.Type selectedBallisticType = MianbaoBallisticMissileCompat.Type.NATIVE;
    @Nullable private Vec3 manualAimPoint;
    private boolean automaticAttack;
    private boolean scanStructureContacts = true;
    private boolean scanLivingContacts = true;
    private boolean scanMissileContacts = true;
    private boolean automaticMissileDefense;
    private double automaticMissileDefenseRange;
    private double missileProximityRange = 5.0;
    private double radarRange = 2000.0;
    private double cannonFireRange = 600.0;
    private int cannonFirePower = 15;
    private int mapUpdateIntervalSeconds = 30;
    private int mapResolution = 256;
    private double yawSpeed = 120.0;
    private double pitchSpeed = 90.0;
    private double depressionLimit = 20.0;
    private double elevationLimit = 45.0;
    private boolean yawReversed;
    private boolean pitchReversed;
    @Nullable private TargetKey selectedTarget;
    @Nullable private TargetKey manualFireTarget;
    private long manualFireUntil = Long.MIN_VALUE;
    private long lastMissileFire = Long.MIN_VALUE;
    private final ArrayDeque<PendingCruiseLaunch> pendingCruiseLaunches = new ArrayDeque<>();
    private long nextCruiseLaunchAt;
    private long cruiseTerrainReadDeadline;
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;
    private long automaticStructureFireStartedAt = Long.MIN_VALUE;

    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        /**
         * A missing or unknown value reads as NONE.
         */
        public static CruiseTerrainStatus read(CompoundTag tag) {
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        @Nullable
        public Component message() {
            return switch (this) {
                case NONE -> null;
                case READING -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_reading");
                case UNAVAILABLE -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_unavailable");
            };
        }
    }

    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");

        private final String displayName;

        WeaponCategory(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * A null targetKey means the strike goes to the fixed point.
     */
    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {}

    private record PendingCruiseLaunch(long launchAt, MianbaoCruiseMissileCompat.Type type,
                                       @Nullable TargetKey targetKey, @Nullable Vec3 fixedPoint,
                                       Vec3 initialTarget) {}

    public boolean bind(BindingSlot slot, BindingRef ref) {
        // Laser designators are never bound through this method.
        if (slot == BindingSlot.LASER_DESIGNATOR) return false;
        if (ref.isCustomBearing()) {
            CustomBearingEntity custom = ref.resolveCustomBearing(level);
            if (custom == null || (slot != BindingSlot.BEARING && slot != BindingSlot.YAW
                    && slot != BindingSlot.PITCH)
                    || !custom.fireControl().bind(this)) return false;
            // A custom bearing already bound in either role returns true without being added a
            // second time.
            if (yawBearings.contains(ref) || pitchBearings.contains(ref)) return true;
            // The generic BEARING slot takes the role that the custom bearing reports as its
            // default.
            if (slot == BindingSlot.BEARING) slot = custom.fireControl().defaultRole();
        }
        if (slot == BindingSlot.CANNON_MOUNT) {
            if (!cannonMounts.contains(ref)) cannonMounts.add(ref);
        } else if (slot == BindingSlot.AA_MISSILE_LAUNCHER) {
            if (!aaLaunchers.contains(ref)) aaLaunchers.add(ref);
        } else if (slot == BindingSlot.CRUISE_MISSILE_LAUNCHER) {
            if (!cruiseLaunchers.contains(ref)) cruiseLaunchers.add(ref);
        } else if (slot == BindingSlot.BALLISTIC_MISSILE_LAUNCHER) {
            if (!ballisticLaunchers.contains(ref)) ballisticLaunchers.add(ref);
        } else if (slot == BindingSlot.YAW) {
            if (!yawBearings.contains(ref)) yawBearings.add(ref);
        } else if (slot == BindingSlot.PITCH) {
            if (!pitchBearings.contains(ref)) pitchBearings.add(ref);
            // putIfAbsent keeps a pitch offset that already exists when the same bearing is bound
            // again.
            pitchOffsets.putIfAbsent(ref, Vec3.ZERO);
        } else if (slot == BindingSlot.FORWARD_INDICATOR) {
            if (!ForwardIndicatorCompat.isPresent(level, ref)) return false;
            // Forward indicator and radar bearing hold one binding each, so a new ref replaces the
            // old one. The other slots are duplicate-free lists.
            bindings.put(slot, ref);
        } else if (slot == BindingSlot.RADAR_BEARING) {
            bindings.put(slot, ref);
        } else if (slot == BindingSlot.IFF_TRANSPONDER) {
            if (!iffTransponders.contains(ref)) iffTransponders.add(ref);
        } else if (slot == BindingSlot.BEARING) {
            if (!(ref.resolve(level) instanceof SwivelBearingBlockEntity bearing)) return false;
            if (!(bearing.getBlockState().getBlock() instanceof SwivelBearingBlock block)) return false;
            // Swivel bearings are sorted by their rotation axis: a Y axis makes a yaw bearing and
            // any other axis makes a pitch bearing.
            List<BindingRef> target = block.getRotationAxis(bearing.getBlockState()) == Direction.Axis.Y
                    ? yawBearings : pitchBearings;
            if (!target.contains(ref)) target.add(ref);
        } else return false;
        // Runs for every bound bearing, including one that was already in its list.
        if (yawBearings.contains(ref)) maintainBearing(ref, true);
        if (pitchBearings.contains(ref)) maintainBearing(ref, false);
        sync();
        return true;
    }

    public void setSettings(boolean automaticAttack, double radarRange, double yawSpeed, double pitchSpeed,
                            double depressionLimit, double elevationLimit, boolean yawReversed, boolean pitchReversed,
                            double cannonFireRange, int mapUpdateIntervalSeconds, int mapResolution) {
        // This overload keeps the current cannon fire power.
        setSettings(automaticAttack, radarRange, yawSpeed, pitchSpeed, depressionLimit, elevationLimit,
                yawReversed, pitchReversed, cannonFireRange, cannonFirePower, mapUpdateIntervalSeconds,
                mapResolution);
    }

    public void setSettings(boolean automaticAttack, double radarRange, double yawSpeed, double pitchSpeed,
                            double depressionLimit, double elevationLimit, boolean yawReversed, boolean pitchReversed,
                            double cannonFireRange, int cannonFirePower, int mapUpdateIntervalSeconds,
                            int mapResolution) {
        // The structure-fire timer is reset only when automatic attack actually changes.
        if (this.automaticAttack != automaticAttack) automaticStructureFireStartedAt = Long.MIN_VALUE;
        this.automaticAttack = automaticAttack;
        this.radarRange = Mth.clamp(radarRange, 100.0, 10000.0);
        this.cannonFireRange = Mth.clamp(cannonFireRange, 20.0, 600.0);
        this.cannonFirePower = Mth.clamp(cannonFirePower, 1, 15);
        this.mapUpdateIntervalSeconds = Mth.clamp(mapUpdateIntervalSeconds, 1, 60);
        this.mapResolution = normalizeMapResolution(mapResolution);
        this.yawSpeed = Mth.clamp(yawSpeed, 0.0, 720.0);
        this.pitchSpeed = Mth.clamp(pitchSpeed, 0.0, 720.0);
        this.depressionLimit = Mth.clamp(depressionLimit, 0.0, 90.0);
        // Elevation is capped at 89 degrees while depression may go up to 90.
        this.elevationLimit = Mth.clamp(elevationLimit, 0.0, 89.0);
        this.yawReversed = yawReversed;
        this.pitchReversed = pitchReversed;
        // Turning automatic attack off also stops the cannon.
        if (!automaticAttack) setCannonFire(false);
        sync();
    }

    public void setScanFilters(boolean structures, boolean living, boolean missiles) {
        // Returns early when nothing changes, so no contacts are pruned and no sync is sent.
        if (scanStructureContacts == structures && scanLivingContacts == living && scanMissileContacts == missiles) return;
        // Must be computed before the fields change, because it compares the old missile filter
        // with the new one.
        boolean missileFilterDisabled = scanMissileContacts && !missiles;
        scanStructureContacts = structures;
        scanLivingContacts = living;
        scanMissileContacts = missiles;
        // Contacts of newly disabled types are dropped, and the side maps are trimmed so they hold
        // only keys that are still tracked.
        trackedContacts.entrySet().removeIf(entry -> !isContactTypeEnabled(entry.getValue()));
        contactLastSeen.keySet().retainAll(trackedContacts.keySet());
        previousCenters.keySet().retainAll(trackedContacts.keySet());
        updateContacts(contacts.stream().filter(this::isContactTypeEnabled).toList());
        if (selectedTarget != null && getContact(selectedTarget) == null) {
            selectedTarget = null;
            automaticStructureFireStartedAt = Long.MIN_VALUE;
            setCannonFire(false);
        }
        if (manualFireTarget != null && getContact(manualFireTarget) == null) {
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
            setCannonFire(false);
        }
        // Pending defense guidance is cancelled only when missile scanning goes from on to off.
        if (missileFilterDisabled) AutoDefenseMissileGuidance.cancelPending(this);
        sync();
    }

    public void setAutomaticMissileDefense(boolean automaticMissileDefense) {
        // No-op when unchanged, so guidance is not cancelled and vehicle tickets are not released
        // again.
        if (this.automaticMissileDefense == automaticMissileDefense) return;
        this.automaticMissileDefense = automaticMissileDefense;
        if (!automaticMissileDefense) {
            AutoDefenseMissileGuidance.cancelPending(this);
            releaseDefenseVehicleTickets();
        } else {
            maintainDefenseVehicleTickets();
        }
        sync();
    }

    public void setAutomaticMissileDefenseRange(double range) {
        double next = normalizeMissileDefenseRange(range);
        if (Double.compare(automaticMissileDefenseRange, next) == 0) return;
        automaticMissileDefenseRange = next;
        sync();
    }

    /**
     * Rounds the proximity trigger to 0.5 steps and clamps it to 1..30.
     */
    public void setMissileProximityRange(double range) {
        // For example, 7.3 becomes 7.5, and 0.2 rounds to 0.0 and is clamped to 1.0.
        double next = Mth.clamp(Math.round(range * 2.0) / 2.0, 1.0, 30.0);
        if (Double.compare(missileProximityRange, next) == 0) return;
        missileProximityRange = next;
        sync();
    }

    /**
     * Returns 0 for non-finite, non-positive or at least 10000 ranges; otherwise
     * rounds to steps of 10 within 50..9990.
     */
    public static double normalizeMissileDefenseRange(double range) {
        // Returns 0 for non-finite, non-positive or too-large input instead of clamping it.
        if (!Double.isFinite(range) || range <= 0.0 || range >= 10000.0) return 0.0;
        // For example, 1234 becomes 1230, 20 becomes 50, and 9996 rounds to 10000 and is clamped
        // to 9990.
        return Mth.clamp(Math.round(Math.max(50.0, range) / 10.0) * 10.0, 50.0, 9990.0);
    }

    public void setRadarRange(double radarRange) {
        double next = Mth.clamp(radarRange, 100.0, 10000.0);
        // Changes smaller than 0.01 are ignored, so no sync happens for them.
        if (Math.abs(this.radarRange - next) < 0.01) return;
        this.radarRange = next;
        sync();
    }

    public void toggleAutomaticAttack() {
        automaticAttack = !automaticAttack;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        automaticStructureFireStartedAt = Long.MIN_VALUE;
        if (!automaticAttack) setCannonFire(false);
        sync();
    }

    public void toggleAutomaticMissileDefense() {
        setAutomaticMissileDefense(!automaticMissileDefense);
    }

    public void clearSelectedTarget() {
        selectedTarget = null;
        manualAimPoint = null;
        cruiseStrikeTargets.clear();
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        automaticStructureFireStartedAt = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    /**
     * Manual fire turns off automatic attack first, then fires at the selected
     * contact or the manual aim point.
     */
    public void requestManualFire() {
        // Manual fire applies only to cannons and needs either a selected contact or an aim point.
        if (selectedWeapon != WeaponCategory.CANNON) return;
        Contact selected = selectedContact();
        if (selected == null && manualAimPoint == null) return;
        // Manual fire turns automatic attack off.
        automaticAttack = false;
        if (selected == null) {
            manualFireTarget = null;
            // Aim points and structures get a 100-tick firing window. Living contacts stay engaged
            // until the target is cleared.
            manualFireUntil = level.getGameTime() + 100L;
        } else {
            manualFireTarget = selected.key();
            manualFireUntil = selected.key().living() ? Long.MAX_VALUE : level.getGameTime() + 100L;
        }
        sync();
    }

    /**
     * Fire only the currently selected target and arm a one-shot guidance
     * record before calling the launcher. This fires one radar missile.
     */
    public boolean requestMissileFire() {
        if (selectedWeapon != WeaponCategory.AIR_DEFENSE || level == null || aaLaunchers.isEmpty()) return false;
        Contact selected = selectedContact();
        if (selected == null) return false;
        long now = level.getGameTime();
        if (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L) return false;
        for (BindingRef launcher : aaLaunchers) {
            if (MianbaoAirDefenseCompat.getRadarAmmoCount(level, launcher) <= 0) continue;
            // Each launcher is tried in order. The first one with radar ammo that fires
            // successfully ends the loop.
            AutoDefenseMissileGuidance.armNext(this, launcher, selected);
            if (!MianbaoAirDefenseCompat.fireOne(level, launcher)) {
                AutoDefenseMissileGuidance.cancelNext(this);
                continue;
            }
            lastMissileFire = now;
            return true;
        }
        return false;
    }

    /**
     * Queue cruise launches without blocking the server tick; each queued
     * launch carries its own one-shot target plan.
     */
    public boolean requestCruiseMissileFire() {
        if (selectedWeapon != WeaponCategory.CRUISE || level == null || cruiseLaunchers.isEmpty()
                || selectedCruiseType == null) return false;
        long now = level.getGameTime();
        // A new salvo is refused while any launch is still queued. All missile types share the
        // 2-tick gap through lastMissileFire.
        if (!pendingCruiseLaunches.isEmpty()
                || (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L)) return false;
        List<CruiseStrikeTarget> requestedTargets;
        if (cruiseMultiSelect) {
            // Multi-select sends at most cruiseSalvoCapacity targets, in selection order. A
            // capacity of 0 gives an empty list, and the request is refused.
            requestedTargets = List.copyOf(cruiseStrikeTargets.subList(0,
                    Math.min(cruiseStrikeTargets.size(), cruiseSalvoCapacity)));
        } else {
            Contact selected = selectedContact();
            TargetKey targetKey = selected == null ? null : selected.key();
            Vec3 point = selected == null ? manualAimPoint : selected.center();
            requestedTargets = point == null ? List.of() : List.of(new CruiseStrikeTarget(targetKey, point));
        }
        if (requestedTargets.isEmpty()) return false;
        // Clears any terrain message left over from an earlier salvo.
        cruiseTerrainStatus = CruiseTerrainStatus.NONE;
        // The first launch is 20 ticks after the request, and each further target follows 2 ticks
        // later. For example, three targets at now 1000 launch at 1020, 1022 and 1024.
        long launchAt = now + 20L;
        for (CruiseStrikeTarget strikeTarget : requestedTargets) {
            Contact contact = strikeTarget.targetKey() == null ? null
                    : getContact(strikeTarget.targetKey());
            // A target that is still tracked is aimed at its current center. Otherwise the stored
            // point is used.
            Vec3 initialTarget = contact == null ? strikeTarget.point() : contact.center();
            pendingCruiseLaunches.addLast(new PendingCruiseLaunch(launchAt, selectedCruiseType,
                    strikeTarget.targetKey(), strikeTarget.targetKey() == null
                    ? strikeTarget.point() : null, initialTarget));
            launchAt += 2L;
        }
        lastMissileFire = now;
        sync();
        return true;
    }

    /**
     * Fires one ballistic missile of the selected type at the selected contact
     * or the manual aim point.
     */
    public boolean requestBallisticMissileFire() {
        if (selectedWeapon != WeaponCategory.BALLISTIC || level == null || ballisticLaunchers.isEmpty()) return false;
        Contact selected = selectedContact();
        Vec3 target = selected == null ? manualAimPoint : selected.center();
        if (target == null) return false;
        long now = level.getGameTime();
        if (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L) return false;
        for (BindingRef launcher : ballisticLaunchers) {
            if (!MianbaoBallisticMissileCompat.hasType(level, launcher, selectedBallisticType)) continue;
            // A tracked contact is passed by key. Only an aim point is passed as a fixed point.
            BallisticMissileGuidance.armNext(this, launcher, selected == null ? null : selected.key(),
                    selected == null ? target : null, target);
            if (!MianbaoBallisticMissileCompat.fire(level, launcher)) {
                BallisticMissileGuidance.cancelPending(this);
                continue;
            }
            lastMissileFire = now;
            updateCruiseAvailability(true);
            sync();
            return true;
        }
        return false;
    }

    private void tickPendingCruiseLaunch(long now) {
        PendingCruiseLaunch pending = pendingCruiseLaunches.peekFirst();
        // The head launch waits for its own launchAt and for the 2-tick gap after the previous
        // launch. Launches behind it stay queued until it is removed.
        if (pending == null || now < pending.launchAt() || now < nextCruiseLaunchAt) return;
        Vec3 target = pending.initialTarget();
        Vec3 groundPointToRefresh = pending.fixedPoint();
        if (groundPointToRefresh != null && FireControlSettings.mathematicalMissileFlight()) {
            Vec3 groundTarget = resolveMathematicalCruiseGroundTarget(groundPointToRefresh);
            if (groundTarget == null) {
                // A deadline of 0 means no terrain read is running. The first miss starts a
                // 60-tick wait, and every tick before the deadline only returns and retries.
                if (cruiseTerrainReadDeadline == 0L) {
                    cruiseTerrainReadDeadline = now + 60L;
                    cruiseTerrainStatus = CruiseTerrainStatus.READING;
                    sync();
                } else if (now >= cruiseTerrainReadDeadline) {
                    // After the wait the launch is discarded and the status shows UNAVAILABLE.
                    pendingCruiseLaunches.removeFirst();
                    cruiseTerrainReadDeadline = 0L;
                    cruiseTerrainStatus = CruiseTerrainStatus.UNAVAILABLE;
                    sync();
                }
                return;
            }
            target = groundTarget;
            // Once a ground target is resolved, it is passed as a fixed target and no longer as a
            // point to refresh.
            groundPointToRefresh = null;
        }
        cruiseTerrainReadDeadline = 0L;
        if (cruiseTerrainStatus == CruiseTerrainStatus.READING) cruiseTerrainStatus = CruiseTerrainStatus.NONE;
        int size = cruiseLaunchers.size();
        for (int offset = 0; offset < size; offset++) {
            // Launchers are tried in rotation. The next search starts just after the launcher that
            // fired last.
            int index = Math.floorMod(cruiseRoundRobin + offset, size);
            BindingRef launcher = cruiseLaunchers.get(index);
            if (!MianbaoCruiseMissileCompat.hasType(level, launcher, pending.type())) continue;
            CruiseMissileGuidance.armNext(this, launcher, pending.type(), pending.targetKey(),
                    groundPointToRefresh, target);
            // Guidance is armed before the fire call and cancelled if the call fails, so a
            // launcher that fails leaves no armed record behind.
            if (!MianbaoCruiseMissileCompat.fire(level, launcher, pending.type(), target)) {
                CruiseMissileGuidance.cancelNext(this);
                continue;
            }
            cruiseRoundRobin = (index + 1) % Math.max(1, size);
            pendingCruiseLaunches.removeFirst();
            nextCruiseLaunchAt = now + 2L;
            lastMissileFire = now;
            updateCruiseAvailability(true);
            sync();
            return;
        }
        // If no launcher has the type or can fire, the launch is dropped so the queue can move on.
        pendingCruiseLaunches.removeFirst();
        sync();
    }

    @Nullable
    private Vec3 resolveMathematicalCruiseGroundTarget(Vec3 point) {
        // Returns null unless the root level is a ServerLevel.
        if (!(SubLevelContainer.getContainer(level).getLevel() instanceof ServerLevel root)) return null;
        double height = MathematicalMissileManager.groundHeight(root, point.x, point.z);
        // The height must be finite and above the build floor. The target sits half a block below
        // the surface, for example a height of 64 gives y 63.5.
        return Double.isFinite(height) && height > root.getMinBuildHeight()
                ? new Vec3(point.x, height - 0.5, point.z) : null;
    }

    /**
     * The living flag decides whether manual fire has a time limit.
     */
    public record TargetKey(UUID id, boolean living) {}

}
