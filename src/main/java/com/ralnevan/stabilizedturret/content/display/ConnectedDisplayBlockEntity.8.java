package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ForwardIndicatorCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Display block entity that keeps bindings to bearings, weapons, launchers and transponders,
 * tracks radar contacts and cruise strike targets, and pushes state changes to clients.
 */
public final class ConnectedDisplayBlockEntity extends BlockEntity {
private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final Map<BindingRef, Vec3> pitchOffsets = new HashMap<>();
    private final Map<BindingRef, PreviewBearingSettings> previewBearingSettings = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    private final List<BindingRef> ballisticLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    private List<Contact> contacts = List.of();
    private Set<MianbaoCruiseMissileCompat.Type> availableCruiseTypes = Set.of();
    private Set<MianbaoBallisticMissileCompat.Type> availableBallisticTypes = Set.of();
    private final List<CruiseStrikeTarget> cruiseStrikeTargets = new ArrayList<>();
    private int cruiseSalvoCapacity;
    private MianbaoCruiseMissileCompat.Type selectedCruiseType = MianbaoCruiseMissileCompat.Type.CRUISE;
    private MianbaoBallisticMissileCompat.Type selectedBallisticType = MianbaoBallisticMissileCompat.Type.NATIVE;
    @Nullable
    private Vec3 manualAimPoint;
    private double radarRange = 2000.0;
private int mapResolution = 256;
    @Nullable
    private TargetKey selectedTarget;
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();
    /**
     * Long.MIN_VALUE marks that no availability check has run.
     */
    private long lastCruiseAvailabilityCheck = Long.MIN_VALUE;
    private List<Set<UUID>> cachedTopology = List.of();
    private Set<UUID> cachedTopologyIds = Set.of();
    /**
     * Long.MIN_VALUE marks that no topology has been cached.
     */
    private long cachedTopologyAt = Long.MIN_VALUE;

    /**
     * A null targetKey marks a strike on a fixed map point rather than a contact.
     */
    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {
        @Nullable
        public TargetKey targetKey() {
            return targetKey;
        }
    }

    public record TargetKey(UUID id, boolean living) {}

