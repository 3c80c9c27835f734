package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ForwardIndicatorCompat;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.iff.IffIdentification;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlockEntity extends BlockEntity {

    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();

    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();

    private List<Contact> contacts = List.of();
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    private double automaticMissileDefenseRange;

    private double cannonFireRange = 600D;
    private double depressionLimit = 20D;
    private double elevationLimit = 45D;

    @Nullable
    private TargetKey selectedTarget;

    private List<TurretGroup> cachedTurretGroups = List.of();
    private long cachedTurretGroupsAt = Long.MIN_VALUE;
    private int cachedTurretTopologyHash;

    private record TurretGroup(@Nullable BindingRef yaw, @Nullable BindingRef pitch, List<BindingRef> cannonMounts,
            List<BindingRef> aaLaunchers, @Nullable BindingRef forwardIndicator) {
    }

    public record TargetKey(UUID id, boolean living) {
    }

    private record AimSolution(Vec3 target, @Nullable Vec3 launchDirection) {
    }

    /**
     * Skips null and near-zero vectors. Returns null when nothing is left or the sum cancels out,
     * for example (1,0,0) and (-1,0,0).
     */
    @Nullable
    private static Vec3 averageDirections(List<Vec3> directions) {
        Vec3 sum = Vec3.ZERO;
        for (Vec3 direction : directions)
            if (direction != null && direction.lengthSqr() >= 1.0E-8D)
                sum = sum.add(direction);
        return sum.lengthSqr() < 1.0E-8D ? null : sum.normalize();
    }

    /**
     * Each cluster starts from the first remaining group and collects every other group that
     * shares its yaw bearing. A group with no yaw always forms a single-group cluster.
     * LinkedHashSet keeps the input order, so cluster order follows group order.
     */
    private List<List<TurretGroup>> aimClusters(List<TurretGroup> groups) {
        List<List<TurretGroup>> clusters = new ArrayList<>();
        java.util.Set<TurretGroup> remaining = new LinkedHashSet<>(groups);
        while (!remaining.isEmpty()) {
            TurretGroup seed = remaining.iterator().next();
            List<TurretGroup> cluster = new ArrayList<>();
            cluster.add(seed);
            remaining.remove(seed);
            java.util.Set<BindingRef> yaws = new java.util.HashSet<>();
            if (seed.yaw() != null)
                yaws.add(seed.yaw());
            boolean expanded;
            do {
                expanded = false;
                var it = remaining.iterator();
                while (it.hasNext()) {
                    TurretGroup candidate = it.next();
                    if (candidate.yaw() == null || !yaws.contains(candidate.yaw()))
                        continue;
                    cluster.add(candidate);
                    yaws.add(candidate.yaw());
                    it.remove();
                    expanded = true;
                }
            } while (expanded);
            clusters.add(List.copyOf(cluster));
        }
        return List.copyOf(clusters);
    }

    @Nullable
    private Contact selectedContact() {
        if (selectedTarget == null)
            return null;
        for (Contact contact : contacts)
            if (selectedTarget.equals(contact.key()))
                return contact;
        return null;
    }

    @Nullable
    private Contact nextAutomaticContact(@Nullable TargetKey previous) {
        List<Contact> eligible = contacts.stream().filter(this::canAutomaticallyAttack).toList();
        if (eligible.isEmpty())
            return null;
        if (previous == null)
            return eligible.get(0);
        for (int index = 0; index < eligible.size(); index++)
            if (previous.equals(eligible.get(index).key()))
                return eligible.get((index + 1) % eligible.size());
        return eligible.get(0);
    }

    @Nullable
    private Contact nextMissileThreat() {
        return contacts.stream()
                .filter(this::isIncomingMissileThreat)
                .filter(contact -> AutoDefenseMissileGuidance.canLaunch(this, contact))
                .min(Comparator.comparingDouble(Contact::distance)
                        .thenComparing(Comparator.comparingDouble(Contact::closingRate).reversed()))
                .orElse(null);
    }

    @Nullable
    private Contact nextTrackedMissileThreat() {
        return contacts.stream()
                .filter(contact -> AutoDefenseMissileGuidance.hasLaunched(this, contact))
                .min(Comparator.comparingDouble(Contact::distance))
                .orElse(null);
    }

    /**
     * Closing rate must exceed 1, so receding or near-stationary missiles are ignored. Missiles
     * tagged with this display's cruise owner token, or tracked in cruiseTelemetry, are also
     * excluded.
     */
    private boolean isIncomingMissileThreat(Contact contact) {
        return contact != null && contact.missile()
                && contact.closingRate() > 1D
                && !isFriendlyFireControlMissile(contact)
                && !cruiseOwnershipToken().equals(findCruiseEntity(contact.key().id())
                        .map(entity -> entity.getPersistentData().getString("CreateFireControlCruiseOwner"))
                        .orElse(""))
                && !cruiseTelemetry.containsKey(contact.key().id())
                && AutoDefenseMissileGuidance.isThreatAlive(this, contact);
    }

    boolean isFriendlyFireControlMissile(@Nullable Contact contact) {
        if (contact == null || !contact.missile() || level == null)
            return false;
        Entity missile = findEntity(contact.key().id());
        if (missile == null)
            return false;
        java.util.Set<String> channels = IffIdentification.channelsForStructure(level, getOwnStructureIdsForIff());
        return FireControlMissileOwnership.isFriendly(level, channels, missile);
    }

    private boolean isWithinMissileDefenseRange(Contact contact) {
        // A range of zero or below means no distance limit.
        return contact != null
                && (automaticMissileDefenseRange <= 0D || contact.distance() <= automaticMissileDefenseRange);
    }

    private Optional<Entity> findCruiseEntity(UUID id) {
        return Optional.ofNullable(findEntity(id));
    }

    @Nullable
    private Entity findEntity(UUID id) {
        if (id == null || level == null)
            return null;
        Level rootLevel = SubLevelContainer.getContainer(level).getLevel();
        if (!(rootLevel instanceof ServerLevel root))
            return null;
        Entity entity = root.getEntity(id);
        if (entity == null)
            entity = MathematicalMissileManager.find(root, id);
        if (entity != null)
            return entity;
        for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel server))
                continue;
            entity = server.getEntity(id);
            if (entity != null)
                return entity;
        }
        return null;
    }

    /**
     * Missiles and creative-mode players are never chosen here. CRUISE and BALLISTIC never attack
     * automatically. Air defense uses a direct aim when no cannon mounts are bound, and a solved
     * aim otherwise.
     */
    private boolean canAutomaticallyAttack(Contact contact) {
        if (contact == null || contact.missile() || !isLivingContactAlive(contact)
                || isCreativePlayerContact(contact))
            return false;
        return switch (selectedWeapon) {
            case CANNON -> canAnyCannonAttack(contact);
            case AIR_DEFENSE -> !aaLaunchers.isEmpty()
                    && canReachPitch((cannonMounts.isEmpty()
                            ? directAim(contact)
                            : solveAim(contact)).launchDirection())
                    && clearLineToContact(measuredWeaponOrigin(), contact);
            case CRUISE, BALLISTIC -> false;
        };
    }

    private boolean isCreativePlayerContact(Contact contact) {
        if (contact == null || !contact.key().living())
            return false;
        Entity entity = findEntity(contact.key().id());
        return entity instanceof Player player && player.getAbilities().instabuild;
    }

    private boolean isFriendlyPlayerContact(Contact contact, java.util.Set<String> iffChannels) {
        if (contact == null || !contact.key().living())
            return false;
        Entity entity = findEntity(contact.key().id());
        if (!(entity instanceof Player player))
            return false;
        SubLevel containing = Sable.HELPER.getContaining(player);
        AABB worldBounds = containing == null ? player.getBoundingBox()
                : projectBounds(player.level(), player.getBoundingBox());
        return IffIdentification.isFriendlyPlayerContact(level, iffChannels, player,
                containing == null ? null : containing.getUniqueId(), worldBounds);
    }

    /**
     * Non-living contacts count as alive, so only living contacts can be filtered out by this
     * check.
     */
    private boolean isLivingContactAlive(Contact contact) {
        if (contact == null || !contact.key().living())
            return true;
        Entity entity = findEntity(contact.key().id());
        return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved();
    }

    /**
     * Passes only if at least one mount has an assembled cannon and a shot profile, can pitch to
     * the solved direction, and has a clear line. That line starts 0.75 blocks out along the
     * launch direction, not at the muzzle itself.
     */
    private boolean canAnyCannonAttack(Contact contact) {
        if (contact == null || !isCannonPointInRange(contact.center()))
            return false;
        for (BindingRef mount : cannonMounts) {
            if (!CannonMountCompat.hasAssembledCannon(level, mount))
                continue;
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
            if (profile == null)
                continue;
            AimSolution solution = solveAim(contact, profile);
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
            Vec3 direction = solution.launchDirection();
            if (muzzle != null && direction != null && direction.lengthSqr() > 1.0E-8D
                    && canReachPitch(direction, mount)
                    && clearLineToContact(muzzle.add(direction.normalize().scale(0.75D)), contact))
                return true;
        }
        return false;
    }

    private boolean isCannonPointInRange(@Nullable Vec3 target) {
        return target != null && cannonReferenceDistance(target) <= cannonFireRange;
    }

    /**
     * Measures from the display block's centre projected into world space. With no level it
     * returns infinity, so nothing is in range.
     */
    private double cannonReferenceDistance(@Nullable Vec3 target) {
        if (level == null || target == null)
            return Double.POSITIVE_INFINITY;
        Vec3 displayPosition = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
        return displayPosition.distanceTo(target);
    }

    /**
     * Elevation is atan2(y, horizontal) in degrees, with 0.25 degrees of slack at each limit. For
     * example, (1, 1, 0) gives 45 degrees and passes the default 45-degree elevation limit. With
     * no pitch bearings the display's own limits apply; otherwise any bound pitch bearing's
     * preview limits may accept the direction.
     */
    private boolean canReachPitch(@Nullable Vec3 direction) {
        if (direction == null || direction.lengthSqr() < 1.0E-8D)
            return false;
        Vec3 normalized = direction.normalize();
        double elevation = Math.toDegrees(Math.atan2(normalized.y, normalized.horizontalDistance()));
        if (pitchBearings.isEmpty())
            return elevation >= -depressionLimit - 0.25D && elevation <= elevationLimit + 0.25D;
        return pitchBearings.stream()
                .map(ref -> getPreviewBearingSettings(BindingSlot.PITCH, ref))
                .anyMatch(s -> elevation >= -s.depression() - 0.25D && elevation <= s.elevation() + 0.25D);
    }

    /**
     * Only the pitch bearings of groups that contain this mount are checked. If no group has one,
     * it falls back to the display-wide check. atan2 ignores vector length, so no normalising is
     * needed.
     */
    private boolean canReachPitch(@Nullable Vec3 direction, BindingRef mount) {
        if (direction == null || direction.lengthSqr() < 1.0E-8D)
            return false;
        double angle = Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance()));
        List<TurretGroup> groups = turretGroups().stream()
                .filter(g -> g.cannonMounts().contains(mount) && g.pitch() != null).toList();
        if (groups.isEmpty())
            return canReachPitch(direction);
        return groups.stream().map(g -> getPreviewBearingSettings(BindingSlot.PITCH, g.pitch()))
                .anyMatch(s -> angle >= -s.depression() - 0.25D && angle <= s.elevation() + 0.25D);
    }

    /**
     * Compares the angle through the dot product of unit vectors. A 5-degree tolerance needs a dot
     * of at least cos 5 degrees, about 0.9962. A missing or near-zero direction never counts as
     * aimed.
     */
    private boolean approximatelyAimed(BindingRef launcher, Vec3 requested, double toleranceDegrees) {
        Vec3 measured = MianbaoAirDefenseCompat.getLauncherDirection(level, launcher);
        if (measured == null || measured.lengthSqr() < 1.0E-8D || requested == null
                || requested.lengthSqr() < 1.0E-8D)
            return false;
        return measured.normalize().dot(requested.normalize()) >= Math.cos(Math.toRadians(toleranceDegrees));
    }

    private boolean isLauncherOnBoundAimingAssembly(BindingRef launcher) {
        return launcher != null && turretGroups().stream()
                .anyMatch(group -> group.aaLaunchers().contains(launcher));
    }

    /**
     * Groups are cached for under 10 game ticks and rebuilt sooner if the topology hash changes.
     * Long.MIN_VALUE marks "nothing cached"; with no level, now equals that marker, so the result
     * is never reused. The now >= cachedTurretGroupsAt test makes a clock that moves backwards
     * force a rebuild.
     */
    private List<TurretGroup> turretGroups() {
        long now = level == null ? Long.MIN_VALUE : level.getGameTime();
        int topologyHash = turretTopologyHash();
        // Reuse the cached grouping for a few ticks while the bound topology is unchanged.
        if (cachedTurretGroupsAt != Long.MIN_VALUE && now >= cachedTurretGroupsAt
                && now - cachedTurretGroupsAt < 10L && topologyHash == cachedTurretTopologyHash)
            return cachedTurretGroups;
        List<TurretGroup> result = new ArrayList<>();
        java.util.Set<BindingRef> usedYaw = new java.util.HashSet<>();
        // Pitch bearings are sorted first so closestParentBearing tie-breaks and group order stay
        // the same on every rebuild.
        List<BindingRef> sortedPitch = pitchBearings.stream().sorted(bindingOrder()).toList();
        Map<BindingRef, List<BindingRef>> mountsByPitch = new HashMap<>();
        Map<BindingRef, List<BindingRef>> launchersByPitch = new HashMap<>();
        java.util.Set<BindingRef> assignedMounts = new java.util.HashSet<>();
        java.util.Set<BindingRef> assignedLaunchers = new java.util.HashSet<>();
        BindingRef indicator = bindings.get(BindingSlot.FORWARD_INDICATOR);
        if (!ForwardIndicatorCompat.isPresent(level, indicator))
            indicator = null;
        BindingRef indicatorPitch = indicator == null ? null : closestParentBearing(indicator, sortedPitch);
        // Each mount and launcher goes to its nearest parent pitch bearing. Anything with no
        // reachable pitch bearing is left for the yaw-only pass below.
        for (BindingRef mount : cannonMounts) {
            BindingRef pitch = closestParentBearing(mount, sortedPitch);
            if (pitch != null) {
                mountsByPitch.computeIfAbsent(pitch, ignored -> new ArrayList<>()).add(mount);
                assignedMounts.add(mount);
            }
        }
        for (BindingRef launcher : aaLaunchers) {
            BindingRef pitch = closestParentBearing(launcher, sortedPitch);
            if (pitch != null) {
                launchersByPitch.computeIfAbsent(pitch, ignored -> new ArrayList<>()).add(launcher);
                assignedLaunchers.add(launcher);
            }
        }
        for (BindingRef pitch : sortedPitch) {
            BindingRef yaw = closestParentBearing(pitch, yawBearings);
            if (yaw != null)
                usedYaw.add(yaw);
            List<BindingRef> mounts = mountsByPitch.getOrDefault(pitch, List.of()).stream()
                    .sorted(bindingOrder()).toList();
            List<BindingRef> launchers = launchersByPitch.getOrDefault(pitch, List.of()).stream()
                    .sorted(bindingOrder()).toList();
            BindingRef groupIndicator = pitch.equals(indicatorPitch) ? indicator : null;
            // A pitch bearing with nothing on it and no indicator produces no group, but its yaw
            // still counts as used.
            if (mounts.isEmpty() && launchers.isEmpty() && groupIndicator == null)
                continue;
            result.add(new TurretGroup(yaw, pitch, mounts, launchers, groupIndicator));
        }
        BindingRef indicatorYaw = indicator != null && indicatorPitch == null
                ? closestParentBearing(indicator, yawBearings)
                : null;
        // Yaw bearings already used by a pitch group get no second, yaw-only group. Only devices
        // not assigned to a pitch are considered here.
        for (BindingRef yaw : yawBearings.stream().sorted(bindingOrder()).toList()) {
            if (usedYaw.contains(yaw))
                continue;
            List<BindingRef> mounts = cannonMounts.stream()
                    .filter(ref -> !assignedMounts.contains(ref))
                    .filter(ref -> yaw.equals(closestParentBearing(ref, yawBearings)))
                    .sorted(bindingOrder()).toList();
            List<BindingRef> launchers = aaLaunchers.stream()
                    .filter(ref -> !assignedLaunchers.contains(ref))
                    .filter(ref -> yaw.equals(closestParentBearing(ref, yawBearings)))
                    .sorted(bindingOrder()).toList();
            BindingRef groupIndicator = yaw.equals(indicatorYaw) ? indicator : null;
            if (mounts.isEmpty() && launchers.isEmpty() && groupIndicator == null)
                continue;
            result.add(new TurretGroup(yaw, null, mounts, launchers, groupIndicator));
        }
        // An indicator that fits no group still gets a home. With no groups at all, a placeholder
        // group is built from the first yaw and pitch in binding order. Otherwise the indicator
        // joins the first group that has no aim reference, and stays unassigned if every group has
        // one.
        if (indicator != null) {
            boolean assigned = false;
            for (TurretGroup group : result)
                if (indicator.equals(group.forwardIndicator()))
                    assigned = true;
            if (!assigned && result.isEmpty())
                result.add(new TurretGroup(
                        yawBearings.stream().sorted(bindingOrder()).findFirst().orElse(null),
                        sortedPitch.stream().findFirst().orElse(null), List.of(), List.of(), indicator));
            else if (!assigned)
                for (int index = 0; index < result.size(); index++) {
                    TurretGroup group = result.get(index);
                    if (measureAimReference(group) == null) {
                        result.set(index, new TurretGroup(group.yaw(), group.pitch(), group.cannonMounts(),
                                group.aaLaunchers(), indicator));
                        break;
                    }
                }
        }
        cachedTurretGroups = List.copyOf(result);
        cachedTurretGroupsAt = now;
        cachedTurretTopologyHash = topologyHash;
        return cachedTurretGroups;
    }

    /**
     * Folds in each bearing's assembled child sub-level id, so reassembling a bearing invalidates
     * the cached groups even when the bound lists are unchanged.
     */
    private int turretTopologyHash() {
        int hash = 31 * yawBearings.hashCode() + pitchBearings.hashCode();
        hash = 31 * hash + cannonMounts.hashCode();
        hash = 31 * hash + aaLaunchers.hashCode();
        hash = 31 * hash + Objects.hashCode(bindings.get(BindingSlot.FORWARD_INDICATOR));
        for (BindingRef ref : yawBearings)
            hash = 31 * hash + bearingChildHash(ref);
        for (BindingRef ref : pitchBearings)
            hash = 31 * hash + bearingChildHash(ref);
        return hash;
    }

    /**
     * Unassembled bearings, or bearings without a child id, contribute 0.
     */
    private int bearingChildHash(BindingRef ref) {
        return ref != null && ref.resolve(level) instanceof SwivelBearingBlockEntity bearing
                && bearing.isAssembled() && bearing.getSubLevelID() != null
                ? bearing.getSubLevelID().hashCode()
                : 0;
    }

    @Nullable
    private BindingRef closestParentBearing(BindingRef device, List<BindingRef> candidates) {
        return candidates.stream()
                .filter(ref -> bearingChildDistance(device, ref) != Integer.MAX_VALUE)
                .min(Comparator.comparingInt((BindingRef ref) -> bearingChildDistance(device, ref))
                        .thenComparing(bindingOrder()))
                .orElse(null);
    }

    /**
     * Counts connection hops from the bearing's child sub-level to the device's sub-level: 0 when
     * the device sits directly on the child, a weld distance when SynaxisWeldCompat reports one
     * (>= 0), otherwise a breadth-first count. Integer.MAX_VALUE means unreachable, and callers
     * filter on exactly that value.
     */
    private int bearingChildDistance(BindingRef device, BindingRef bearingRef) {
        if (device == null || device.subLevelId() == null || bearingRef == null)
            return Integer.MAX_VALUE;
        UUID childId = bearingRef.physicalBearingChildId(level);
        if (childId == null)
            return Integer.MAX_VALUE;
        if (childId.equals(device.subLevelId()))
            return 0;
        if (level instanceof ServerLevel serverLevel) {
            int weldedDistance = SynaxisWeldCompat.weldedDistance(serverLevel, childId, device.subLevelId());
            if (weldedDistance >= 0)
                return weldedDistance;
        }

        SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
        if (child == null || child.isRemoved())
            return Integer.MAX_VALUE;
        // Breadth-first search over sub-levels connected to the bearing's child.
        List<SubLevel> queue = new ArrayList<>();
        Map<UUID, Integer> distance = new HashMap<>();
        queue.add(child);
        distance.put(childId, 0);
        for (int index = 0; index < queue.size(); index++) {
            SubLevel current = queue.get(index);
            int currentDistance = distance.get(current.getUniqueId());
            for (BlockEntitySubLevelActor actor : current.getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null)
                    continue;
                for (SubLevel connected : dependencies) {
                    if (connected == null || connected.isRemoved())
                        continue;
                    UUID id = connected.getUniqueId();
                    // putIfAbsent marks each sub-level as visited, so cycles in the connection
                    // graph cannot loop forever. Because the search is breadth-first, the first
                    // match is the shortest path; a device two links away returns 2.
                    if (distance.putIfAbsent(id, currentDistance + 1) != null)
                        continue;
                    if (device.subLevelId().equals(id))
                        return currentDistance + 1;
                    queue.add(connected);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Orders by sub-level id text, then by packed block position, giving a stable total order for
     * sorting and tie-breaks.
     */
    private static Comparator<BindingRef> bindingOrder() {
        return Comparator.comparing((BindingRef ref) -> ref.subLevelId() == null ? "" : ref.subLevelId().toString())
                .thenComparingLong(ref -> ref.pos().asLong());
    }
}
