/*
 * Works out each tick which stabilizer controller a server player is looking through (their seat,
 * a remote input, or a tracked view) and streams that controller's aim state to the player's
 * client. Leaving or switching seats tears down searches on the previous seat. Auxiliary radar,
 * anti-radiation, infrared and bomb-sight payloads go out whenever the sync helper allows. Then
 * either a one-time inactive payload is sent, or a full AimSessionPayload built from scope, pod,
 * cannon, lock and rocket data. Per-player state sits in static UUID-keyed collections that login,
 * logout, death and server stop reset. Camera-ignored sublevel ids are grown from seat, vehicle
 * and camera roots and cached briefly.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.compat.schematic.SableSchematicGroupCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.content.controller.AntiRadiationTargeting;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;
import com.ralnevan.stabilizedturret.content.controller.RemoteControlTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static handlers and static state on the mod's event bus; the private constructor
 * keeps it from being instantiated.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class ServerAimSessionHandler {
    /**
     * Players who were sent an active aim session last tick. The add result marks the first active
     * tick, and the remove result makes the inactive payload go out once per deactivation rather
     * than every tick.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();

    /**
     * Players whose client currently holds aim-group data, so the inactive aim-group payload is
     * sent only once when the groups disappear.
     */
    private static final Set<UUID> AIM_GROUP_ACTIVE = new HashSet<>();
    /**
     * Controller each player was seated at on the previous tick. It is used to spot a seat change
     * and to clean up that controller on logout or death.
     */
    private static final Map<UUID, StabilizerControllerBlockEntity> LAST_SEATED = new HashMap<>();
    /**
     * Per-player cached expansion of camera-ignored sublevels, keyed by player UUID and checked
     * against the current roots and game time.
     */
    private static final Map<UUID, CameraIgnoreCache> CAMERA_IGNORE_CACHE = new HashMap<>();
    /**
     * Decides per player when the auxiliary payloads should be resent, from the player, their
     * dimension and whether they are seated.
     */
    private static final InactiveSessionSync<UUID> AUXILIARY_SYNC =
            new InactiveSessionSync<>();

    /**
     * Not instantiable; everything here is static and driven by events.
     */
    private ServerAimSessionHandler() {}

    /**
     * Runs after each player tick, so the sync always uses the state the tick just produced.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side players are ignored; all state and packets are server-side.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Controller bound to the entity the player rides, or null when not riding one that a
        // controller tracks.
        StabilizerControllerBlockEntity seatedController = ControllerTracker.findForVehicle(
                player.level(), player.getVehicle());
        StabilizerControllerBlockEntity previousSeat =
                LAST_SEATED.get(player.getUUID());
        // On leaving or switching seats, the old controller's helmet search and anti-radiation
        // state are always reset. Scope and infrared are shut only if canUseScope no longer
        // permits this player, so a scope view reached another way survives.
        if (previousSeat != null && previousSeat != seatedController) {
            previousSeat.cancelAircraftHelmetSearch();
            AntiRadiationTargeting.clear(previousSeat);
            if (!previousSeat.canUseScope(player)) {
                previousSeat.closeScope(player);
                InfraredTargeting.clear(previousSeat);
            }
        }
        // Keeps the map equal to the current seat; after dismounting, the next mount finds no
        // previous seat and runs no cleanup.
        if (seatedController == null) LAST_SEATED.remove(player.getUUID());
        else LAST_SEATED.put(player.getUUID(), seatedController);

        // The from factories receive a possibly null seated controller. Bomb sight picks its
        // inactive payload explicitly because it is read off the controller itself.
        if (AUXILIARY_SYNC.shouldSend(
                player.getUUID(),
                player,
                player.level().dimension(),
                seatedController != null
        )) {
            PacketDistributor.sendToPlayer(player, RadarSessionPayload.from(seatedController));
            PacketDistributor.sendToPlayer(player, AntiRadiationStatePayload.from(seatedController));
            PacketDistributor.sendToPlayer(player, InfraredStatePayload.from(seatedController));
            PacketDistributor.sendToPlayer(player, seatedController == null
                    ? BombSightPayload.inactive()
                    : seatedController.getBombSightPayload());
        }

        // A remote input controller only counts as remote control when remote head aim is enabled
        // on it.
        StabilizerControllerBlockEntity inputController =
                RemoteControlTracker.findInputController(player);
        StabilizerControllerBlockEntity remoteController = inputController != null
                && inputController.isRemoteHeadAimEnabled()
                ? inputController
                : null;
        boolean remoteControl = remoteController != null;
        // Chooses the controller whose view the player uses, from the seated and input candidates;
        // null means no session this tick.
        StabilizerControllerBlockEntity controller =
                ControllerTracker.playerViewController(
                        player,
                        seatedController,
                        inputController
                );
        // Each remove returns true only if the player was flagged, so a player who stays without a
        // controller costs no packets. The camera cache is dropped with the session.
        if (controller == null) {
            if (ACTIVE.remove(player.getUUID()))
                PacketDistributor.sendToPlayer(player, inactivePayload());
            if (AIM_GROUP_ACTIVE.remove(player.getUUID()))
                PacketDistributor.sendToPlayer(player, AimGroupSessionPayload.inactive());

            CAMERA_IGNORE_CACHE.remove(player.getUUID());
            return;
        }

        // True only on the first tick of a session; later ticks return false because the UUID is
        // already present.
        boolean newlyActive = ACTIVE.add(player.getUUID());
        boolean podView = controller.isPodViewEnabled(player);
        boolean turretAxesConnected = controller.getBinding(BindingSlot.YAW) != null
                && controller.getBinding(BindingSlot.PITCH) != null;
        boolean directWeaponAimConnected =
                controller.hasRemoteWeaponStations();
        // Shows the head-aim status on activation and then every 100 ticks while head aim is not
        // ready, for example at tickCount 300 but not 301. Aircraft equipment and pod view
        // suppress it.
        if (!controller.hasAircraftEquipment() && !podView
                && (newlyActive
                || (!controller.isHeadAimReady() && player.tickCount % 100 == 0))) {
            player.displayClientMessage(controller.getHeadAimStatusMessage(), true);
        }
        // Camera origin is the pod camera in pod view, else the scope; either may be null here.
        Vec3 scope = podView
                ? controller.getPodCameraPosition()
                : controller.getScopePosition();
        // Decided before the eye-position fallback below, so a missing scope never counts as
        // scoped.
        boolean scoped = !podView && controller.isScopeEnabled(player) && scope != null;
        BindingRef mount = controller.getBinding(BindingSlot.CANNON_MOUNT);
        // The camera is anchored to the pod binding in pod view, otherwise to the first scope
        // reference binding, if any.
        BindingRef cameraReference = podView
                ? controller.getBinding(BindingSlot.POD)
                : controller.getScopeReferenceBindings().stream().findFirst().orElse(null);
        List<AimGroupSessionPayload.GroupAim> measuredAimGroups =
                controller.getMeasuredAimGroups();
        // Only the first measured aim group drives the cannon aim point; all groups are still sent
        // later in the aim-group payload.
        AimGroupSessionPayload.GroupAim primaryAim = measuredAimGroups.stream()
                .findFirst()
                .orElse(null);
        Vec3 cannonOrigin = primaryAim == null
                ? null
                : new Vec3(primaryAim.originX(), primaryAim.originY(), primaryAim.originZ());
        Vec3 cannonDirection = primaryAim == null
                ? null
                : new Vec3(
                primaryAim.directionX(),
                primaryAim.directionY(),
                primaryAim.directionZ()
        );
        // A straight-line aim point needs a non-degenerate direction and a group without a
        // ballistic solution. Example: origin (0,64,0), direction (0,0,2) normalizes to (0,0,1)
        // and gives point (0,64,4096).
        boolean cannonAimAvailable = cannonOrigin != null
                && cannonDirection != null
                && cannonDirection.lengthSqr() > 1.0E-8
                && primaryAim.ballistic() == null;
        Vec3 cannonAimPoint = cannonAimAvailable
                ? cannonOrigin.add(cannonDirection.normalize()
                .scale(4096.0))
                : Vec3.ZERO;
        // Without a mount binding or a level, the entity id is -1 and the UUID and sublevel id
        // below are null, matching the inactive defaults.
        int cannonEntityId = mount != null && controller.getLevel() != null
                ? CannonMountCompat.getMountedCannonEntityId(controller.getLevel(), mount)
                : -1;
        UUID cannonEntityUuid = mount != null && controller.getLevel() != null
                ? CannonMountCompat.getMountedCannonEntityUuid(controller.getLevel(), mount)
                : null;

        UUID cannonSubLevelId = mount != null && controller.getLevel() != null
                ? CannonMountCompat.getMountedCannonSubLevelId(controller.getLevel(), mount)
                : null;
        BindingRef pitch = controller.getBinding(BindingSlot.PITCH);
        // Sublevel of the pitch bearing's child, looked up through the binding and the
        // controller's level.
        UUID pitchSubLevelId = pitch != null && controller.getLevel() != null
                ? pitch.physicalBearingChildId(controller.getLevel())
                : null;

        // Falls back to the eye so the payload always carries a position; scoped was already fixed
        // above.
        if (scope == null) scope = player.getEyePosition();
        Vec3 opticalLockTarget = controller.getOpticalLockTarget();
        AABB opticalLockBounds = controller.getOpticalLockBounds();
        // A lock counts as active only when the controller reports one and has a target point.
        boolean opticalLockActive = controller.hasOpticalLock() &&
                opticalLockTarget != null;
        Vec3 podAim = controller.getPodDesiredWorldDirection();
        StabilizerControllerBlockEntity.GroundTargetSnapshot airToGroundTarget = controller
                .getAirToGroundTargetSnapshot();
        AABB airToGroundBounds = airToGroundTarget == null
                ? null
                : airToGroundTarget.bounds();

        // Rocket impact prediction comes only from the seated controller; remote or view-only
        // sessions send the unavailable prediction.
        StabilizerControllerBlockEntity.RocketImpactPrediction rocketImpact = seatedController
                == null
                ? StabilizerControllerBlockEntity.RocketImpactPrediction.unavailable()
                : seatedController.getRocketImpactPrediction();

        List<UUID> cameraIgnoredSubLevelIds = cameraIgnoredSubLevelIds(
                player,
                seatedController,
                controller,
                podView
        );

        // Tells the client whether the scope coordinates are world-space or local to the camera
        // sublevel; it stays false unless the transform below succeeds.
        boolean scopePoseRelative = false;

        // Starts from the sublevel id stored in the binding. A live, non-removed sublevel
        // containing the camera block replaces it.
        UUID scopePoseSubLevelId = cameraReference == null
                ? null
                : cameraReference.subLevelId();

        if (cameraReference != null && controller.getLevel() != null) {
            SubLevel liveCameraSubLevel = Sable.HELPER.getContaining(
                    controller.getLevel(),
                    cameraReference.pos()
            );

            if (liveCameraSubLevel != null && !liveCameraSubLevel.isRemoved()) {
                scopePoseSubLevelId = liveCameraSubLevel.getUniqueId();
            }
        }

        // Sent as the camera pose reference even when the sublevel lookup below fails and the
        // scope stays in world space.
        UUID cameraPoseSubLevelId = scopePoseSubLevelId;

        // Express the scope position relative to the camera's sublevel pose.
        if (scopePoseSubLevelId != null && controller.getLevel() != null) {
            // transformPositionInverse maps the world-space scope point into the sublevel's local
            // frame, so the client can re-apply the sublevel's current pose.
            SubLevel subLevel = SubLevelContainer.getContainer(
                    controller.getLevel()).getSubLevel(
                    scopePoseSubLevelId
            );

            if (subLevel != null && !subLevel.isRemoved()) {
                // Only reached when the sublevel exists and is not removed; otherwise scope stays
                // in world coordinates.
                scope = subLevel.logicalPose().transformPositionInverse(scope);
                scopePoseRelative = true;
            }
        }

        // Head aim is reported on only if it is enabled and there is something to aim: pod view,
        // both turret axes, or remote weapon stations. A controller in remote head-aim mode also
        // needs pod view or remote control. Target-lock telemetry is UNAVAILABLE without an
        // air-to-ground target, and virtual-scope hidden lists are empty unless scoped with
        // virtual scope on.
        PacketDistributor.sendToPlayer(player, new AimSessionPayload(
                true,
                remoteControl,
                seatedController != null,
                controller.isHeadAimEnabled()
                        && (podView || turretAxesConnected
                        || directWeaponAimConnected)
                        && (podView
                        || remoteControl
                        || !controller.isRemoteHeadAimEnabled()),
                controller.isFreeLookHeld(player),
                controller.hasAircraftEquipment(),
                scoped,
                controller.getScopePreset().ordinal(),
                podView,
                controller.isThermalEnabled(player),
                controller.getThirdPersonHeight(), controller.getViewAimOffsetX(),
                controller.getViewAimOffsetY(), cannonAimAvailable,
                cannonAimPoint.x, cannonAimPoint.y, cannonAimPoint.z,
                cannonOrigin == null ? 0.0 : cannonOrigin.x,
                cannonOrigin == null ? 0.0 : cannonOrigin.y,
                cannonOrigin == null ? 0.0 : cannonOrigin.z,
                scope.x, scope.y, scope.z, scopePoseRelative,
                cannonEntityId, cannonEntityUuid, cannonSubLevelId,
                pitchSubLevelId,
                cameraReference == null ? null : cameraReference.pos(),
                cameraPoseSubLevelId, opticalLockActive,
                controller.isOpticalSearching(),
                controller.isOpticalLockObscured(),
                opticalLockTarget == null ? 0.0 : opticalLockTarget.x,
                opticalLockTarget == null ? 0.0 : opticalLockTarget.y,
                opticalLockTarget == null ? 0.0 : opticalLockTarget.z,
                opticalLockBounds != null,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.minX,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.minY,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.minZ,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.maxX,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.maxY,
                opticalLockBounds == null ? 0.0 : opticalLockBounds.maxZ,
                podAim.x, podAim.y, podAim.z,
                controller.isAirToGroundSearching(),
                airToGroundTarget != null,
                airToGroundBounds != null,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.minX,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.minY,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.minZ,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.maxX,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.maxY,
                airToGroundBounds == null ? 0.0 : airToGroundBounds.maxZ,
                rocketImpact.available(), rocketImpact.position().x,
                rocketImpact.position().y, rocketImpact.position().z,
                rocketImpact.trajectoryAvailable(),
                rocketImpact.origin().x,
                rocketImpact.origin().y,
                rocketImpact.origin().z,
                rocketImpact.initialVelocity().x,
                rocketImpact.initialVelocity().y,
                rocketImpact.initialVelocity().z,
                rocketImpact.firstDrag(),
                rocketImpact.flightDrop(),
                rocketImpact.firstGravity(),
                cameraIgnoredSubLevelIds, controller.getOpticalLockTelemetry(),
                airToGroundTarget == null
                        ? TargetLockTelemetry.UNAVAILABLE
                        : controller.getTargetLockTelemetry(
                        airToGroundTarget.center(),
                        controller.getLockTargetVelocity(
                                airToGroundTarget.id(),
                                airToGroundTarget.center()
                        )
                ),
                scoped && controller.isVirtualScopeEnabled()
                        ? controller.getVirtualScopeHiddenSubLevels()
                        : List.of(),
                scoped && controller.isVirtualScopeEnabled()
                        ? controller.getVirtualScopeHiddenEntities()
                        : List.of()
        ));
        // Scope orientation and APFSDS reserve are sent only while scoped; the client gets nothing
        // new for them otherwise.
        if (scoped) {
            PacketDistributor.sendToPlayer(player, controller.getScopeOrientation());
            PacketDistributor.sendToPlayer(player, new ScopeAmmoPayload(
                    controller.getScopeApfsdsReserve()
            ));
        }
        // Aim groups are resent every tick while any exist; the inactive payload goes out once
        // when they become empty.
        if (!measuredAimGroups.isEmpty()) {
            AIM_GROUP_ACTIVE.add(player.getUUID());
            PacketDistributor.sendToPlayer(
                    player,
                    new AimGroupSessionPayload(measuredAimGroups)
            );
        } else if (AIM_GROUP_ACTIVE.remove(player.getUUID())) {
            PacketDistributor.sendToPlayer(player, AimGroupSessionPayload.inactive());
        }
    }

    /**
     * Resets every per-player entry on login, so the first tick counts as newly active and the
     * auxiliary sync sends again.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            AUXILIARY_SYNC.forget(playerId);
            LAST_SEATED.remove(playerId);
            CAMERA_IGNORE_CACHE.remove(playerId);
            ACTIVE.remove(playerId);
            AIM_GROUP_ACTIVE.remove(playerId);
            RemoteControlTracker.clear(player);
            ControllerTracker.releaseViews(player);
        }
    }

    /**
     * Drops all per-player state on disconnect. Unlike a seat change, the scope on the last seat
     * is always closed, and no packets go to the departing player.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AUXILIARY_SYNC.forget(player.getUUID());
            StabilizerControllerBlockEntity seated = LAST_SEATED.remove(player.getUUID());
            CAMERA_IGNORE_CACHE.remove(player.getUUID());
            // Only the controller seen on the last tick is cleaned; a view controller the player
            // was not seated at is released through ControllerTracker instead.
            if (seated != null) {
                seated.cancelAircraftHelmetSearch();
                seated.closeScope(player);
                AntiRadiationTargeting.clear(seated);
            }
            ACTIVE.remove(player.getUUID());
            AIM_GROUP_ACTIVE.remove(player.getUUID());
            ControllerTracker.releaseViews(player);
            RemoteControlTracker.clear(player);
        }
    }

    /**
     * Death clears the same state as logout but leaves the scope open.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AUXILIARY_SYNC.forget(player.getUUID());
            StabilizerControllerBlockEntity seated = LAST_SEATED.remove(player.getUUID());
            if (seated != null) {
                seated.cancelAircraftHelmetSearch();
                AntiRadiationTargeting.clear(seated);
            }
            CAMERA_IGNORE_CACHE.remove(player.getUUID());
            ACTIVE.remove(player.getUUID());
            AIM_GROUP_ACTIVE.remove(player.getUUID());
            ControllerTracker.releaseViews(player);
            RemoteControlTracker.clear(player);
            // The inactive payloads must be sent here: ACTIVE and AIM_GROUP_ACTIVE were just
            // emptied for this player, so the tick path's remove-and-send would never fire.
            PacketDistributor.sendToPlayer(player, inactivePayload());
            PacketDistributor.sendToPlayer(player, AimGroupSessionPayload.inactive());
            PacketDistributor.sendToPlayer(player, BombSightPayload.inactive());
            PacketDistributor.sendToPlayer(
                    player,
                    AntiRadiationStatePayload.inactive()
            );
        }
    }

    /**
     * Payload telling the client no session is active. Arguments are positional and must follow
     * the AimSessionPayload constructor order used in onPlayerTick. Flags are false, coordinates
     * zero, entity id -1, ids null and lists empty; the few non-zero numbers are kept as given.
     */
    private static AimSessionPayload inactivePayload() {
        return new AimSessionPayload(
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                0,
                false,
                false,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                -1,
                null,
                null,
                null,
                null,
                null,
                false,
                false,
                false,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                -1.0,
                false,
                false,
                false,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.99f,
                0.025,
                0.05,
                java.util.List.of(),
                TargetLockTelemetry.UNAVAILABLE,
                TargetLockTelemetry.UNAVAILABLE,
                java.util.List.of(),
                java.util.List.of()
        );
    }

    /**
     * Gathers root sublevels the camera should see through: tracking and vehicle sublevels, the
     * sublevel holding the vehicle, the seat binding's stored and live sublevels, and, when pod or
     * scope view is on, the camera binding's. It then expands them and caches the sorted result.
     */
    private static List<UUID> cameraIgnoredSubLevelIds(
            ServerPlayer player,
            StabilizerControllerBlockEntity seatedController,
            StabilizerControllerBlockEntity activeController,
            boolean podView
    ) {
        ServerLevel serverLevel = player.serverLevel();
        // A set, so roots found by several routes are counted once.
        Set<UUID> roots = new HashSet<>();

        SubLevel tracking = Sable.HELPER.getTrackingSubLevel(player);
        SubLevel vehicle = Sable.HELPER.getVehicleSubLevel(player);

        // Null, removed or id-less sublevels are skipped by the helper.
        addLiveSubLevelId(roots, tracking);
        addLiveSubLevelId(roots, vehicle);

        if (player.getVehicle() != null) {
            addLiveSubLevelId(
                    roots,
                    Sable.HELPER.getContaining(player.getVehicle())
            );
        }

        // Both the stored id and the live containing sublevel are added, since they can differ.
        if (seatedController != null && seatedController.getLevel() != null) {
            BindingRef seat = seatedController.getBinding(BindingSlot.SEAT);

            if (seat != null) {
                UUID stored = seat.subLevelId();

                if (stored != null) {
                    roots.add(stored);
                }

                addLiveSubLevelId(
                        roots,
                        Sable.HELPER.getContaining(
                                seatedController.getLevel(),
                                seat.pos()
                        )
                );
            }
        }

        // The camera root applies only while a pod or scope view is in use, mirroring how
        // onPlayerTick chooses the camera reference.
        if (activeController != null
                && activeController.getLevel() != null
                && (podView || activeController.isScopeEnabled(player))) {
            BindingRef cameraReference = podView
                    ? activeController.getBinding(BindingSlot.POD)
                    : activeController.getScopeReferenceBindings().stream()
                    .findFirst()
                    .orElse(null);

            if (cameraReference != null) {
                if (cameraReference.subLevelId() != null) {
                    roots.add(cameraReference.subLevelId());
                }

                addLiveSubLevelId(
                        roots,
                        Sable.HELPER.getContaining(
                                activeController.getLevel(),
                                cameraReference.pos()
                        )
                );
            }
        }

        // With no roots there is nothing to expand; the cache is dropped so a later non-empty set
        // is recomputed.
        if (roots.isEmpty()) {
            CAMERA_IGNORE_CACHE.remove(player.getUUID());

            return List.of();
        }

        long now = serverLevel.getGameTime();
        CameraIgnoreCache cached = CAMERA_IGNORE_CACHE.get(player.getUUID());
        // Immutable copy used both as the cache comparison key and as the stored roots.
        Set<UUID> immutableRoots = Set.copyOf(roots);

        // Reuse the cached expansion for up to 20 ticks while the roots stay the same.
        if (cached != null
                && immutableRoots.equals(cached.roots())
                && now >= cached.gameTime()
                && now - cached.gameTime() < 20L) {
            return cached.ids();
        }

        // Expansion runs on the mutable roots set; the immutable copy was already taken for the
        // cache.
        Set<UUID> ids = expandIgnoredStructure(serverLevel, roots);
        // Sorted by string form so the list order is deterministic across ticks.
        List<UUID> result = ids.stream()
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
        CAMERA_IGNORE_CACHE.put(
                player.getUUID(),
                new CameraIgnoreCache(now, immutableRoots, result)
        );

        return result;
    }

    /**
     * Adds a sublevel's id only when the sublevel exists, is not removed and has an id.
     */
    private static void addLiveSubLevelId(Set<UUID> ids, SubLevel subLevel) {
        if (subLevel == null
                || subLevel.isRemoved()
                || subLevel.getUniqueId() == null) return;

        ids.add(subLevel.getUniqueId());
    }

    /**
     * Game time of computation, the roots it was computed from, and the sorted expanded ids.
     */
    private record CameraIgnoreCache(
            long gameTime,
            Set<UUID> roots,
            List<UUID> ids
    ) {
    }

    // Grows the set through welds and schematic groups until nothing new is added.
    private static Set<UUID> expandIgnoredStructure(
            ServerLevel level,
            Set<UUID> roots
    ) {
        // Seeded with the roots, so every root is always in the result.
        Set<UUID> result = new HashSet<>(roots);

        boolean changed;

        // Each pass adds welded sublevels for the whole set, then each member's camera schematic
        // group; newly found members are picked up on the next pass.
        do {
            int previousSize = result.size();

            result.addAll(SynaxisWeldCompat.expandWeldedSublevels(
                    level,
                    List.copyOf(result)
            ));
            // Iterates over a copy because result grows inside the loop.
            for (UUID member : List.copyOf(result)) {
                result.addAll(SableSchematicGroupCompat.connectedCameraGroup(level, member));
            }

            // Only additions happen, so an unchanged size means a pass found nothing new and the
            // loop ends.
            changed = result.size() != previousSize;
        } while (changed);

        // Immutable copy of the final set.
        return Set.copyOf(result);
    }

    /**
     * Static state outlives a server instance in the same JVM, so everything is cleared when the
     * server stops.
     */
    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        AUXILIARY_SYNC.clear();
        LAST_SEATED.clear();
        CAMERA_IGNORE_CACHE.clear();
        ACTIVE.clear();
        AIM_GROUP_ACTIVE.clear();
    }
}
