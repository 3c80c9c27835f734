package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;
import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingFireControl;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.SableMissileFuze;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    private static final TicketType<UUID> DEFENSE_VEHICLE_TICKET = TicketType.create(
            "create_fire_control_connected_display_defense", UUID::compareTo
    );
    private static final SubLevelLoadingTicketType<String> DEFENSE_SUBLEVEL_TICKET =
            SubLevelLoadingTicketType.create(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                    "connected_display_defense"), Codec.STRING);

    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    /**
     * Random for each instance, so this display's region tickets are told apart from those of
     * every other display.
     */
    private final UUID defenseVehicleTicketOwner = UUID.randomUUID();
    private final Set<ChunkPos> defenseVehicleTicketChunks = new HashSet<>();
    private final Set<UUID> defenseSubLevelTicketIds = new HashSet<>();
    private boolean automaticMissileDefense;
    /**
     * Bearing angle captured the first time this display maintained it.
     */
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();
    @Nullable
    private ServerLevel defenseVehicleTicketLevel;
    @Nullable
    private ServerSubLevelContainer defenseSubLevelTicketContainer;
    @Nullable
    private String defenseSubLevelTicketKey;

    /** One turret: the optional yaw and pitch bearings and the guns bound to it. */
    private record TurretGroup(@Nullable BindingRef yaw,
                               @Nullable BindingRef pitch,
                               List<BindingRef> cannonMounts,
                               List<BindingRef> aaLaunchers,
                               @Nullable BindingRef forwardIndicator) {}

    /**
     * Target point plus, when one can be found, the launch direction towards it.
     */
    private record AimSolution(Vec3 target, @Nullable Vec3 launchDirection) {}

    private record AimReference(Vec3 origin, Vec3 direction, UUID bodyId) {}

    private boolean clearLineToContact(@Nullable Vec3 start, Contact contact) {
        if (this.level == null || start == null || contact == null) return false;
        final var end = contact.center();
        // Start and end at the same point count as a clear line without any clip.
        if (start.distanceToSqr(end) < 1.0E-8) return true;
        final var container = SubLevelContainer.getContainer(this.level);
        // An unloaded segment is treated as blocked, so no clip runs through unloaded chunks.
        if (!(container.getLevel() instanceof ServerLevel root) || !isSegmentLoaded(root, start, end)) return false;
        // This is the distance to where the segment first enters the contact's bounds, or the full
        // distance to the centre when the segment never crosses them.
        final double targetEntryDistance = contact.bounds().clip(start, end)
                .map(start::distanceTo).orElse(start.distanceTo(end));
        // Terrain in front of the target's entry point blocks the line.
        final BlockHitResult terrain = root.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A terrain hit counts only if it lies more than half a block before the target's entry
        // point. With entry at 20.0, a hit at 19.6 gives 20.1, which does not block; a hit at 19.0
        // gives 19.5, which blocks.
        if (terrain.getType() != HitResult.Type.MISS
                && start.distanceTo(terrain.getLocation()) + 0.5 < targetEntryDistance) return false;
        // A block of another structure before the target's entry point blocks the line too;
        // blocks of the contact itself do not.
        final var structureHit = SableMissileFuze.firstBlockContact(root, start, end);
        // A hit on one of the contact's own members never blocks. Any other structure blocks only
        // by the same half-block rule as terrain.
        return structureHit == null || contact.members().contains(structureHit.subLevelId())
                || start.distanceTo(structureHit.position()) + 0.5 >= targetEntryDistance;
    }

    /** Solves the aim with the ballistics of the first assembled cannon that can be analysed. */
    private AimSolution solveAim(Contact contact) {
        // The order of cannonMounts decides which cannon's ballistics are used. It is the first
        // with an assembled cannon and a non-null analysis.
        final CannonBallisticsCompat.ShotProfile profile = cannonMounts.stream()
                .filter(ref -> CannonMountCompat.hasAssembledCannon(this.level, ref))
                .map(ref -> CannonBallisticsCompat.analyze(this.level, ref))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        return solveAim(contact, profile);
    }

    /** Aims straight at the contact's centre from the measured weapon origin. */
    private AimSolution directAim(Contact contact) {
        Vec3 origin = measuredWeaponOrigin();
        return directAim(contact, origin);
    }

    /** Aims straight at the contact's centre from the given origin. */
    private AimSolution directAim(Contact contact, @Nullable Vec3 origin) {
        // There is no launch direction without an origin, or when the origin coincides with the
        // centre.
        final Vec3 toTarget = origin == null ? null : contact.center().subtract(origin);
        return new AimSolution(contact.center(),
                toTarget == null || toTarget.lengthSqr() < 1.0E-8 ? null : toTarget.normalize());
    }

    /** Aims at a fixed point, using the ballistic profile when there is one. */
    private AimSolution solveFixedAim(Vec3 target, @Nullable CannonBallisticsCompat.ShotProfile profile) {
        Vec3 launchDirection = profile == null ? null : CannonBallisticsCompat.solveLaunchDirection(profile, target);
        return new AimSolution(target, launchDirection);
    }

    private AimSolution solveAim(Contact contact, @Nullable CannonBallisticsCompat.ShotProfile profile) {
        Vec3 aimPoint = contact.center();
        if (profile == null) {
            // No ballistic profile: lead the target by its observed velocity and aim straight
            // at the predicted point.
            final double diagonal = 8.0;
            // Lead time is distance / 8, capped at 200: a contact 400 away is led by 50, and one
            // 2000 away by the 200 cap.
            double leadTicks = Math.min(200.0, contact.distance() / diagonal);
            Vec3 predicted = aimPoint.add(contact.velocity().scale(leadTicks));
            Vec3 origin = measuredWeaponOrigin();
            return new AimSolution(predicted, origin == null ? null : predicted.subtract(origin).normalize());
        }
        CannonBallisticsCompat.MovingTargetSolution intercept =
                CannonBallisticsCompat.solveMovingTarget(profile, aimPoint, contact.velocity());
        // A moving-target intercept is preferred. Failing that, the launch is solved against the
        // contact's present centre, with no lead.
        if (intercept != null) return new AimSolution(intercept.target(), intercept.launchDirection());
        Vec3 launch = CannonBallisticsCompat.solveLaunchDirection(profile, aimPoint);
        // When no ballistic launch exists, aim straight from the muzzle at the target.
        if (launch == null && aimPoint.distanceToSqr(profile.muzzle()) > 1.0E-8) {
            launch = aimPoint.subtract(profile.muzzle()).normalize();
        }
        return new AimSolution(aimPoint, launch);
    }

    /** Commands a yaw or pitch bearing from the measured towards the requested direction. */
    private void commandBearing(@Nullable BindingRef ref, boolean azimuth, Vec3 measured, Vec3 requested) {
        // A custom bearing takes precedence over a swivel bearing. Reversal is passed to it as a
        // -1 sign rather than a rewritten request.
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            final PreviewBearingSettings bearingSettings =
                    getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
            custom.fireControl().aim(this, customStabilizerSettings(azimuth, bearingSettings),
                    measured, requested, bearingSettings.reversed() ? -1.0 : 1.0, List.of(), null);
            return;
        }
        // A swivel bearing that is not assembled is not commanded at all.
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        final PreviewBearingSettings bearingSettings =
                getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        // Maintain before commanding, so the binding is set up and its neutral angle captured
        // first.
        maintainBearing(ref, azimuth);
        Vec3 effectiveRequest = !bearingSettings.reversed() ? requested
                : reversedBearingRequest(bearing, measured, requested);
        BearingStabilizer.commandFiniteAim(bearing, measured, effectiveRequest, azimuth,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset(), List.of(), null, false);
    }

    /** Rotate the forward vector about the bearing's own axis, reversing its signed turn. */
    private static Vec3 reversedBearingRequest(SwivelBearingBlockEntity bearing, Vec3 measured, Vec3 requested) {
        Direction facing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
        Vector3d axis = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        SubLevel bearingBody = Sable.HELPER.getContaining(bearing);
        // The facing is in block space. On a sub-level the axis is moved into that sub-level's
        // pose so it matches measured and requested.
        if (bearingBody != null) bearingBody.logicalPose().transformNormal(axis);
        axis.normalize();
        Vector3d current = new Vector3d(measured.x, measured.y, measured.z).normalize();
        Vector3d wanted = new Vector3d(requested.x, requested.y, requested.z).normalize();
        Vector3d currentPlane = new Vector3d(current).sub(new Vector3d(axis).mul(current.dot(axis)));
        Vector3d wantedPlane = new Vector3d(wanted).sub(new Vector3d(axis).mul(wanted.dot(axis)));
        // When either direction lies along the axis, its projection vanishes and no turn can be
        // measured, so the request is passed on unreversed.
        if (currentPlane.lengthSquared() < 1.0E-8 || wantedPlane.lengthSquared() < 1.0E-8) return requested;
        currentPlane.normalize();
        wantedPlane.normalize();
        // This is the signed turn from current to wanted about the axis, negated. Rotating current
        // by it gives the same turn the other way: a wanted 30° one way becomes 30° the other way.
        // The axis component of current is kept.
        double delta = -Math.atan2(axis.dot(new Vector3d(currentPlane).cross(wantedPlane)),
                Mth.clamp(currentPlane.dot(wantedPlane), -1.0, 1.0));
        Quaterniond rotation = new Quaterniond().rotationAxis(delta, axis.x, axis.y, axis.z);
        Vector3d reversed = rotation.transform(current);
        return new Vec3(reversed.x, reversed.y, reversed.z);
    }

    /**
     * While automatic missile defense is on, keeps force-load tickets on the display's own
     * sub-levels and region tickets on the root-level chunks around the display and its bindings.
     */
    private void maintainDefenseVehicleTickets() {
        // Automatic defense off, no level, or client side means nothing is held: every ticket is
        // released.
        if (!automaticMissileDefense || this.level == null || this.level.isClientSide) {
            releaseDefenseVehicleTickets();
            return;
        }
        final var rawContainer = SubLevelContainer.getContainer(this.level);
        if (!(rawContainer.getLevel() instanceof ServerLevel root)) {
            releaseDefenseVehicleTickets();
            return;
        }

        final var wantedSubLevels = ownStructureIds(subLevelTopology(this.level.getGameTime()));
        final String ticketKey = defenseSubLevelTicketKey();
        if (rawContainer instanceof ServerSubLevelContainer container) {
            // The key holds the dimension, the containing sub-level and the block position. If it
            // or the container changes, tickets under the old key are dropped first, or they would
            // never be removed.
            if (defenseSubLevelTicketContainer != container || !ticketKey.equals(defenseSubLevelTicketKey)) {
                releaseDefenseSubLevelTickets();
                defenseSubLevelTicketContainer = container;
                defenseSubLevelTicketKey = ticketKey;
            }
            // Iterate over a copy because ids are removed from the set in the loop. An id is
            // dropped even when its sub-level no longer resolves.
            for (final UUID id : Set.copyOf(defenseSubLevelTicketIds)) {
                if (wantedSubLevels.contains(id)) continue;
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.removeForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, ticketKey);
                }
                defenseSubLevelTicketIds.remove(id);
            }
            for (final UUID id : wantedSubLevels) {
                if (defenseSubLevelTicketIds.contains(id)) continue;
                // An id is recorded only once its ticket is added, so a sub-level that does not
                // resolve yet is tried again next call.
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.addForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, ticketKey);
                    defenseSubLevelTicketIds.add(id);
                }
            }
        } else {
            releaseDefenseSubLevelTickets();
        }

        final Set<ChunkPos> wantedRootChunks = new HashSet<>();
        // The display's own chunks get root tickets only when it is not on a sub-level.
        if (Sable.HELPER.getContaining(this) == null) addDefenseTicketPosition(wantedRootChunks, Vec3.atCenterOf(worldPosition));
        bindings.values().forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        yawBearings.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        pitchBearings.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        cannonMounts.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        aaLaunchers.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        cruiseLaunchers.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        // Tickets held in a previous root level are released there before any are added here.
        if (defenseVehicleTicketLevel != root) {
            releaseDefenseRootTickets();
            defenseVehicleTicketLevel = root;
        }
        for (final var chunk : Set.copyOf(defenseVehicleTicketChunks)) {
            if (wantedRootChunks.contains(chunk)) continue;
            // Removal must use the same type, position, radius, owner and flag as the add, or the
            // ticket stays.
            root.getChunkSource().removeRegionTicket(DEFENSE_VEHICLE_TICKET, chunk, 0,
                    defenseVehicleTicketOwner, true);
            defenseVehicleTicketChunks.remove(chunk);
        }
        for (final var chunk : wantedRootChunks) {
            // Set.add returns false for a chunk already held, so each ticket is added once.
            if (!defenseVehicleTicketChunks.add(chunk)) continue;
            root.getChunkSource().addRegionTicket(DEFENSE_VEHICLE_TICKET, chunk, 0,
                    defenseVehicleTicketOwner, true);
        }
    }

    private void addRootBindingTicket(Set<ChunkPos> wanted, @Nullable BindingRef ref) {
        // Only bindings placed directly in the root level of this dimension get root chunk
        // tickets. Bindings on a sub-level are skipped.
        if (ref == null || ref.subLevelId() != null || !ref.isInDimension(this.level)) return;
        addDefenseTicketPosition(wanted, Vec3.atCenterOf(ref.pos()));
    }

    private static void addDefenseTicketPosition(Set<ChunkPos> wanted, @Nullable Vec3 position) {
        // Positions with a non-finite x or z add no chunks.
        if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.z)) return;
        // Floor before shifting so negative coordinates land in the right chunk: x = -1.5 floors
        // to -2, giving chunk -1; x = 37 gives chunk 2.
        final var center = new ChunkPos(Mth.floor(position.x) >> 4, Mth.floor(position.z) >> 4);
        // The chunk holding the position and its eight neighbours.
        for (int x = center.x - 1; x <= center.x + 1; x++) for (int z = center.z - 1; z <= center.z + 1; z++) {
            // This gives nine chunks for each position. The set merges overlaps between nearby
            // positions.
            wanted.add(new ChunkPos(x, z));
        }
    }

    private String defenseSubLevelTicketKey() {
        final var containing = Sable.HELPER.getContaining(this);
        // The level must be non-null here. The key reads like "<dimension>:root:<packed pos>" or
        // "<dimension>:<sub-level id>:<packed pos>".
        return this.level.dimension().location() + ":" + (containing == null ? "root" : containing.getUniqueId())
                + ":" + worldPosition.asLong();
    }

    /**
     * State is cleared even when nothing was held, so the next maintain starts from an empty set.
     */
    private void releaseDefenseSubLevelTickets() {
        final var container = defenseSubLevelTicketContainer;
        final var key = defenseSubLevelTicketKey;
        if (container != null && key != null) {
            for (final UUID id : defenseSubLevelTicketIds) {
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.removeForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, key);
                }
            }
        }
        defenseSubLevelTicketIds.clear();
        defenseSubLevelTicketContainer = null;
        defenseSubLevelTicketKey = null;
    }

    private void releaseDefenseRootTickets() {
        final var ticketLevel = defenseVehicleTicketLevel;
        if (ticketLevel != null) {
            for (final var chunk : defenseVehicleTicketChunks) ticketLevel.getChunkSource().removeRegionTicket(
                    DEFENSE_VEHICLE_TICKET, chunk, 0, defenseVehicleTicketOwner, true);
        }
        defenseVehicleTicketChunks.clear();
        defenseVehicleTicketLevel = null;
    }

    private void releaseDefenseVehicleTickets() {
        releaseDefenseSubLevelTickets();
        releaseDefenseRootTickets();
    }

    /**
     * Keeps every bound bearing maintained and feeds each aim cluster's measured directions to
     * its yaw and pitch bearings.
     */
    private void maintainBoundBearings() {
        yawBearings.forEach(ref -> maintainBearing(ref, true));
        pitchBearings.forEach(ref -> maintainBearing(ref, false));
        // Clear the azimuth observations of every yaw bearing before the clusters refill them.
        for (BindingRef yaw : yawBearings) if (yaw.resolve(level) instanceof SwivelBearingBlockEntity bearing) {
            BearingStabilizer.maintainAzimuthObservations(bearing, List.of());
        }
        for (final var cluster : aimClusters(turretGroups())) {
            final var rays = cluster.stream().map(this::measureAimReference).filter(Objects::nonNull).toList();
            // The cluster's shared direction is the average of its measured rays.
            final var sharedAim = averageDirections(rays.stream().map(AimReference::direction).toList());
            // A cluster whose rays give no shared direction feeds none of its bearings.
            if (sharedAim == null) continue;
            // Observations are only passed on when every ray has a body.
            final var observations = rays.stream().filter(ray -> ray.bodyId() != null)
                    .map(ray -> new BearingStabilizer.AzimuthObservation(ray.bodyId(), ray.direction()))
                    .toList();
            // A yaw bearing shared by several groups of the cluster is fed only once.
            final Set<BindingRef> observedYaw = new HashSet<>();
            for (final var group : cluster) {
                if (group.yaw() != null && observedYaw.add(group.yaw())) {
                    // Observations are all or nothing. If any ray lacks a body, the yaw bearing
                    // gets an empty list.
                    final var azimuth = observations.size() == rays.size() ? observations : List.<BearingStabilizer.AzimuthObservation>of();
                    final CustomBearingEntity custom = group.yaw().resolveCustomBearing(this.level);
                    if (custom != null) {
                        custom.fireControl().observe(this, sharedAim, null, azimuth);
                    } else if (group.yaw().resolve(this.level) instanceof SwivelBearingBlockEntity bearing) {
                        BearingStabilizer.maintainDirectionReference(bearing, sharedAim);
                        BearingStabilizer.maintainAzimuthObservations(bearing, azimuth);
                    }
                }
                // Each pitch bearing gets its own group's measured ray.
                final var measured = measureAimReference(group);
                if (measured == null || group.pitch() == null) continue;
                final CustomBearingEntity custom = group.pitch().resolveCustomBearing(this.level);
                if (custom != null) {
                    custom.fireControl().observe(this, measured.direction(), measured.bodyId(), List.of());
                    continue;
                }
                if (group.pitch().resolve(this.level) instanceof SwivelBearingBlockEntity bearing) {
                    BearingStabilizer.maintainDirectionReference(bearing, measured.direction(), measured.bodyId());
                }
            }
        }
    }

    /** Returns every bound bearing to its captured neutral angle. */
    private void returnBearingsToNeutral() {
        yawBearings.forEach(ref -> returnBearingToNeutral(ref, true));
        pitchBearings.forEach(ref -> returnBearingToNeutral(ref, false));
    }

    private void returnBearingToNeutral(@Nullable BindingRef ref, boolean azimuth) {
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            maintainBearing(ref, azimuth);
            // Neutral is commanded only after an angle was captured. The maintain call just above
            // may capture it on this tick.
            Double neutral = bearingNeutralAngles.get(ref);
            if (neutral != null) custom.fireControl().neutral(this, neutral);
            return;
        }
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        maintainBearing(ref, azimuth);
        final PreviewBearingSettings bearingSettings =
                getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        final Double neutral = bearingNeutralAngles.get(ref);
        if (neutral != null) BearingStabilizer.commandPhysicalNeutral(bearing, azimuth,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset(), neutral);
    }

    private void maintainBearing(@Nullable BindingRef ref, boolean azimuth) {
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            final PreviewBearingSettings bearingSettings =
                    getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
            custom.fireControl().maintain(this, customStabilizerSettings(azimuth, bearingSettings));
            // The neutral angle is captured once, on the first maintain that reads a finite angle.
            // Later calls keep it, and setChanged marks the entity to be saved.
            if (!bearingNeutralAngles.containsKey(ref)) {
                double current = custom.fireControl().currentAngle();
                if (Double.isFinite(current)) {
                    bearingNeutralAngles.put(ref, current);
                    setChanged();
                }
            }
            return;
        }
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        PreviewBearingSettings bearingSettings = getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        BearingStabilizer.setImplementation(bearing, true);
        // Yaw limits are set only for azimuth bearings.
        if (azimuth) BearingStabilizer.setYawLimits(bearing, bearingSettings.limits());
        BearingStabilizer.maintainBinding(bearing, azimuth, true, false, false,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset());
        if (!bearingNeutralAngles.containsKey(ref)) {
            double angle = BearingStabilizer.capturePhysicalJointAngle(bearing);
            if (Double.isFinite(angle)) {
                bearingNeutralAngles.put(ref, angle);
                setChanged();
            }
        }
        BlockPos plate = bearing.getPlatePos();
        // Head hiding applies only when the plate's block entity implements BearingHeadVisibility.
        if (plate != null && bearing.getLevel().getBlockEntity(plate) instanceof BearingHeadVisibility visibility) {
            visibility.stabilizedTurret$setBearingHeadHidden(bearingSettings.headHidden());
        }
    }

    private static CustomBearingFireControl.Settings customStabilizerSettings(boolean azimuth,
                                                                             PreviewBearingSettings settings) {
        // The settings' offset is not passed to custom bearings.
        return new CustomBearingFireControl.Settings(azimuth, false, true,
                settings.speed(), settings.depression(),
                settings.elevation(), settings.limits());
    }
}
