package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.GroundRadarEmitters;
import com.ralnevan.stabilizedturret.content.controller.RadarVisibility;
import com.ralnevan.stabilizedturret.content.controller.SableMissileFuze;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.IffIdentification;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    /**
     * Weak keys let a display drop out of this registry once it is garbage-collected. Callers
     * iterate over a Set.copyOf snapshot, so other displays can register or leave during a loop.
     */
    private static final Set<ConnectedDisplayBlockEntity> ACTIVE_DISPLAYS = Collections.newSetFromMap(new WeakHashMap<>());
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
    private final Map<TargetKey, Vec3> previousCenters = new HashMap<>();
    /**
     * LinkedHashMap keeps contacts in first-seen order.
     */
    private final Map<TargetKey, Contact> trackedContacts = new LinkedHashMap<>();
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();
    private final Map<UUID, BallisticTelemetry> ballisticTelemetry = new LinkedHashMap<>();
    /**
     * Always replaced as a whole list, never mutated in place, so getContact searches a stable
     * list.
     */
    private List<Contact> contacts = List.of();

    /** 可选的武器类别及其显示名。 */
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

    /** 设备视图；真正存储由各具体绑定列表承担。 */
    public record Device(BindingSlot slot, BindingRef ref) {
    }

    /** 目标身份和类型共存：同一个实体id可能既作为结构也作为生物接近。 */
    public record TargetKey(UUID id, boolean living) {
    }

    private final RadarVisibility radarVisibility = new RadarVisibility();
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    @Nullable
    private Vec3 manualAimPoint;
    private boolean scanStructureContacts = true;
    private boolean scanLivingContacts = true;
    private boolean scanMissileContacts = true;
    private boolean automaticMissileDefense;
    private double automaticMissileDefenseRange = 0.0;
    private double missileProximityRange = 5.0;
    private double radarRange = 2000.0;
    private double cannonFireRange = 600.0;
    private int mapUpdateIntervalSeconds = 30;
    private int mapResolution = 256;
    private double yawSpeed = 120.0;
    private double pitchSpeed = 90.0;
    private double depressionLimit = 20.0;
    private double elevationLimit = 45.0;
    private boolean yawReversed;
    private boolean pitchReversed;
    private Vec3 previousRadarOrigin;
    private Vec3 radarVelocity = Vec3.ZERO;

    @Nullable
    public Contact getContact(TargetKey key) {
        if (key == null) {
            return null;
        }
        for (Contact contact : contacts) {
            if (key.equals(contact.key())) {
                return contact;
            }
        }
        return null;
    }

    /** 巡航导弹推送实时状态；按 id 缓存，状态变化且为偶数 tick 时同步。 */
    public void updateCruiseTelemetry(CruiseTelemetry telemetry) {
        if (telemetry == null || level == null || level.isClientSide) {
            return;
        }

        CruiseTelemetry previous = cruiseTelemetry.put(telemetry.id(), telemetry);
        // The first update for an id always counts as a change, because previous is null. A change
        // is synced only on even ageTicks, so sync runs at most every other tick. A change made on
        // an odd tick waits for the next even-tick change.
        if (!telemetry.equals(previous) && (telemetry.ageTicks() & 1) == 0) {
            sync();
        }
    }

    public void removeCruiseTelemetry(UUID id) {
        // Sync only when an entry was actually removed. Unknown ids and null ids cause no traffic.
        if (id == null || cruiseTelemetry.remove(id) == null) {
            return;
        }

        sync();
    }

    /** 弹道导弹遥测，以 id 为键缓存。 */
    public void updateBallisticTelemetry(BallisticTelemetry telemetry) {
        if (telemetry == null || level == null || level.isClientSide) {
            return;
        }

        BallisticTelemetry previous = ballisticTelemetry.put(telemetry.id(), telemetry);
        if (!telemetry.equals(previous) && (telemetry.ageTicks() & 1) == 0) {
            sync();
        }
    }

    public void removeBallisticTelemetry(UUID id) {
        if (id == null || ballisticTelemetry.remove(id) == null) {
            return;
        }

        sync();
    }

    /** 给 GUI 的快照；调用方不能修改内部绑定。 */
    public List<Device> getDevices() {
        List<Device> result = new ArrayList<>();
        bindings.forEach((slot, ref) -> result.add(new Device(slot, ref)));
        yawBearings.forEach(ref -> result.add(new Device(BindingSlot.YAW, ref)));
        pitchBearings.forEach(ref -> result.add(new Device(BindingSlot.PITCH, ref)));
        cannonMounts.forEach(ref -> result.add(new Device(BindingSlot.CANNON_MOUNT, ref)));
        aaLaunchers.forEach(ref -> result.add(new Device(BindingSlot.AA_MISSILE_LAUNCHER, ref)));
        cruiseLaunchers.forEach(ref -> result.add(new Device(BindingSlot.CRUISE_MISSILE_LAUNCHER, ref)));
        ballisticLaunchers.forEach(ref -> result.add(new Device(BindingSlot.BALLISTIC_MISSILE_LAUNCHER, ref)));
        iffTransponders.forEach(ref -> result.add(new Device(BindingSlot.IFF_TRANSPONDER, ref)));
        // The list is immutable. Devices from the single-slot map come first, in HashMap order,
        // followed by the list-backed slots in this fixed order.
        return List.copyOf(result);
    }

    boolean hasBindings() {
        return !bindings.isEmpty() || !yawBearings.isEmpty() || !pitchBearings.isEmpty()
                || !cannonMounts.isEmpty() || !aaLaunchers.isEmpty()
                || !cruiseLaunchers.isEmpty() || !ballisticLaunchers.isEmpty()
                || !iffTransponders.isEmpty();
    }

    /** 是否有任何偏离默认值的配置。 */
    boolean hasConfiguredSettings() {
        // Doubles are compared with a 0.01 tolerance so rounding from the GUI does not count as a
        // change. automaticMissileDefenseRange and missileProximityRange are compared exactly.
        return automaticMissileDefense
                || !previewBearingSettings.isEmpty()
                || automaticMissileDefenseRange != 0.0
                || missileProximityRange != 5.0
                || !scanStructureContacts
                || !scanLivingContacts
                || !scanMissileContacts
                || Math.abs(radarRange - 2000.0) >= 0.01
                || Math.abs(cannonFireRange - 600.0) >= 0.01
                || Math.abs(yawSpeed - 120.0) >= 0.01
                || Math.abs(pitchSpeed - 90.0) >= 0.01
                || Math.abs(depressionLimit - 20.0) >= 0.01
                || Math.abs(elevationLimit - 45.0) >= 0.01
                || mapUpdateIntervalSeconds != 30
                || mapResolution != 256
                || selectedWeapon != WeaponCategory.CANNON
                || manualAimPoint != null
                || yawReversed
                || pitchReversed;
    }

    public boolean isBound(BindingRef ref) {
        return bindings.containsValue(ref) || yawBearings.contains(ref) || pitchBearings.contains(ref)
                || cannonMounts.contains(ref) || aaLaunchers.contains(ref)
                || cruiseLaunchers.contains(ref) || ballisticLaunchers.contains(ref)
                || iffTransponders.contains(ref);
    }

    public List<BindingRef> getIffTransponderBindings() {
        return List.copyOf(iffTransponders);
    }

    /** 返回本结构所含 sub-level 的 id，供 IFF 识别使用。 */
    public Set<UUID> getOwnStructureIdsForIff() {
        if (level == null) {
            return Set.of();
        }
        return Set.copyOf(ownStructureIds(subLevelTopology(level.getGameTime())));
    }

    /** 优先读取真实预览体的偏移量，其次是保存的设置。 */
    public Vec3 getPitchOffset(BindingRef ref) {
        // Offsets are looked up in this order: the live custom bearing, then the stored settings,
        // then pitchOffsets, then ZERO.
        CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(level);
        if (custom != null) {
            return custom.settings().offset();
        }
        if (previewBearingSettings.containsKey(ref)) {
            return previewBearingSettings.get(ref).offset();
        }
        return ref == null ? Vec3.ZERO : pitchOffsets.getOrDefault(ref, Vec3.ZERO);
    }

    /** 返回轴设置，缺省时按当前默认值生成；存在预览体时使用其偏移量。 */
    public PreviewBearingSettings getPreviewBearingSettings(BindingSlot slot, BindingRef ref) {
        PreviewBearingSettings stored = previewBearingSettings.get(ref);
        boolean yaw = slot == BindingSlot.YAW;
        if (stored == null) {
            // Yaw defaults use fixed 90/89 limits and no offset. Pitch defaults come from the
            // display-wide depression and elevation limits.
            stored = new PreviewBearingSettings(
                    yaw ? 90.0 : depressionLimit,
                    yaw ? 89.0 : elevationLimit,
                    yaw ? yawSpeed : pitchSpeed,
                    yaw ? yawReversed : pitchReversed,
                    false,
                    yaw ? Vec3.ZERO : getPitchOffset(ref),
                    YawLimits.UNLIMITED);
        }
        CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(level);
        // A live custom bearing always overrides both the offset and the pivot offset.
        return custom == null ? stored
                : stored.withOffsets(custom.settings().offset(), custom.settings().pivotOffset());
    }

    /** 校验并保存本轴设置，同时写入预览体。 */
    public void setPreviewBearingSettings(
            BindingSlot slot, BindingRef ref, PreviewBearingSettings settings) {
        // Only YAW and PITCH slots have settings. Any other slot gets an empty list, so the
        // contains check rejects it.
        List<BindingRef> refs = slot == BindingSlot.YAW ? yawBearings
                : slot == BindingSlot.PITCH ? pitchBearings : List.of();
        // Non-finite input is rejected before clamping, because clamping cannot repair NaN.
        if (level == null || !refs.contains(ref) || !ref.isSameTarget(level)
                || !settings.finite()) {
            return;
        }
        PreviewBearingSettings s = settings.clamped();
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            custom.fireControl().setOffsets(s.offset(), s.pivotOffset());
        }
        // The stored copy keeps a null pivot offset. The pivot is read back only from a live
        // custom bearing.
        previewBearingSettings.put(ref, s.withOffsets(s.offset(), null));
        if (slot == BindingSlot.PITCH) {
            // pitchOffsets is kept equal to the settings offset so getPitchOffset still works
            // after the settings are removed.
            pitchOffsets.put(ref, s.offset());
        }
        maintainBearing(ref, slot == BindingSlot.YAW);
        sync();
    }

    /** 保存俯仰轴的偏移量（限制在 ±20 格内）并写入真实预览体。 */
    public void setPitchOffset(BindingRef ref, Vec3 offset) {
        if (ref == null || !pitchBearings.contains(ref) || offset == null
                || !Double.isFinite(offset.x) || !Double.isFinite(offset.y)
                || !Double.isFinite(offset.z)) {
            return;
        }
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            custom.fireControl().setOffsets(offset, null);
        }
        // Each axis is clamped on its own. For example, (25, -3, -40) becomes (20, -3, -20).
        pitchOffsets.put(ref, new Vec3(
                Mth.clamp(offset.x, -20.0, 20.0),
                Mth.clamp(offset.y, -20.0, 20.0),
                Mth.clamp(offset.z, -20.0, 20.0)));
        if (previewBearingSettings.containsKey(ref)) {
            PreviewBearingSettings s = previewBearingSettings.get(ref);
            // Every other field is copied unchanged; only the offset is replaced with the clamped
            // value.
            previewBearingSettings.put(ref, new PreviewBearingSettings(
                    s.depression(), s.elevation(), s.speed(), s.reversed(),
                    s.headHidden(), pitchOffsets.get(ref), s.limits()));
        }
        sync();
    }

    /** 按坐标查找 ref 再复用同一校验。 */
    public void setPitchOffset(BlockPos targetPos, Vec3 offset) {
        if (targetPos == null) {
            return;
        }
        // Only the first bound pitch bearing at that position is updated.
        pitchBearings.stream()
                .filter(ref -> targetPos.equals(ref.pos()))
                .findFirst()
                .ifPresent(ref -> setPitchOffset(ref, offset));
    }

    /** 返回同一世界中雷达正在运转的显示器所绑定的雷达轴承。 */
    public static List<BindingRef> activeGroundRadarBindings(Level receiverLevel) {
        List<BindingRef> result = new ArrayList<>();
        for (ConnectedDisplayBlockEntity display : Set.copyOf(ACTIVE_DISPLAYS)) {
            if (display == null || display.isRemoved()
                    || !GroundRadarEmitters.sameWorld(receiverLevel, display.getLevel())
                    || !display.isRadarActive()) {
                continue;
            }
            // isRadarActive has already required a radar binding, so a null is never added here.
            result.add(display.bindings.get(BindingSlot.RADAR_BEARING));
        }
        return List.copyOf(result);
    }

    /** 雷达轴承正在转动且带有结构时才算激活。 */
    private boolean isRadarActive() {
        if (level == null) {
            return false;
        }
        BindingRef ref = bindings.get(BindingSlot.RADAR_BEARING);
        if (!(ref != null && ref.resolve(level) instanceof MechanicalBearingBlockEntity bearing)) {
            return false;
        }
        // Speeds of 0.001 or less count as stopped.
        return bearing.isRunning()
                && bearing.getMovedContraption() != null
                && Math.abs(bearing.getAngularSpeed()) > 0.001f;
    }

    private Vec3 radarOrigin() {
        BindingRef ref = bindings.get(BindingSlot.RADAR_BEARING);
        BlockEntity radar = ref == null ? null : ref.resolve(level);
        if (radar == null || radar.getLevel() == null) {
            // With no resolvable radar, the display's own block center is used. Both paths give
            // world coordinates, even on a sub-level.
            return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
        }
        return Sable.HELPER.projectOutOfSubLevel(radar.getLevel(),
                Vec3.atCenterOf(radar.getBlockPos()));
    }

    /** 扫描结构、其他显示器所在结构、生物和导弹，经可见性过滤后更新跟踪列表。 */
    private void scan(long now) {
        Vec3 origin = radarOrigin();
        if (previousRadarOrigin != null) {
            // The change in origin between scans is halved. For example, a 4-block move gives
            // radarVelocity 2. This uses the same scale as contact velocity, so the two can be
            // subtracted directly.
            radarVelocity = origin.subtract(previousRadarOrigin).scale(0.5);
        }
        previousRadarOrigin = origin;
        List<Set<UUID>> topology = subLevelTopology(now);
        Set<UUID> own = ownStructureIds(topology);
        Set<String> iffChannels = IffIdentification.channelsForStructure(level, own);
        List<Contact> found = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // 相连的 sub-level 合并为一个结构目标；己方和友方频道的结构跳过。
        for (Set<UUID> cluster : topology) {
            // A cluster is dropped as a whole if any one member is part of this structure or
            // shares an enabled IFF channel.
            if (cluster.stream().anyMatch(own::contains)
                    || IffIdentification.sharesEnabledChannel(level, iffChannels, cluster)) {
                continue;
            }
            AABB bounds = null;
            Set<UUID> members = new HashSet<>();
            for (UUID memberId : cluster) {
                SubLevel member = container.getSubLevel(memberId);
                if (member != null && !member.isRemoved() && !own.contains(member.getUniqueId())) {
                    AABB part = StabilizerControllerBlockEntity.subLevelWorldBounds(member);
                    bounds = bounds == null ? part : union(bounds, part);
                    members.add(member.getUniqueId());
                }
            }
            // Skip clusters whose members are all removed or unknown.
            if (bounds == null) {
                continue;
            }
            // The smallest live member UUID is the key, so the key does not depend on set
            // iteration order. It changes only when that member leaves the cluster.
            UUID key = members.stream().min(UUID::compareTo).orElse(null);
            if (key == null) {
                continue;
            }
            Vec3 center = physicalClusterCenter(members, bounds.getCenter());
            addContact(found, new TargetKey(key, false), members, center, bounds, origin, now);
        }
        // 其他显示器所在的 sub-level 若尚未列入，也作为结构目标。
        SubLevel thisDisplaySubLevel = Sable.HELPER.getContaining(this);
        for (ConnectedDisplayBlockEntity other : Set.copyOf(ACTIVE_DISPLAYS)) {
            if (other != this && !other.isRemoved() && other.level == level) {
                SubLevel otherSubLevel = Sable.HELPER.getContaining(other);
                // Skip another display when it is on this display's own sub-level, already listed,
                // or on a friendly channel.
                if (otherSubLevel != null && !otherSubLevel.isRemoved() && (thisDisplaySubLevel == null
                        || !thisDisplaySubLevel.getUniqueId().equals(otherSubLevel.getUniqueId()))
                        && !found.stream().anyMatch(contact -> contact.key().id().equals(otherSubLevel.getUniqueId()))
                        && !IffIdentification.sharesEnabledChannel(level, iffChannels,
                        Set.of(otherSubLevel.getUniqueId()))) {
                    AABB otherBounds = StabilizerControllerBlockEntity.subLevelWorldBounds(otherSubLevel);
                    Vec3 otherCenter = physicalClusterCenter(Set.of(otherSubLevel.getUniqueId()),
                            otherBounds.getCenter());
                    addContact(found, new TargetKey(otherSubLevel.getUniqueId(), false),
                            Set.of(otherSubLevel.getUniqueId()), otherCenter, otherBounds, origin, now);
                }
            }
        }
        Set<UUID> livingVisited = new HashSet<>();
        Set<UUID> friendlyPlayers = new HashSet<>();
        Level rootLevel = container.getLevel();
        if (rootLevel instanceof ServerLevel root) {
            for (Entity entity : root.getAllEntities()) {
                if (entity instanceof LivingEntity living && (living.isAlive() && !living.isSpectator())) {
                    SubLevel containing = Sable.HELPER.getContaining(living);
                    // && binds tighter than ||. The entity is skipped if it is inside this
                    // structure or was already seen. Entities inside this structure are not
                    // recorded as visited.
                    if (containing != null && own.contains(containing.getUniqueId())
                            || !livingVisited.add(living.getUUID())) {
                        continue;
                    }
                    // Boxes of living entities inside a sub-level are projected into world space
                    // so range and visibility use world coordinates.
                    AABB worldBounds = containing == null ? living.getBoundingBox()
                            : projectBounds(root, living.getBoundingBox());
                    // 友方玩家单独记录，不作为目标。
                    if (living instanceof Player player && IffIdentification.isFriendlyPlayerContact(level, iffChannels,
                            player, containing == null ? null : containing.getUniqueId(), worldBounds)) {
                        friendlyPlayers.add(living.getUUID());
                        continue;
                    }
                    addContact(found, new TargetKey(living.getUUID(), true), Set.of(), worldBounds.getCenter(),
                            worldBounds, origin, now);
                }
            }
            scanMissiles(found, root, origin, new HashSet<>(), now, iffChannels);
        }
        // Visibility is decided per UUID, so every contact sharing an id is kept or dropped
        // together.
        Set<UUID> visible = radarVisibility.scan(level, origin, own,
                found.stream()
                .map(contact -> new RadarVisibility.Target(contact.key().id(), contact.center(), contact.bounds(),
                contact.members())).toList());
        // 不可见的目标同时从跟踪记录中清除。
        found.removeIf(contact -> {
            if (visible.contains(contact.key().id())) {
                return false;
            }
            trackedContacts.remove(contact.key());
            contactLastSeen.remove(contact.key());
            return true;
        });
        updateTrackedContacts(found, now, iffChannels, friendlyPlayers);
    }

    private void addContact(List<Contact> found, TargetKey key, Set<UUID> members, Vec3 center, AABB bounds,
            Vec3 origin, long now) {
        addContact(found, key, members, center, bounds, origin, now, false);
    }

    /** 坐标有效且在雷达量程内时加入目标，并由上次中心估算速度与接近率。 */
    private void addContact(List<Contact> found, TargetKey key, Set<UUID> members, Vec3 center, AABB bounds,
            Vec3 origin, long now, boolean missile) {
        // Disabled types return before previousCenters is touched, so their velocity history is
        // not advanced.
        if (!isContactTypeEnabled(key, missile)) {
            return;
        }
        if (Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY) && Double.isFinite(bounds.minZ)
                && Double.isFinite(bounds.maxX) && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ)) {
            double distance = center.distanceTo(origin);
            // Accepted distances are 1 to radarRange, inclusive. Anything closer than one block,
            // such as the radar's own position, is ignored.
            if (!(distance > radarRange) && !(distance < 1.0)) {
                // Only accepted contacts update their previous center. The first sighting reports
                // zero velocity.
                Vec3 previous = previousCenters.put(key, center);
                Vec3 velocity = previous == null ? Vec3.ZERO : center.subtract(previous).scale(0.5);
                // This is never a zero vector, because distance is at least 1.
                Vec3 los = center.subtract(origin).normalize();
                // Positive means approaching, relative to the radar's own motion. The ×20 converts
                // per-tick to per-second at 20 ticks per second. For example, a relative velocity
                // of 1 straight toward the radar gives a dot product of -1 and a closing rate of
                // 20.
                double closing = -velocity.subtract(radarVelocity).dot(los) * 20.0;
                found.add(new Contact(key, members, center, velocity, bounds, distance, closing, missile));
            }
        }
    }

    /** 按质量加权的成员质心；无质量时取平均质心，都没有时返回 fallback。 */
    private Vec3 physicalClusterCenter(Set<UUID> members, Vec3 fallback) {
        if (level != null && members != null && !members.isEmpty()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            Vector3d weighted = new Vector3d();
            Vector3d unweighted = new Vector3d();
            double totalMass = 0.0;
            int centers = 0;
            for (UUID memberId : members) {
                SubLevel member = container.getSubLevel(memberId);
                Vec3 center = SableMissileFuze.physicalCenterOfMass(member);
                if (center != null && Double.isFinite(center.x) && Double.isFinite(center.y)
                        && Double.isFinite(center.z)) {
                    unweighted.add(center.x, center.y, center.z);
                    centers++;
                    // Only server sub-levels report mass. Elsewhere the result falls back to the
                    // unweighted mean.
                    MassData massData = member instanceof ServerSubLevel server ? server.getMassTracker() : null;
                    double mass = massData == null ? 0.0 : massData.getMass();
                    // Members at or below 1e-8 mass still count toward the unweighted mean. They
                    // are left out of the weighted mean.
                    if (Double.isFinite(mass) && mass > 1e-08) {
                        weighted.add(center.x * mass, center.y * mass, center.z * mass);
                        totalMass += mass;
                    }
                }
            }
            // If any member has mass, the weighted result wins. For example, mass 3 at x=0 and
            // mass 1 at x=4 give x=1. Massless members are then ignored.
            if (totalMass > 1e-08) {
                weighted.div(totalMass);
                return new Vec3(weighted.x, weighted.y, weighted.z);
            }
            if (centers > 0) {
                unweighted.div(centers);
                return new Vec3(unweighted.x, unweighted.y, unweighted.z);
            }
            // Fall back when no member has a finite center.
            return fallback;
        }
        return fallback;
    }

}