    @Nullable
    private Vec3 measuredWeaponDirection() {
        // Priority: the first cannon mount that reports an assembled direction, then the first air
        // defense launcher, then the forward indicator.
        for (BindingRef cannonMount : cannonMounts) {
            Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, cannonMount);
            if (direction != null) return direction;
        }
        BindingRef launcher = aaLaunchers.isEmpty() ? null : aaLaunchers.get(0);
        Vec3 direction = launcher == null ? null : MianbaoAirDefenseCompat.getLauncherDirection(level, launcher);
        return direction != null ? direction
                : ForwardIndicatorCompat.worldDirection(level, bindings.get(BindingSlot.FORWARD_INDICATOR));
    }

    @Nullable
    private Vec3 measuredWeaponOrigin() {
        for (BindingRef cannonMount : cannonMounts) {
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, cannonMount);
            if (muzzle != null) return muzzle;
        }
        Vec3 origin = aaLaunchers.isEmpty() ? null
                : MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, aaLaunchers.get(0));
        if (origin != null) return origin;
        BindingRef indicator = bindings.get(BindingSlot.FORWARD_INDICATOR);
        // Returns null when no forward indicator is present.
        return ForwardIndicatorCompat.isPresent(level, indicator) ? indicator.worldCenter(level) : null;
    }

    private void setCannonFire(boolean active) {
        for (BindingRef cannonMount : cannonMounts) CannonMountCompat.setAutomaticFire(level, cannonMount, active);
    }


    private boolean clearOfOwnStructure(Vec3 from, Vec3 toward) {
        if (level == null || from == null || toward == null) return false;
        // Only the first 32 blocks toward the target are tested. For a target 100 blocks away,
        // only the 32 nearest the origin are checked.
        toward = limitSegment(from, toward, 32.0);
        SubLevelContainer container = SubLevelContainer.getContainer((net.minecraft.world.level.Level) level);
        // Each sub-level of the turret's own structure is tested in its own frame. Both endpoints
        // are moved into plot coordinates with the inverse pose before clipping.
        for (UUID id : ownStructureIds(subLevelTopology(level == null ? 0L : level.getGameTime()))) {
            SubLevel subLevel = container.getSubLevel(id);
            if (subLevel == null || subLevel.isRemoved()) continue;
            Vector3d localFrom = new Vector3d(from.x, from.y, from.z);
            Vector3d localTo = new Vector3d(toward.x, toward.y, toward.z);
            subLevel.logicalPose().transformPositionInverse(localFrom);
            subLevel.logicalPose().transformPositionInverse(localTo);
            Vec3 start = new Vec3(localFrom.x, localFrom.y, localFrom.z);
            Vec3 end = new Vec3(localTo.x, localTo.y, localTo.z);
            // An unloaded chunk anywhere on the segment counts as blocked.
            if (!isSegmentLoaded(subLevel.getLevel(), start, end)) return false;
            ClipContext clip = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty());
            // Any collider hit blocks the line; fluids are ignored.
            if (subLevel.getLevel().clip(clip).getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    private static Vec3 limitSegment(Vec3 from, Vec3 to, double maxDistance) {
        Vec3 segment = to.subtract(from);
        double lengthSq = segment.lengthSqr();
        double limit = Math.max(0.0, maxDistance);
        // Non-finite or near-zero segments collapse to the start point, so the later clip has zero
        // length.
        if (!Double.isFinite(lengthSq) || !Double.isFinite(limit) || lengthSq <= 1.0E-12) return from;
        if (lengthSq <= limit * limit) return to;
        // For example, from (0,0,0) to (0,0,100) with a limit of 32 this returns (0,0,32).
        return from.add(segment.scale(limit / Math.sqrt(lengthSq)));
    }

    private static boolean isSegmentLoaded(net.minecraft.world.level.Level level, Vec3 from, Vec3 to) {
        if (level == null || !Double.isFinite(from.x) || !Double.isFinite(from.y) || !Double.isFinite(from.z)
                || !Double.isFinite(to.x) || !Double.isFinite(to.y) || !Double.isFinite(to.z)) return false;
        Vec3 segment = to.subtract(from);
        // Sample points are at most 4 blocks apart and always include both ends. A 10-block
        // segment gives 3 steps, checking 0, 3.33, 6.67 and 10.
        int samples = Math.max(1, Mth.ceil(segment.length() / 4.0));
        for (int sample = 0; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            // Flooring before >> 4 puts negative coordinates in the right chunk; -1 gives chunk
            // -1, not 0.
            int chunkX = Mth.floor(Mth.lerp(progress, from.x, to.x)) >> 4;
            int chunkZ = Mth.floor(Mth.lerp(progress, from.z, to.z)) >> 4;
            if (!level.hasChunk(chunkX, chunkZ)) return false;
        }
        return true;
    }

    /**
     * The direct ids are the containing sub-level plus the sub-level of every binding. Any
     * topology group touching one of them is added whole.
     */
    private Set<UUID> ownStructureIds(List<Set<UUID>> topology) {
        Set<UUID> direct = new HashSet<>();
        SubLevel containing = Sable.HELPER.getContaining(this);
        if (containing != null) direct.add(containing.getUniqueId());
        bindings.values().forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        yawBearings.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        pitchBearings.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        cannonMounts.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        aaLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        cruiseLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        ballisticLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        iffTransponders.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        Set<UUID> own = new HashSet<>(direct);
        for (Set<UUID> topologyGroup : topology) {
            if (topologyGroup.stream().anyMatch(direct::contains)) own.addAll(topologyGroup);
        }
        return own;
    }

    private List<Set<UUID>> subLevelTopology(long time) {
        SubLevelContainer container = SubLevelContainer.getContainer((net.minecraft.world.level.Level) level);
        List<SubLevel> registered = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) continue;
            registered.add(subLevel);
        }
        Set<UUID> registeredIds = registered.stream().map(SubLevel::getUniqueId).collect(Collectors.toSet());
        // Reuse the cached grouping only when it is under 100 ticks old, time has not gone
        // backwards, and the live sub-level ids are identical. Adding or removing a sub-level
        // forces a rebuild. A change in joins with the same ids shows up only after 100 ticks.
        if (cachedTopologyAt != Long.MIN_VALUE && time >= cachedTopologyAt
                && time - cachedTopologyAt < 100L && cachedTopologyIds.equals(registeredIds)) {
            return cachedTopology;
        }

        // Union-find over sub-levels joined by connected chains or assembled swivel bearings.
        Map<UUID, UUID> parents = new HashMap<>();
        // Every id starts as its own root.
        registeredIds.forEach(id -> parents.put(id, id));
        for (SubLevel subLevel : registered) {
            for (SubLevel connected : SubLevelHelper.getConnectedChain(subLevel)) {
                // Links to sub-levels outside the registered set are skipped, so union only ever
                // sees keys already present in parents.
                if (connected != null && registeredIds.contains(connected.getUniqueId())) {
                    union(parents, subLevel.getUniqueId(), connected.getUniqueId());
                }
            }
            for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                if (actor instanceof SwivelBearingBlockEntity bearing
                        && bearing.isAssembled() && bearing.getSubLevelID() != null
                        && registeredIds.contains(bearing.getSubLevelID())) {
                    union(parents, subLevel.getUniqueId(), bearing.getSubLevelID());
                }
            }
        }
        Map<UUID, Set<UUID>> groups = new LinkedHashMap<>();
        // Groups are keyed by final root, so each registered id lands in exactly one group.
        registeredIds.forEach(id -> groups.computeIfAbsent(find(parents, id), ignored -> new HashSet<>()).add(id));
        // Immutable copies let the same cached list be handed out on repeated calls.
        cachedTopology = groups.values().stream().map(Set::copyOf).toList();
        cachedTopologyIds = Set.copyOf(registeredIds);
        cachedTopologyAt = time;
        return cachedTopology;
    }

    private static UUID find(Map<UUID, UUID> parents, UUID value) {
        UUID parent = parents.get(value);
        // An id missing from the map is treated as its own root.
        if (parent == null || parent.equals(value)) return value;
        UUID root = find(parents, parent);
        // Path compression: each visited node points straight at the root afterwards.
        parents.put(value, root);
        return root;
    }

    private static void union(Map<UUID, UUID> parents, UUID left, UUID right) {
        UUID leftRoot = find(parents, left);
        UUID rightRoot = find(parents, right);
        // The right tree is attached under the left root.
        if (!leftRoot.equals(rightRoot)) parents.put(rightRoot, leftRoot);
    }

    private static AABB projectBounds(net.minecraft.world.level.Level level, AABB bounds) {
        AABB result = null;
        // Bits 0, 1 and 2 of i pick min or max on X, Y and Z, covering all 8 corners. The result
        // is the axis-aligned box around the projected corners.
        for (int i = 0; i < 8; i++) {
            Vec3 position = Sable.HELPER.projectOutOfSubLevel(level,
                    new Vec3((i & 1) == 0 ? bounds.minX : bounds.maxX, (i & 2) == 0 ? bounds.minY : bounds.maxY,
                            (i & 4) == 0 ? bounds.minZ : bounds.maxZ));
            AABB point = new AABB(position, position);
            result = result == null ? point : union(result, point);
        }
        return result == null ? bounds : result;
    }

    private void updateCruiseAvailability() {
        updateCruiseAvailability(false);
    }

    private void updateCruiseAvailability(boolean force) {
        if (level == null || level.isClientSide) return;
        long time = level.getGameTime();
        // Throttled to once per 10 ticks unless forced. Long.MIN_VALUE means no check has run yet.
        if (!force && lastCruiseAvailabilityCheck != Long.MIN_VALUE
                && time - lastCruiseAvailabilityCheck < 10) return;
        lastCruiseAvailabilityCheck = time;

        EnumSet<MianbaoCruiseMissileCompat.Type> found = EnumSet.noneOf(MianbaoCruiseMissileCompat.Type.class);
        for (BindingRef launcher : cruiseLaunchers) {
            MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.availableType(level, launcher);
            if (type != null) found.add(type);
        }
        // An empty result becomes Set.of() so that it equals the initial empty state and does not
        // count as a change.
        Set<MianbaoCruiseMissileCompat.Type> next = found.isEmpty() ? Set.of() : Set.copyOf(found);
        EnumSet<MianbaoBallisticMissileCompat.Type> foundBallistic =
                EnumSet.noneOf(MianbaoBallisticMissileCompat.Type.class);
        for (BindingRef launcher : ballisticLaunchers) {
            MianbaoBallisticMissileCompat.Type type =
                    MianbaoBallisticMissileCompat.availableType(level, launcher);
            if (type != null) foundBallistic.add(type);
        }
        Set<MianbaoBallisticMissileCompat.Type> nextBallistic =
                foundBallistic.isEmpty() ? Set.of() : Set.copyOf(foundBallistic);
        int nextCapacity = 0;
        // Capacity is the number of cruise launchers holding the selected type.
        if (selectedCruiseType != null) {
            for (BindingRef launcher : cruiseLaunchers) {
                if (MianbaoCruiseMissileCompat.hasType(level, launcher, selectedCruiseType)) nextCapacity++;
            }
        }
        boolean changed = !next.equals(availableCruiseTypes) || !nextBallistic.equals(availableBallisticTypes)
                || cruiseSalvoCapacity != nextCapacity;
        availableCruiseTypes = next;
        availableBallisticTypes = nextBallistic;
        cruiseSalvoCapacity = nextCapacity;
        // If the selected type is no longer offered, the first enum constant still available is
        // chosen. When nothing is available, the selection is left as is.
        if (!availableCruiseTypes.isEmpty() && !availableCruiseTypes.contains(selectedCruiseType)) {
            selectedCruiseType = MianbaoCruiseMissileCompat.Type.values()[0];
            for (MianbaoCruiseMissileCompat.Type type : MianbaoCruiseMissileCompat.Type.values()) {
                if (availableCruiseTypes.contains(type)) {
                    selectedCruiseType = type;
                    break;
                }
            }
            changed = true;
        }
        if (!availableBallisticTypes.isEmpty() && !availableBallisticTypes.contains(selectedBallisticType)) {
            for (MianbaoBallisticMissileCompat.Type type : MianbaoBallisticMissileCompat.Type.values()) {
                if (availableBallisticTypes.contains(type)) {
                    selectedBallisticType = type;
                    changed = true;
                    break;
                }
            }
        }
        // Recounted because the selected type may have just changed.
        int capacity = 0;
        for (BindingRef launcher : cruiseLaunchers) {
            if (MianbaoCruiseMissileCompat.hasType(level, launcher, selectedCruiseType)) capacity++;
        }
        if (cruiseSalvoCapacity != capacity) {
            cruiseSalvoCapacity = capacity;
            changed = true;
        }
        // A drop in capacity removes the most recently added targets first.
        changed |= trimCruiseStrikeTargets();
        if (changed) sync();
    }

    private void toggleCruiseStrikeTarget(@Nullable TargetKey key, Vec3 point) {
        int existing = -1;
        for (int index = 0; index < cruiseStrikeTargets.size(); index++) {
            CruiseStrikeTarget target = cruiseStrikeTargets.get(index);
            // Keyed targets match by key. Point targets match within max(2, radarRange / max(64,
            // mapResolution)) blocks. With 2000 and 256 that is about 7.8 blocks, compared
            // squared.
            boolean matches = key != null ? key.equals(target.targetKey())
                    : target.targetKey() == null && target.point().distanceToSqr(point) <=
                    Math.pow(Math.max(2.0, radarRange / Math.max(64.0, mapResolution)), 2.0);
            if (matches) {
                existing = index;
                break;
            }
        }
        if (existing >= 0) {
            cruiseStrikeTargets.remove(existing);
        } else if (cruiseStrikeTargets.size() < cruiseSalvoCapacity) {
            cruiseStrikeTargets.add(new CruiseStrikeTarget(key, point));
        }
        if (cruiseStrikeTargets.isEmpty()) {
            selectedTarget = null;
            manualAimPoint = null;
            return;
        }
        // The newest target drives the selection; a manual aim point is set only for an unkeyed
        // point target.
        CruiseStrikeTarget last = cruiseStrikeTargets.get(cruiseStrikeTargets.size() - 1);
        selectedTarget = last.targetKey();
        manualAimPoint = last.targetKey() == null ? last.point() : null;
    }

    private boolean trimCruiseStrikeTargets() {
        boolean changed = false;
        int capacity = Math.max(0, cruiseSalvoCapacity);
        while (cruiseStrikeTargets.size() > capacity) {
            cruiseStrikeTargets.remove(cruiseStrikeTargets.size() - 1);
            changed = true;
        }
        return changed;
    }

    private void removeInvalidBindings() {
        if (level == null) return;
        boolean changed = bindings.entrySet().removeIf(entry -> !entry.getValue().isSameTarget(level));
        changed |= yawBearings.removeIf(ref -> !ref.isSameTarget(level));
        changed |= pitchBearings.removeIf(ref -> !ref.isSameTarget(level));
        // These maps are pruned by membership in the bearing lists, so this must run after those
        // lists are pruned.
        pitchOffsets.keySet().removeIf(ref -> !pitchBearings.contains(ref));
        previewBearingSettings.keySet().removeIf(
                ref -> !pitchBearings.contains(ref) && !yawBearings.contains(ref));
        bearingNeutralAngles.keySet().removeIf(
                ref -> !pitchBearings.contains(ref) && !yawBearings.contains(ref));
        changed |= cannonMounts.removeIf(ref -> !ref.isSameTarget(level));
        // Air defense launchers are checked with the compat presence test instead of isSameTarget.
        changed |= aaLaunchers.removeIf(ref -> !MianbaoAirDefenseCompat.isBoundLauncherPresent(level, ref));
        changed |= cruiseLaunchers.removeIf(ref -> !ref.isSameTarget(level));
        // Ballistic launchers must also still have a block state that is a binding target.
        changed |= ballisticLaunchers.removeIf(ref ->
                !MianbaoBallisticMissileCompat.isBindingTarget(level.getBlockState(ref.pos()))
                        || !ref.isSameTarget(level));
        changed |= iffTransponders.removeIf(ref -> !ref.isSameTarget(level));
        if (changed) {
            // Clearing the timestamp makes the next availability update rescan right away.
            lastCruiseAvailabilityCheck = Long.MIN_VALUE;
            sync();
        }
    }

    private void updateContacts(List<Contact> next) {
        // Skipping equal lists avoids a block update on every unchanged refresh.
        if (contacts.equals(next)) return;
        contacts = next;
        sync();
    }

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbors and sends the update to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    private static AABB union(AABB a, AABB b) {
        return new AABB(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
                Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ));
    }

}
