/*
 * Keeps a registry of loaded stabilizer controller block entities and answers lookups that map
 * game objects back to the controller that owns, aims or guides them. Controllers join through add
 * and leave through remove, and the weak keys also let the registry drop a controller once nothing
 * else holds it. Most queries lock the set, walk a snapshot copy, skip removed controllers and
 * controllers on another server or dimension, and then return the first hit, the nearest hit
 * within a radius, or null when two different controllers both match. Broadcast helpers pass
 * binding invalidation and view release on to every live controller.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public final class ControllerTracker {
    /**
     * Weak keys mean the registry never keeps a controller reachable by itself. The synchronized
     * wrapper only guards single calls, so every traversal below also holds the LOADED monitor.
     */
    private static final Set<StabilizerControllerBlockEntity> LOADED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Static registry only; no instances.
     */
    private ControllerTracker() {}

    /**
     * Re-adding a controller that is already registered changes nothing, since the backing store
     * is a set.
     */
    public static void add(StabilizerControllerBlockEntity controller) {
        LOADED.add(controller);
    }

    /**
     * Removing a controller that is not registered is a no-op.
     */
    public static void remove(StabilizerControllerBlockEntity controller) {
        LOADED.remove(controller);
    }

    /**
     * Lets callers skip the per-controller scans entirely when nothing is registered.
     */
    public static boolean hasLoadedControllers() {
        return !LOADED.isEmpty();
    }

    /**
     * Copies under the lock so the caller can iterate without holding LOADED. Order follows the
     * weak hash map and is unspecified.
     */
    public static List<StabilizerControllerBlockEntity> loadedControllers() {
        synchronized (LOADED) {
            return List.copyOf(LOADED);
        }
    }

    /**
     * Returns the single server-side controller with stabilizer reaction enabled that has a cannon
     * mount binding resolving to exactly this cannon entity. Ambiguity yields null rather than a
     * guess.
     */
    public static @Nullable StabilizerControllerBlockEntity findForCannonRecoil(Entity cannon) {
        // Client-side or serverless cannons never get a controller, so recoil reaction is resolved
        // only on the server.
        if (cannon == null || cannon.isRemoved() || cannon.level().isClientSide() || cannon.level().getServer() == null) return null;

        StabilizerControllerBlockEntity match = null;
        synchronized (LOADED) {
            // Iterating a copy means controller calls made inside the loop that add to or remove
            // from LOADED on this thread (the monitor is reentrant) cannot break the iteration.
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null || level.isClientSide()) continue;
                // Servers are compared by identity and dimensions by key equality, so only
                // controllers in the cannon's own world qualify.
                if (level.getServer() != cannon.level().getServer()
                        || !level.dimension().equals(cannon.level().dimension())) continue;
                if (!controller.isStabilizerReactionEnabled()) continue;

                for (var mount : controller.getCannonMountBindings()) {
                    if (CannonMountCompat.getMountedCannonEntity(level, mount) != cannon) continue;
                    // Example: controller A matches first, then controller B also binds the same
                    // cannon, so the result is null instead of A.
                    if (match != null && match != controller) {
                        return null;
                    }
                    match = controller;
                    // Stops after the first matching mount, so a controller that binds the same
                    // cannon through two mounts still counts as one match.
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Exact-position lookup restricted to the same Level instance. It returns null when the chunk
     * at pos is not loaded, and otherwise the first live match in set order.
     */
    public static @Nullable StabilizerControllerBlockEntity findLoaded(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level == null || pos == null || !level.hasChunkAt(pos)) return null;
        synchronized (LOADED) {
            return LOADED.stream()
                    .filter(controller -> controller.getLevel() == level)
                    .filter(controller -> !controller.isRemoved())
                    .filter(controller -> controller.getBlockPos().equals(pos))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Resolves the controller targeted by a player's settings request: same server and dimension
     * as the player, same block position, and same containing sub-level id. Two distinct matches
     * yield null.
     */
    public static @Nullable StabilizerControllerBlockEntity findLoadedForSettings(ServerPlayer player, BlockPos pos,
                                                                                  @Nullable java.util.UUID subLevelId) {
        if (player == null || pos == null) return null;

        StabilizerControllerBlockEntity match = null;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null || level.isClientSide()) continue;
                if (level.getServer() != player.getServer()
                        || !level.dimension().equals(player.level().dimension())) continue;
                if (!controller.getBlockPos().equals(pos)) continue;

                // A null containing sub-level is treated as a null id, so controllers outside any
                // sub-level compare equal to a null request id.
                var current = Sable.HELPER.getContaining(controller);
                java.util.UUID currentSubLevelId = current == null ? null : current.getUniqueId();
                // Objects.equals makes null match null. A request without an id therefore matches
                // only controllers that are not inside a sub-level.
                if (!java.util.Objects.equals(subLevelId, currentSubLevelId)) continue;

                // The loop does not break after a match, so a second distinct controller at the
                // same position and sub-level makes the whole lookup return null.
                if (match != null && match != controller) {
                    return null;
                }
                match = controller;
            }
        }
        return match;
    }

    /**
     * Same matching as the settings lookup, but keyed on a missile's world, and client-side
     * controller levels are not excluded. When subLevelIdKnown is false the sub-level comparison
     * is skipped entirely.
     */
    public static @Nullable StabilizerControllerBlockEntity findLoadedForMissile(Entity missile, BlockPos pos,
                                                                                 @Nullable java.util.UUID subLevelId,
                                                                                 boolean subLevelIdKnown) {
        if (missile == null || pos == null || missile.level().getServer() == null) return null;

        StabilizerControllerBlockEntity match = null;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null) continue;
                if (level.getServer() != missile.level().getServer()
                        || !level.dimension().equals(missile.level().dimension())) continue;
                if (!controller.getBlockPos().equals(pos)) continue;

                var current = Sable.HELPER.getContaining(controller);
                java.util.UUID currentSubLevelId = current == null ? null : current.getUniqueId();
                // Example: with subLevelIdKnown false, any controller at pos in the missile's
                // dimension matches, whatever sub-level contains it.
                if (subLevelIdKnown && !java.util.Objects.equals(subLevelId, currentSubLevelId)) continue;

                if (match != null && match != controller) {
                    return null;
                }
                match = controller;
            }
        }
        return match;
    }

    /**
     * Null-safe: a null controller or a controller outside any sub-level both give null.
     */
    public static @Nullable java.util.UUID controllerSubLevelId(StabilizerControllerBlockEntity controller) {
        var subLevel = controller == null ? null : Sable.HELPER.getContaining(controller);
        return subLevel == null ? null : subLevel.getUniqueId();
    }

    /**
     * Builds the radar-warning list for a receiver. It takes every other server-side controller in
     * the receiver's world whose radar is active and has a live contact on the receiver's
     * structure, drops controllers that control part of that same structure, and keeps those
     * within range of receiverOrigin. A null or empty structure set gives an empty list.
     */
    public static List<RwrThreat> collectRwrRadarThreats(StabilizerControllerBlockEntity receiver, Set<java.util.UUID> receiverStructure,
                                                         Vec3 receiverOrigin, double rangeBlocks) {
        if (receiver == null || receiver.getLevel() == null || receiverStructure == null || receiverStructure.isEmpty()) return List.of();

        // Range is compared in squared form. Example: rangeBlocks 200 gives 40000, so a source 150
        // blocks away (22500) is included and one 210 blocks away (44100) is not.
        double rangeSqr = rangeBlocks * rangeBlocks;
        List<RwrThreat> result = new ArrayList<>();
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity source : Set.copyOf(LOADED)) {
                var level = source == null ? null : source.getLevel();
                // Excluding the receiver itself stops a controller from warning about its own
                // radar.
                if (source == null || source == receiver || source.isRemoved() || level == null || level.isClientSide()) continue;
                if (level.getServer() != receiver.getLevel().getServer()
                        || !level.dimension().equals(receiver.getLevel().dimension())) continue;
                if (!source.isRadarActive()) continue;

                // A radar on the receiver's own structure is skipped as friendly, and a radar with
                // no contact on this structure raises no warning.
                boolean ownStructure = intersects(source.getOwnControlledSubLevelIds(), receiverStructure);
                boolean hasLiveContact = source.getRadarContacts().stream()
                        .anyMatch(contact -> contactTargets(contact, receiverStructure));
                if (ownStructure || !hasLiveContact) continue;

                Vec3 position = source.getRadarOrigin();
                if (position.distanceToSqr(receiverOrigin) > rangeSqr) continue;
                // The threat id is derived from a kind tag, the level, the block position and the
                // containing sub-level, so each source is keyed by where it sits.
                java.util.UUID sourceId = RwrThreat.sourceId("controller", level, source.getBlockPos(), controllerSubLevelId(source));
                // Aircraft radar mode is reported as RFL and any other radar mode as AAA.
                result.add(new RwrThreat(sourceId, source.isAircraftRadarMode() ? RwrThreat.Type.RFL : RwrThreat.Type.AAA,
                        position, false));
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * A contact hits the structure when its own sub-level id or any of its member ids is in the
     * structure set.
     */
    private static boolean contactTargets(StabilizerControllerBlockEntity.RadarContact contact, Set<java.util.UUID> structure) {
        return structure.contains(contact.subLevelId()) || intersects(contact.memberIds(), structure);
    }

    /**
     * Probes the larger set once for each element of the smaller one. Example: sizes 2 and 50 need
     * at most 2 contains calls. Null or empty input gives false.
     */
    private static boolean intersects(Set<java.util.UUID> a, Set<java.util.UUID> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        var smaller = a.size() <= b.size() ? a : b;
        var larger = smaller == a ? b : a;
        for (java.util.UUID id : smaller) {
            if (larger.contains(id)) return true;
        }
        return false;
    }

    /**
     * Only vehicles whose entity type key has the "create" or "interiors" namespace are
     * considered, and other vehicles return null without scanning. The result is the first live
     * controller in the same Level instance whose isSeat accepts the vehicle.
     */
    public static @Nullable StabilizerControllerBlockEntity findForVehicle(net.minecraft.world.level.Level level, @Nullable Entity vehicle) {
        if (vehicle == null) return null;
        String namespace = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getNamespace();
        if (!"create".equals(namespace) && !"interiors".equals(namespace)) return null;
        synchronized (LOADED) {
            return LOADED.stream()
                    .filter(controller -> controller.getLevel() == level)
                    .filter(controller -> !controller.isRemoved())
                    .filter(controller -> controller.isSeat(vehicle))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Returns the first live controller in this Level that RemoteTerminalDetector reports as
     * owning the terminal of the given type at terminalPos.
     */
    public static @Nullable StabilizerControllerBlockEntity findForRemoteTerminal(
            net.minecraft.world.level.Level level, BlockPos terminalPos, RemoteControllerCompat.Type type) {
        synchronized (LOADED) {
            return LOADED.stream()
                    .filter(controller -> controller.getLevel() == level)
                    .filter(controller -> !controller.isRemoved())
                    .filter(controller -> RemoteTerminalDetector.ownsTerminal(controller, level, terminalPos, type))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * A remote-control binding takes precedence over a seat. A seated controller is returned only
     * when remote head aim is off, and otherwise the result is null.
     */
    public static @Nullable StabilizerControllerBlockEntity findForPlayerAim(ServerPlayer player) {
        StabilizerControllerBlockEntity remote = RemoteControlTracker.findController(player);
        if (remote != null) return remote;

        StabilizerControllerBlockEntity seated = findForVehicle(player.level(), player.getVehicle());
        if (seated == null || seated.isRemoteHeadAimEnabled()) return null;
        return seated;
    }

    /**
     * Prefers the input controller when the player is viewing through its pod or scope,
     * or it has remote head aim enabled; otherwise returns the seated controller.
     */
    public static @Nullable StabilizerControllerBlockEntity playerViewController(
            ServerPlayer player,
            @Nullable StabilizerControllerBlockEntity seated,
            @Nullable StabilizerControllerBlockEntity input) {
        // seated is returned unchanged when input does not qualify, even if seated is itself null.
        if (input != null && (input.isPodViewEnabled(player) || input.isScopeEnabled(player)
                || input.isRemoteHeadAimEnabled())) {
            return input;
        }
        return seated;
    }

    /**
     * True as soon as any server-side controller in the same server and dimension reports that it
     * blocks competing heavy-cannon aim at pos; the position test itself is left to the
     * controller.
     */
    public static boolean shouldBlockCompetingHeavyCannonAim(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level == null || level.isClientSide() || pos == null) return false;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var controllerLevel = controller.getLevel();
                if (controller.isRemoved() || controllerLevel == null || controllerLevel.isClientSide()) continue;
                if (controllerLevel.getServer() != level.getServer()
                        || !controllerLevel.dimension().equals(level.dimension())) {
                    continue;
                }
                if (controller.blocksCompetingHeavyCannonAim(level, pos)) return true;
            }
        }
        return false;
    }

    /**
     * No server or dimension filter is applied here, so each live controller decides through
     * controlsCannonContraption. Client-side cannons always give false.
     */
    public static boolean isMountedMachineGunFireControlBound(PitchOrientedContraptionEntity cannon) {
        if (cannon == null || cannon.level().isClientSide()) return false;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (controller.isRemoved()) continue;
                if (controller.controlsCannonContraption(cannon)) return true;
            }
        }
        return false;
    }


    /**
     * True when a controller in the same world has a remote weapon station binding at exactly pos
     * whose isSameTarget check passes for the queried level.
     */
    public static boolean isRemoteWeaponStationFireControlBound(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level == null || level.isClientSide() || pos == null) return false;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var owner = controller.getLevel();
                if (controller.isRemoved() || owner == null || owner.isClientSide()) continue;
                if (owner.getServer() != level.getServer() || !owner.dimension().equals(level.dimension())) continue;
                for (var weapon : controller.getRemoteWeaponStations()) {
                    if (weapon.pos().equals(pos) && weapon.isSameTarget(level)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the guidance-ready controller with a missile launcher closest to the missile's spawn
     * point, within 5 blocks (25 squared). Non-guided missiles return null.
     */
    public static @Nullable StabilizerControllerBlockEntity findForMianbaoMissile(Entity missile) {
        if (!MianbaoMissileCompat.isGuidedMissile(missile)) return null;
        StabilizerControllerBlockEntity best = null;
        double bestDistanceSqr = 5.0 * 5.0;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null) continue;
                if (level.getServer() != missile.level().getServer()
                        || !level.dimension().equals(missile.level().dimension())) continue;
                if (!controller.isMianbaoMissileGuidanceReady()) continue;
                for (var launcher : controller.getMissileLaunchers()) {
                    double distanceSqr = MianbaoMissileCompat.getLauncherSpawnDistanceSqr(level, launcher, missile);
                    // The bound shrinks with each hit and ties replace the earlier one. Example:
                    // launcher A at 9 and then launcher B at 9 gives B, while a later launcher at
                    // 16 is rejected.
                    if (distanceSqr <= bestDistanceSqr) {
                        bestDistanceSqr = distanceSqr;
                        best = controller;
                    }
                }
            }
        }
        return best;
    }


    /**
     * Same nearest-launcher search within 5 blocks, for air-defense missiles. A controller
     * qualifies only when its radar is active and it still has a contact for its locked sub-level
     * id.
     */
    public static @Nullable StabilizerControllerBlockEntity findForMianbaoAaMissile(Entity missile) {
        if (!MianbaoAirDefenseCompat.isMissile(missile)) return null;

        StabilizerControllerBlockEntity best = null;
        double bestDistanceSqr = 5.0 * 5.0;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null) continue;
                if (level.getServer() != missile.level().getServer()
                        || !level.dimension().equals(missile.level().dimension())) continue;
                if (!controller.isRadarActive()
                        || controller.getRadarContact(controller.getRadarLockedSubLevelId()) == null) continue;

                for (var launcher : controller.getAaMissileLaunchers()) {
                    double distanceSqr = MianbaoAirDefenseCompat.getLauncherSpawnDistanceSqr(level, launcher, missile);
                    if (distanceSqr <= bestDistanceSqr) {
                        bestDistanceSqr = distanceSqr;
                        best = controller;
                    }
                }
            }
        }
        return best;
    }

    /** Returns only the controller of the resolved aircraft missile launch. */
    public static @Nullable StabilizerControllerBlockEntity findForMianbaoAircraftMissile(Entity missile) {
        // Null when no launch resolves.
        MianbaoAircraftLaunch launch = findMianbaoAircraftLaunch(missile);
        return launch == null ? null : launch.controller();
    }

    /**
     * Resolves the controller and the exact configured rack that armed a fixed-wing missile.
     * A recorded launch is used when present; otherwise the nearest matching rack is searched.
     */
    public static @Nullable MianbaoAircraftLaunch findMianbaoAircraftLaunch(Entity missile) {
        // Missiles with no aircraft weapon type return null straight away.
        var type = MianbaoAircraftCompat.typeOf(missile);
        if (type == null) return null;

        // A recorded launch is authoritative. If it fails validation the result is null and no
        // nearby rack is searched. Validation requires a live controller in the missile's world,
        // the same selected weapon type, ready guidance, and a rack that is still configured and
        // passes isSameTarget.
        MianbaoAircraftRackCompat.Launch recorded = MianbaoAircraftRackCompat.currentLaunch(missile);
        if (recorded != null) {
            var controller = recorded.controller();
            var level = controller.getLevel();
            return level != null && !controller.isRemoved()
                    && level.getServer() == missile.level().getServer()
                    && level.dimension().equals(missile.level().dimension())
                    && controller.getSelectedAircraftWeapon() == type
                    && controller.isAircraftWeaponGuidanceReady(type)
                    && controller.getAircraftMissileRacks().contains(recorded.rack())
                    && recorded.rack().isSameTarget(level)
                    ? new MianbaoAircraftLaunch(controller, recorded.rack()) : null;
        }

        // Fallback: the nearest rack within 16 blocks (256 squared) on an eligible controller
        // whose installed weapon matches the missile type. Ties go to the later rack.
        StabilizerControllerBlockEntity best = null;
        BindingRef bestRack = null;
        double bestDistance = 16.0 * 16.0;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null
                        || level.getServer() != missile.level().getServer()
                        || !level.dimension().equals(missile.level().dimension())
                        || controller.getSelectedAircraftWeapon() != type
                        || !controller.isAircraftWeaponGuidanceReady(type)) continue;
                for (var rack : controller.getAircraftMissileRacks()) {
                    if (MianbaoAircraftRackCompat.weaponAt(level, rack) != type) continue;
                    double distance = MianbaoAircraftCompat.spawnDistanceSqr(level, rack, missile);
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = controller;
                        bestRack = rack;
                    }
                }
            }
        }
        // best and bestRack are always assigned together, so they are either both set or both
        // null.
        return best != null && bestRack != null ? new MianbaoAircraftLaunch(best, bestRack) : null;
    }

    /**
     * Pairs the resolved controller with the exact rack binding that fired.
     */
    public record MianbaoAircraftLaunch(StabilizerControllerBlockEntity controller, BindingRef rack) {}

    /** Returns only the controller of the resolved rocket launch. */
    public static @Nullable StabilizerControllerBlockEntity findForMianbaoRocket(Entity rocket) {
        MianbaoRocketLaunch launch = findMianbaoRocketLaunch(rocket);
        return launch == null ? null : launch.controller();
    }

    /**
     * Nearest rocket pod within 16 blocks (256 squared) among same-world controllers whose
     * selected aircraft weapon is ROCKET_POD. Non-rockets return null, and ties go to the later
     * pod.
     */
    public static @Nullable MianbaoRocketLaunch findMianbaoRocketLaunch(Entity rocket) {
        if (!MianbaoRocketPodCompat.isRocket(rocket)) return null;

        StabilizerControllerBlockEntity best = null;
        BindingRef bestPod = null;
        double bestDistance = 16.0 * 16.0;
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var level = controller.getLevel();
                if (controller.isRemoved() || level == null
                        || level.getServer() != rocket.level().getServer()
                        || !level.dimension().equals(rocket.level().dimension())
                        || controller.getSelectedAircraftWeapon() != MianbaoAircraftCompat.WeaponType.ROCKET_POD) continue;
                for (BindingRef pod : controller.getAircraftRocketPods()) {
                    double distance = MianbaoRocketPodCompat.spawnDistanceSqr(level, pod, rocket);
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = controller;
                        bestPod = pod;
                    }
                }
            }
        }
        return best != null && bestPod != null ? new MianbaoRocketLaunch(best, bestPod) : null;
    }

    /**
     * Pairs the resolved controller with the pod binding that fired.
     */
    public record MianbaoRocketLaunch(StabilizerControllerBlockEntity controller, BindingRef pod) {}

    /**
     * Picks the controller whose cannon muzzle is closest to the projectile within 32 blocks (1024
     * squared). It considers only controllers with pod-controlled cannon active and a guidance
     * target, and only mounts that pass isSameTarget and hold an assembled cannon.
     */
    public static @Nullable StabilizerControllerBlockEntity findForPodControlledCbcProjectile(Entity projectile) {
        if (!isCbcProjectile(projectile)) return null;

        StabilizerControllerBlockEntity best = null;
        double bestDistance = 32.0 * 32.0;
        Vec3 projectileWorldPosition;
        try {
            // The projectile position is projected out of any sub-level so the distance is
            // measured in world space. If the Sable call throws or fails to link, the raw entity
            // position is used.
            projectileWorldPosition = Sable.HELPER.projectOutOfSubLevel(projectile.level(), projectile.position());
        } catch (RuntimeException | LinkageError ignored) {
            projectileWorldPosition = projectile.position();
        }
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (!controller.isPodControlledCannonActive() || controller.getPodGuidanceTarget() == null) continue;
                if (controller.getLevel() == null
                        || controller.getLevel().getServer() != projectile.level().getServer()
                        || !controller.getLevel().dimension().equals(projectile.level().dimension())) continue;

                for (var mount : controller.getCannonMountBindings()) {
                    if (!mount.isSameTarget(controller.getLevel())
                            || !CannonMountCompat.hasAssembledCannon(controller.getLevel(), mount)) continue;
                    Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(controller.getLevel(), mount);
                    // Mounts with no known muzzle position are skipped.
                    if (muzzle == null) continue;
                    double distance = muzzle.distanceToSqr(projectileWorldPosition);
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = controller;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Existence test with the same 32-block radius, measured from each mount's world center rather
     * than its muzzle. It does not require an assembled cannon and returns on the first mount in
     * range.
     */
    public static boolean hasNearbyPodControlledCannon(Entity projectile) {
        if (!isCbcProjectile(projectile)) return false;

        final double radiusSqr = 32.0 * 32.0;
        Vec3 projectileWorldPosition;
        try {
            projectileWorldPosition = Sable.HELPER.projectOutOfSubLevel(projectile.level(), projectile.position());
        } catch (RuntimeException | LinkageError ignored) {
            projectileWorldPosition = projectile.position();
        }
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                var controllerLevel = controller.getLevel();
                if (controller.isRemoved() || !controller.isPodControlledCannonActive()
                        || controller.getPodGuidanceTarget() == null || controllerLevel == null
                        || controllerLevel.getServer() != projectile.level().getServer()
                        || !controllerLevel.dimension().equals(projectile.level().dimension())) continue;
                for (BindingRef mount : controller.getCannonMountBindings()) {
                    var worldCenter = mount.worldCenter(controllerLevel);
                    // A null world center means the mount cannot be placed and is skipped.
                    if (worldCenter != null
                            && worldCenter.distanceToSqr(projectileWorldPosition) <= radiusSqr) return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the superclass chain comparing fully qualified names, so any subclass of the cannon
     * projectile base matches. Interfaces are not checked.
     */
    private static boolean isCbcProjectile(Entity entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if ("rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile".equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards to every live controller, and each one decides which of its own bindings at pos to
     * drop.
     */
    public static void invalidateBindingsAt(net.minecraft.world.level.Level level, BlockPos pos) {
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (!controller.isRemoved()) controller.invalidateBindingsAt(level, pos);
            }
        }
    }

    /**
     * Forwards to every live controller so each releases whatever views it holds for this player.
     */
    public static void releaseViews(ServerPlayer player) {
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (!controller.isRemoved()) controller.releaseViews(player);
            }
        }
    }

    /**
     * Uses the full lookup, including plate positions and the fallback to the controller's own
     * level.
     */
    public static boolean isBoundBearing(net.minecraft.world.level.Level level, BlockPos pos) {
        return findBoundAssembledBearing(level, pos) != null;
    }

    /**
     * Collects assembled swivel bearings with a sub-level id that controllers in this same Level
     * bind for fire control. The HashSet merges a bearing bound by several controllers, and the
     * result is unmodifiable.
     */
    public static Set<SwivelBearingBlockEntity> getBoundAssembledBearings(net.minecraft.world.level.Level level) {
        Set<SwivelBearingBlockEntity> result = new HashSet<>();
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (controller.isRemoved() || controller.getLevel() != level) continue;
                for (BindingRef ref : controller.getAllFireControlBearingBindings()) {
                    if (ref == null) continue;
                    var be = ref.resolve(level);
                    if (be instanceof SwivelBearingBlockEntity bearing && bearing.isAssembled()
                            && bearing.getSubLevelID() != null) {
                        result.add(bearing);
                    }
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Lighter check: reads the block entity at each binding position straight from the given
     * level, without filtering controllers by level or using ref.matches. It matches either the
     * bearing's own position or its plate position.
     */
    public static boolean isBoundBearingFast(net.minecraft.world.level.Level level, BlockPos pos) {
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (controller.isRemoved()) continue;
                for (BindingRef ref : controller.getAllFireControlBearingBindings()) {
                    if (ref == null) continue;
                    var be = level.getBlockEntity(ref.pos());
                    if (be instanceof SwivelBearingBlockEntity bearing && bearing.isAssembled()
                            && (ref.pos().equals(pos) || pos.equals(bearing.getPlatePos()))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the first assembled bound bearing whose base matches pos in either level or whose
     * plate position equals pos.
     */
    public static @Nullable SwivelBearingBlockEntity findBoundAssembledBearing(
            net.minecraft.world.level.Level level, BlockPos pos) {
        synchronized (LOADED) {
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                if (controller.isRemoved()) continue;
                for (BindingRef ref : controller.getAllFireControlBearingBindings()) {
                    if (ref == null) continue;
                    net.minecraft.world.level.Level controllerLevel = controller.getLevel();
                    var be = ref.resolve(level);
                    // The binding is resolved in the queried level first, then in the controller's
                    // own level when it is known, and otherwise no bearing is found.
                    SwivelBearingBlockEntity bearing = be instanceof SwivelBearingBlockEntity direct
                            ? direct
                            : controllerLevel != null
                                    && ref.resolve(controllerLevel) instanceof SwivelBearingBlockEntity fallback
                                    ? fallback
                                    : null;
                    if (bearing != null && bearing.isAssembled()) {
                        // The base is tested against both levels, so a query made from either side
                        // of a sub-level boundary still matches.
                        boolean baseMatches = ref.matches(level, pos)
                                || (controllerLevel != null && ref.matches(controllerLevel, pos));
                        if (baseMatches || pos.equals(bearing.getPlatePos())) {
                            return bearing;
                        }
                    }
                }
            }
            return null;
        }
    }
}
