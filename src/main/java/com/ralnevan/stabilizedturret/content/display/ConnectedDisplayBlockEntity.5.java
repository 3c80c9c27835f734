package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ForwardIndicatorCompat;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.iff.IffIdentification;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final Map<TargetKey, Vec3> previousCenters = new HashMap<>();
    private final Map<TargetKey, Contact> trackedContacts = new LinkedHashMap<>();
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
    private boolean automaticAttack;
    private boolean scanStructureContacts = true;
    private boolean scanLivingContacts = true;
    private boolean scanMissileContacts = true;
    private double cannonFireRange = 600.0;
    private int cannonFirePower = 15;
    private int cannonPulseTicks;
    private long lastMissileFire = Long.MIN_VALUE;
    private final Map<BindingRef, Long> lastCannonFireDiagnostics = new HashMap<>();
    private long automaticStructureFireStartedAt = Long.MIN_VALUE;

    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");
        private final String displayName;
        WeaponCategory(String displayName) { this.displayName = displayName; }
        public String displayName() { return displayName; }
    }

    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;

    private record TurretGroup(
        @Nullable BindingRef yaw, @Nullable BindingRef pitch,
        List<BindingRef> cannonMounts, List<BindingRef> aaLaunchers,
        @Nullable BindingRef forwardIndicator
    ) {
        @Nullable public BindingRef yaw() { return yaw; }
        @Nullable public BindingRef pitch() { return pitch; }
        @Nullable public BindingRef forwardIndicator() { return forwardIndicator; }
    }
    /**
     * The living flag is part of the key, so the same UUID as a living and a non-living contact
     * gives two distinct entries.
     */
    public record TargetKey(UUID id, boolean living) {}

    private record AimSolution(Vec3 target, @Nullable Vec3 launchDirection) {
        @Nullable public Vec3 launchDirection() { return launchDirection; }
    }

    private void updateTrackedContacts(
        List<Contact> scanned, long now, Set<String> iffChannels, Set<UUID> friendlyPlayerIds
    ) {
        for (Contact contact : scanned) {
            trackedContacts.put(contact.key(), contact);
            contactLastSeen.put(contact.key(), now);
        }
        trackedContacts.entrySet().removeIf(entry -> {
            long lastSeen = contactLastSeen.getOrDefault(entry.getKey(), Long.MIN_VALUE);
            boolean expiredMissile = entry.getValue().missile()
                && !AutoDefenseMissileGuidance.isThreatAlive(this, entry.getValue());
            boolean expiredLiving = entry.getValue().key().living()
                && !isLivingContactAlive(entry.getValue());
            boolean typeDisabled = !isContactTypeEnabled(entry.getValue());
            boolean sharedIff = !entry.getValue().missile() && !entry.getValue().key().living()
                && !entry.getValue().members().isEmpty()
                && IffIdentification.sharesEnabledChannel(
                    level, iffChannels, entry.getValue().members());
            boolean trustedPlayer = entry.getValue().key().living()
                && (friendlyPlayerIds.contains(entry.getValue().key().id())
                || isFriendlyPlayerContact(entry.getValue(), iffChannels));
            Entity missileEntity = entry.getValue().missile()
                ? findEntity(entry.getValue().key().id()) : null;
            boolean friendlyMissile = entry.getValue().missile()
                && FireControlMissileOwnership.isFriendly(level, iffChannels, missileEntity);
            // A contact is dropped if its type is off, it is dead, it shares an IFF channel, it is
            // a friendly player or missile, or it was last seen more than 40 ticks ago. A key with
            // no last-seen entry counts as expired.
            boolean expired = typeDisabled || expiredMissile || expiredLiving
                || sharedIff || trustedPlayer || friendlyMissile || lastSeen == Long.MIN_VALUE
                || now - lastSeen > 40;
            if (expired) contactLastSeen.remove(entry.getKey());
            return expired;
        });
        // Centers are kept only for contacts still tracked, so the map cannot grow with contacts
        // that have gone.
        previousCenters.keySet().retainAll(trackedContacts.keySet());
        List<Contact> retained = new ArrayList<>(trackedContacts.values());
        // Boolean sorts false before true, so the reversed comparator puts missiles first, then
        // nearer contacts, then UUID order so that ties keep a stable order between ticks.
        retained.sort(Comparator.comparing(Contact::missile).reversed()
            .thenComparingDouble(Contact::distance)
            .thenComparing(contact -> contact.key().id()));
        // The list is capped at 64 entries, keeping missiles and the nearest contacts. List.copyOf
        // detaches the result from the subList view.
        if (retained.size() > 64) retained = retained.subList(0, 64);
        updateContacts(List.copyOf(retained));
    }

    private boolean isContactTypeEnabled(Contact contact) {
        return contact != null && isContactTypeEnabled(contact.key(), contact.missile());
    }

    private boolean isContactTypeEnabled(TargetKey key, boolean missile) {
        if (missile) return scanMissileContacts;
        // A null key falls through to the structure setting, because the conditional binds after
        // the && test.
        return key != null && key.living() ? scanLivingContacts : scanStructureContacts;
    }

    private void scanMissiles(
        List<Contact> found, ServerLevel source, Vec3 origin, Set<UUID> seenEntities, long now,
        Set<String> iffChannels
    ) {
        List<Entity> candidates = new ArrayList<>();
        source.getAllEntities().forEach(candidates::add);
        candidates.addAll(MathematicalMissileManager.missiles(source));
        for (Entity entity : candidates) {
            if (!entity.isAlive()) continue;
            boolean radarMissile = MianbaoCruiseMissileCompat.isRadarMissile(entity);
            boolean airToGroundMissile = MianbaoAircraftCompat.isAirToGroundMissile(entity);
            if (!(radarMissile || airToGroundMissile)) continue;
            // Missiles tagged with this display's cruise ownership token are its own launches and
            // are never listed as contacts.
            if (cruiseOwnershipToken().equals(entity.getPersistentData()
                .getString("CreateFireControlCruiseOwner"))) continue;
            // seenEntities removes duplicates between the level's entities and the manager's
            // missiles, and across scans that share the set.
            if (!seenEntities.add(entity.getUUID())) continue;
            if (FireControlMissileOwnership.isFriendly(level, iffChannels, entity)) continue;
            // Missiles from the mathematical manager already carry usable bounds. Other entities
            // have their bounds projected through the source level.
            AABB bounds = MathematicalMissileManager.contains(entity) ? entity.getBoundingBox()
                : projectBounds(source, entity.getBoundingBox());
            Vec3 center = bounds.getCenter();
            addContact(
                found, new TargetKey(entity.getUUID(), false), Set.of(), center,
                bounds, origin, now, true
            );
        }
    }

    private void engage(Contact contact, long now, boolean manualFire, boolean missileDefense) {
        double cannonReferenceDistance = cannonReferenceDistance(contact.center());
        boolean cannonInRange = cannonReferenceDistance <= cannonFireRange;
        boolean canAnyCannonAttack = canAnyCannonAttack(contact);
        boolean radarMissileInRange = isWithinMissileDefenseRange(contact);
        // Java precedence groups this as (manual fire with cannon selected) or (missile defense
        // against a missile that some cannon can attack).
        boolean cannonShouldFire = manualFire && selectedWeapon == WeaponCategory.CANNON || missileDefense
            && contact.missile() && canAnyCannonAttack;
        // In missile defense, launchers take a missile only once it is outside cannon range but
        // inside missile defense range. This hands the threat from cannons to launchers without
        // both engaging it.
        boolean launcherShouldFire = manualFire && selectedWeapon == WeaponCategory.AIR_DEFENSE
            || missileDefense && contact.missile() && !cannonInRange && radarMissileInRange;
        // During missile defense, cannon ballistics drive the aim only while the contact is in
        // cannon range. Otherwise turrets point straight at it.
        boolean shouldAimCannons = !cannonMounts.isEmpty() && (!missileDefense || cannonInRange);
        aimTurretGroups(contact, shouldAimCannons);
        if (!cannonMounts.isEmpty()) {
            for (BindingRef mount : cannonMounts) {
                if (!CannonMountCompat.hasAssembledCannon(level, mount)) {
                    CannonMountCompat.setAutomaticFire(level, mount, false);
                    continue;
                }
                CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
                AimSolution solution = solveAim(contact, profile);
                Vec3 predicted = solution.target();
                Vec3 desired = solution.launchDirection() == null
                    ? null : solution.launchDirection().normalize();
                Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
                Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, mount);
                if (muzzle != null && desired == null && predicted.distanceToSqr(muzzle) > 1.0E-8) {
                    desired = predicted.subtract(muzzle).normalize();
                }
                Vec3 actual = direction == null || direction.lengthSqr() < 1.0E-8
                    ? null : direction.normalize();
                double distance = muzzle == null
                    ? Double.POSITIVE_INFINITY : muzzle.distanceTo(contact.center());
                double dot = actual == null || desired == null
                    ? -1.0 : Mth.clamp(actual.dot(desired), -1.0, 1.0);
                // A mount fires only when the barrel is within 3 degrees of the solution (dot
                // above cos 3°, about 0.99863). An unknown muzzle or direction forces dot to -1,
                // so the shot is withheld and the log shows a 180 degree error.
                boolean ready = cannonShouldFire && muzzle != null && actual != null && desired != null
                    && cannonInRange && dot > Math.cos(Math.toRadians(3.0));
                boolean accepted = CannonMountCompat.setAutomaticFire(level, mount, ready, cannonFirePower);
                // The start of automatic structure fire is recorded once, on the first ready shot,
                // and is not overwritten while it is set.
                if (ready && automaticAttack && !contact.key().living()
                    && automaticStructureFireStartedAt == Long.MIN_VALUE) {
                    automaticStructureFireStartedAt = now;
                }
                long lastDiagnostic = lastCannonFireDiagnostics.getOrDefault(mount, Long.MIN_VALUE);
                // Diagnostics are throttled per mount to one line every 20 ticks while firing is
                // requested. The map is shared with map-point fire.
                if (cannonShouldFire && (lastDiagnostic == Long.MIN_VALUE
                    || now - lastDiagnostic >= 20L)) {
                    StabilizedTurret.LOGGER.info(
                        "Display cannon fire request: display={} mount={} assembled=true "
                            + "referenceDistance={} muzzleDistance={} limit={} angleError={} "
                            + "safe={} queued={}",
                        worldPosition, mount.pos(),
                        String.format(Locale.ROOT, "%.2f", cannonReferenceDistance),
                        String.format(Locale.ROOT, "%.2f", distance),
                        String.format(Locale.ROOT, "%.2f", cannonFireRange),
                        String.format(Locale.ROOT, "%.2f", Math.toDegrees(Math.acos(dot))),
                        ready, accepted);
                    lastCannonFireDiagnostics.put(mount, now);
                }
            }
            // The pulse is held for 2 ticks while cannons should fire and cleared otherwise. It is
            // left unchanged when no cannon is bound.
            cannonPulseTicks = cannonShouldFire ? 2 : 0;
        }
        if (launcherShouldFire && !aaLaunchers.isEmpty()
            && (lastMissileFire == Long.MIN_VALUE
            || now - lastMissileFire >= (missileDefense ? 4L : 20L))
            && (!missileDefense || AutoDefenseMissileGuidance.canLaunch(this, contact))) {
            for (BindingRef launcher : aaLaunchers) {
                Vec3 muzzle = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, launcher);
                if (muzzle == null) continue;
                Vec3 towardTarget = contact.center().subtract(muzzle);
                if (towardTarget.lengthSqr() < 1.0E-8) continue;
                Vec3 launchDirection = towardTarget.normalize();
                // Outside missile defense, a launch is skipped unless the path from 0.35 to 12
                // blocks ahead of the muzzle clears the own structure.
                if (!missileDefense && !clearOfOwnStructure(
                    muzzle.add(launchDirection.scale(0.35)),
                    muzzle.add(launchDirection.scale(12.0)))) {
                    continue;
                }
                if (MianbaoAirDefenseCompat.getRadarAmmoCount(level, launcher) <= 0) continue;
                // A launcher riding the bound aiming assembly waits until it points within 5
                // degrees of the target.
                if (missileDefense && isLauncherOnBoundAimingAssembly(launcher)
                    && !approximatelyAimed(launcher, launchDirection, 5.0)) continue;
                // Guidance is armed before the launch so the fired missile picks up this contact.
                // A failed launch must cancel it, or the next missile would inherit the stale
                // arming.
                AutoDefenseMissileGuidance.armNext(this, launcher, contact);
                if (!MianbaoAirDefenseCompat.fireOne(level, launcher)) {
                    AutoDefenseMissileGuidance.cancelNext(this);
                    continue;
                }
                lastMissileFire = now;
                if (missileDefense) AutoDefenseMissileGuidance.noteLaunch(this, contact);
                if (automaticAttack && !contact.key().living()
                    && automaticStructureFireStartedAt == Long.MIN_VALUE) {
                    automaticStructureFireStartedAt = now;
                }
                // At most one launcher fires per call. The cooldown then spaces launches 4 ticks
                // apart in missile defense and 20 ticks otherwise.
                return;
            }
        }
    }

    private void aimTurretGroups(Contact contact, boolean preferCannonAim) {
        aimTurretGroups(contact, null, preferCannonAim);
    }

    private void aimTurretGroups(Vec3 fixedTarget) { aimTurretGroups(null, fixedTarget, true); }

    /**
     * Turrets aim at the point even when not firing. With fire set, the pulse is raised to 2
     * whether or not any mount was ready.
     */
    private void engageFixedCannonPoint(Vec3 target, boolean fire) {
        aimTurretGroups(target);
        if (!fire) return;
        boolean inRange = isCannonPointInRange(target);
        for (BindingRef mount : cannonMounts) {
            if (!CannonMountCompat.hasAssembledCannon(level, mount)) {
                CannonMountCompat.setAutomaticFire(level, mount, false);
                continue;
            }
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
            AimSolution solution = solveFixedAim(target, profile);
            Vec3 desired = solution.launchDirection();
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
            if (desired == null && muzzle != null && target.distanceToSqr(muzzle) > 1.0E-8) {
                desired = target.subtract(muzzle).normalize();
            }
            Vec3 rawMeasured = CannonMountCompat.getAssembledCannonDirection(level, mount);
            Vec3 actual = rawMeasured == null || rawMeasured.lengthSqr() < 1.0E-8
                ? null : rawMeasured.normalize();
            Vec3 launch = desired == null || desired.lengthSqr() < 1.0E-8
                ? null : desired.normalize();
            double dot = actual == null || launch == null
                ? -1.0 : Mth.clamp(actual.dot(launch), -1.0, 1.0);
            boolean ready = muzzle != null && actual != null && launch != null && inRange
                && dot > Math.cos(Math.toRadians(3.0));
            boolean accepted = CannonMountCompat.setAutomaticFire(level, mount, ready, cannonFirePower);
            long gameTime = level.getGameTime();
            long last = lastCannonFireDiagnostics.getOrDefault(mount, Long.MIN_VALUE);
            // Unlike contact engagement, this logs on every 20-tick interval, not only while fire
            // is requested.
            if (last == Long.MIN_VALUE || gameTime - last >= 20L) {
                StabilizedTurret.LOGGER.info(
                    "Display map cannon fire request: display={} mount={} target={} inRange={} angleError={} safe={} queued={}",
                    worldPosition, mount.pos(), target, inRange, Math.toDegrees(Math.acos(dot)),
                    ready, accepted);
                lastCannonFireDiagnostics.put(mount, gameTime);
            }
        }
        cannonPulseTicks = 2;
    }

    private void aimTurretGroups(
        @Nullable Contact contact, @Nullable Vec3 fixedTarget, boolean preferCannonAim
    ) {
        // Nothing to aim at when both the contact and the fixed point are absent.
        if (contact == null && fixedTarget == null) return;
        List<TurretGroup> groups = turretGroups();
        for (List<TurretGroup> cluster : aimClusters(groups)) {
            List<GroupAimRequest> requests = new ArrayList<>();
            for (TurretGroup group : cluster) {
                GroupAimRequest request = groupAimRequest(
                    group, contact, fixedTarget, preferCannonAim);
                if (request != null) requests.add(request);
            }
            if (requests.isEmpty()) continue;
            // All groups in a cluster share one yaw command, built from their averaged measured
            // and requested directions. Pitch stays per group.
            Vec3 yawMeasured = averageDirections(requests.stream()
                .map(request -> request.measured().direction()).toList());
            Vec3 yawDesired = averageDirections(requests.stream()
                .map(GroupAimRequest::requested).toList());
            if (yawMeasured != null && yawDesired != null) {
                Set<BindingRef> commandedYaw = new HashSet<>();
                for (TurretGroup group : cluster) {
                    // A yaw bearing shared by several groups in the cluster is commanded only
                    // once.
                    if (group.yaw() != null && commandedYaw.add(group.yaw())) {
                        commandBearing(group.yaw(), true, yawMeasured, yawDesired);
                    }
                }
            }
            for (GroupAimRequest request : requests) {
                commandBearing(
                    request.group().pitch(), false, request.measured().direction(), request.requested());
            }
        }
    }

    private Vec3 resolveCannonMapAimPoint(Vec3 point) {
        Level playLevel = SubLevelContainer.getContainer(level).getLevel();
        if (!(playLevel instanceof ServerLevel serverLevel)) return point;
        int x = Mth.floor(point.x), z = Mth.floor(point.z);
        // getChunkNow does not load chunks. For an unloaded column, or a level that is not a
        // server level, the point is returned unchanged.
        if (serverLevel.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return point;
        // Y snaps to the highest motion-blocking block ignoring leaves, so map aim points land on
        // terrain and not on tree canopies.
        int surface = serverLevel.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(point.x, surface, point.z);
    }

    private record AimReference(Vec3 origin, Vec3 direction, UUID bodyId) {}

    private record GroupAimRequest(
        TurretGroup group, AimReference measured, Vec3 requested
    ) {}

    private List<BindingRef> aimReferences(TurretGroup group) {
        List<BindingRef> references = new ArrayList<>(
            group.cannonMounts().size() + group.aaLaunchers().size());
        references.addAll(group.cannonMounts());
        references.addAll(group.aaLaunchers());
        if (group.forwardIndicator() != null) references.add(group.forwardIndicator());
        // Only references of the best measurable kind are used: cannons (0), then launchers (1),
        // then the forward indicator (2). If none can be measured, the list is empty.
        int priority = references.stream().filter(ref -> measureAimReference(ref) != null)
            .mapToInt(this::aimReferencePriority).min().orElse(Integer.MAX_VALUE);
        if (priority == Integer.MAX_VALUE) return List.of();
        return references.stream().filter(ref -> aimReferencePriority(ref) == priority).toList();
    }

    private int aimReferencePriority(BindingRef reference) {
        if (cannonMounts.contains(reference)) return 0;
        if (aaLaunchers.contains(reference)) return 1;
        return 2;
    }

    @Nullable private GroupAimRequest groupAimRequest(
        TurretGroup group, @Nullable Contact contact, @Nullable Vec3 fixedTarget,
        boolean preferCannonAim
    ) {
        Vec3 target = contact == null ? fixedTarget : contact.center();
        if (target == null) return null;
        AimReference measured = measureAimReference(group);
        if (measured == null) return null;
        Vec3 measuredOrigin = measured.origin();
        // Ballistics come from the first assembled cannon in binding order. Without one, the
        // request is the straight line from the measured origin.
        BindingRef profileSource = aimReferences(group).stream()
            .filter(cannonMounts::contains)
            .filter(reference -> CannonMountCompat.hasAssembledCannon(level, reference))
            .min(bindingOrder()).orElse(null);
        Vec3 requested;
        if (preferCannonAim && profileSource != null) {
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, profileSource);
            AimSolution solution = contact == null
                ? solveFixedAim(target, profile) : solveAim(contact, profile);
            requested = solution.launchDirection() != null
                ? solution.launchDirection() : solution.target().subtract(measuredOrigin);
        } else requested = target.subtract(measuredOrigin);
        // A target sitting on the measured origin gives no direction, so the group is skipped.
        if (requested.lengthSqr() < 1.0E-8) return null;
        return new GroupAimRequest(group, measured, requested.normalize());
    }

    @Nullable private AimReference measureAimReference(TurretGroup group) {
        List<BindingRef> references = aimReferences(group);
        Vec3 originSum = Vec3.ZERO;
        Vec3 directionSum = Vec3.ZERO;
        int count = 0;
        UUID bodyId = null;
        boolean sharedBody = true;
        for (BindingRef reference : references) {
            AimReference measured = measureAimReference(reference);
            if (measured == null) continue;
            originSum = originSum.add(measured.origin());
            // Directions are summed and then normalized. Opposing references can cancel to near
            // zero, which yields null.
            directionSum = directionSum.add(measured.direction());
            // bodyId is kept only when every measured reference is on the same sub-level, and is
            // null otherwise.
            if (count == 0) bodyId = measured.bodyId();
            else if (!Objects.equals(bodyId, measured.bodyId())) sharedBody = false;
            count++;
        }
        if (count == 0 || directionSum.lengthSqr() < 1.0E-8) return null;
        return new AimReference(originSum.scale(1.0 / count),
            directionSum.normalize(), sharedBody ? bodyId : null);
    }

    @Nullable private AimReference measureAimReference(BindingRef reference) {
        if (reference == null || level == null) return null;
        Vec3 origin, direction;
        // A cannon mount counts only with an assembled cannon. A forward indicator counts only if
        // it is the bound one and is present.
        if (cannonMounts.contains(reference)
            && CannonMountCompat.hasAssembledCannon(level, reference)) {
            origin = CannonBallisticsCompat.getMuzzlePosition(level, reference);
            direction = CannonMountCompat.getAssembledCannonDirection(level, reference);
        } else if (aaLaunchers.contains(reference)) {
            origin = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, reference);
            direction = MianbaoAirDefenseCompat.getLauncherDirection(level, reference);
        } else if (reference.equals(bindings.get(BindingSlot.FORWARD_INDICATOR))
            && ForwardIndicatorCompat.isPresent(level, reference)) {
            origin = reference.worldCenter(level);
            direction = ForwardIndicatorCompat.worldDirection(level, reference);
        } else return null;
        if (origin == null || direction == null || direction.lengthSqr() < 1.0E-8) return null;
        return new AimReference(origin, direction.normalize(), reference.subLevelId());
    }

}
