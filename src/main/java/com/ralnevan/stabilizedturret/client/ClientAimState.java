/*
 * Keeps the client-side state of a fire-control aiming session and turns it into camera behaviour,
 * HUD markers and per-tick aim packets. The server's AimSessionPayload and AimGroupSessionPayload
 * arrive through accept and acceptAimGroups and overwrite the static fields. The client tick and
 * render frame handlers then read those fields to lock or steer the player's view, follow optical
 * and radar locks, and send an AimDirectionPayload built from a ray clipped against loaded blocks
 * and the Voxy LOD data. Scope and pod views save the camera type and GUI flag on entry and write
 * them back through the restore methods on exit, so entry and exit must stay paired. Render code
 * reads the public getters, which mostly interpolate between the previous and current samples by
 * partial tick, and resetConnectionView clears all of it on login, logout or an inactive session
 * packet.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.compat.VoxyLodRaycaster;
import com.ralnevan.stabilizedturret.client.compat.VoxyLodView;
import com.ralnevan.stabilizedturret.content.controller.AimRayLimits;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonSightDirection;
import com.ralnevan.stabilizedturret.content.controller.ElectroOpticalPodCompat;
import com.ralnevan.stabilizedturret.content.controller.OpticalLockAimGeometry;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;
import com.ralnevan.stabilizedturret.mixin.client.RenderChunkRegionAccessor;
import com.ralnevan.stabilizedturret.network.AimDirectionPayload;
import com.ralnevan.stabilizedturret.network.AimGroupSessionPayload;
import com.ralnevan.stabilizedturret.network.AimSessionPayload;
import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;
import com.ralnevan.stabilizedturret.network.RemoteInputStatePayload;
import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Registered for client-dist events only; all state is static and is shared by the event handlers,
 * the payload entry points and the render-side getters.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientAimState {
    /**
     * Length of the aim ray in blocks; unclipped rays end this far from their origin, and scope
     * entry and pod setup fall back to a point at this distance when there is nothing better.
     */
    private static final double AIM_RAY_DISTANCE = 4096.0;
    /**
     * Distance used to place a cannon marker that hit nothing, so it sits effectively at infinity
     * along the line: at a million blocks, a one-block offset between camera and muzzle changes
     * the drawn direction by only about 0.00006 degrees.
     */
    private static final double CANNON_DIRECTION_MARKER_DISTANCE = 1_000_000.0;
    /**
     * Owns the electro-optical pod's aim direction and target while pod view is on; this class
     * drives it through begin, turn, acceptTarget, stabilize and end.
     */
    private static final PodAimController POD_AIM = new PodAimController();
    /**
     * Tracks which pod block is hidden from rendering in pod view and is given a callback that
     * re-meshes that block.
     */
    private static final PodRenderVisibility POD_RENDER_VISIBILITY = new PodRenderVisibility();
    /**
     * True from an active AimSessionPayload until the next inactive one or a connection reset;
     * many public getters return a neutral value while it is false.
     */
    private static boolean active;
    private static boolean remoteControl;
    private static boolean seatedAtBoundController;
    private static boolean headAim;
    private static boolean freeLookHeld;
    private static boolean aircraftEquipment;
    private static boolean scoped;
    private static ScopePreset scopePreset = ScopePreset.DEFAULT;
    private static boolean podView;
    private static boolean thermal;
    /**
     * Turns radar-lock target motion into yaw and pitch corrections; reset drops it fully on login
     * or logout, while suspend is used whenever tracking pauses within a session.
     */
    private static final RadarLockCameraTracker RADAR_CAMERA_TRACKER =
            new RadarLockCameraTracker();
    /**
     * begin reports whether the current optical acquisition should snap the view onto the target;
     * clear forgets past acquisitions on a full reset.
     */
    private static final LockCameraAcquisitionMemory OPTICAL_CAMERA_ACQUISITIONS =
            new LockCameraAcquisitionMemory();
    /**
     * Hash of the camera mode and reticle offset at the last optical tracking seed;
     * Integer.MIN_VALUE marks that nothing was seeded, so the next tracked frame re-seeds instead
     * of turning the view.
     */
    private static int opticalTrackingView = Integer.MIN_VALUE;
    /**
     * System.nanoTime of the previous render frame; zero means there was none, which yields a zero
     * elapsed time for the radar tracker.
     */
    private static long lastLockTrackingFrameNanos;
    private static boolean opticalLockActive;
    private static boolean opticalLockSearching;
    private static boolean opticalLockObscured;
    /**
     * Nanotime when the current obscured spell began, or Long.MIN_VALUE while the lock is clear;
     * it sets the blink phase in getOpticalLockFrameAlpha.
     */
    private static long opticalLockObscuredSinceNanos = Long.MIN_VALUE;
    /**
     * Server-sent lock target; previousOpticalLockDisplayTarget holds the prior packet's value so
     * getOpticalLockDisplayPoint can interpolate between the two packets.
     */
    private static Vec3 opticalLockTarget = Vec3.ZERO;
    /**
     * Target and camera origin from the last tracked frame; followOpticalLockMotion compares the
     * bearing between them with the current bearing to find how far the target moved across the
     * view.
     */
    private static Vec3 previousOpticalLockTarget = Vec3.ZERO;
    private static Vec3 previousOpticalLockDisplayTarget = Vec3.ZERO;
    private static Vec3 previousOpticalCameraOrigin = Vec3.ZERO;
    @Nullable
    private static AABB opticalLockBounds;
    @Nullable
    private static AABB previousOpticalLockBounds;
    private static TargetLockTelemetry opticalLockTelemetry =
            TargetLockTelemetry.UNAVAILABLE;
    private static TargetLockTelemetry airToGroundLockTelemetry =
            TargetLockTelemetry.UNAVAILABLE;
    /**
     * False until the first tracked frame after a lock starts; while false,
     * followOpticalLockMotion only stores the bearing and leaves the view alone.
     */
    private static boolean opticalLockTargetKnown;
    private static boolean airToGroundLockSearching;
    private static boolean airToGroundLockActive;
    @Nullable
    private static AABB airToGroundLockBounds;
    @Nullable
    private static AABB previousAirToGroundLockBounds;
    /**
     * Rocket impact marker, interpolated like the cannon marker; previousRocketImpactPoint is set
     * to zero whenever no impact is available.
     */
    private static boolean rocketImpactAvailable;
    private static Vec3 rocketImpactPoint = Vec3.ZERO;
    private static Vec3 previousRocketImpactPoint = Vec3.ZERO;
    /**
     * Whether the previous tick locked the first-person look, so onClientTick captures the current
     * look only on the tick the lock begins.
     */
    private static boolean wasLockingFirstPerson;
    /**
     * Set when scope entry saved cameraBeforeScope and hideGuiBeforeScope; restoreCameraAfterScope
     * does nothing unless it is set, so a second restore is harmless.
     */
    private static boolean scopeCameraCaptured;
    private static CameraType cameraBeforeScope = CameraType.FIRST_PERSON;
    private static boolean hideGuiBeforeScope;
    /**
     * Server-sent view tuning. Each reticle offset unit is 0.02 of the half-screen in normalized
     * device coordinates, so an offset of 50 reaches the screen edge (50 * 0.02 = 1).
     */
    private static double thirdPersonHeight;
    private static double viewAimOffsetX;
    private static double viewAimOffsetY;
    private static boolean cannonAimAvailable;
    /**
     * Set once aim groups arrive; while true, accept() leaves the cannon aim point alone and
     * acceptAimGroups supplies it from the first group.
     */
    private static boolean groupAimOwnsMarker;
    /**
     * First group's point from the previous acceptAimGroups call; it becomes the interpolation
     * start of cannonAimPoint when the marker space has not changed.
     */
    @Nullable
    private static Vec3 groupPrimaryAimPoint;
    /**
     * Parallel to cannonAimGroupPoints: for each stored point, the index of its group in the
     * packet and whether that group used a ballistic model. A change in either means old and new
     * points are not comparable and interpolation restarts.
     */
    private static List<Integer> cannonAimGroupIndices = List.of();
    private static List<Boolean> cannonAimGroupBallistics = List.of();
    private static Vec3 cannonAimPoint = Vec3.ZERO;
    private static Vec3 previousCannonAimPoint = Vec3.ZERO;
    /**
     * Per-group fallback points from the last packet and the one before; both refer to the same
     * list when a new marker space starts, so nothing slides.
     */
    private static List<Vec3> cannonAimGroupPoints = List.of();
    private static List<Vec3> previousCannonAimGroupPoints = List.of();
    /**
     * Groups from the latest AimGroupSessionPayload; render-time markers are recomputed from these
     * with the live sub-level pose each frame.
     */
    private static List<AimGroupSessionPayload.GroupAim> renderAimGroups = List.of();
    /**
     * Game tick of the last diagnostic log in renderCannonPoint; Long.MIN_VALUE lets the first one
     * through at once.
     */
    private static long lastFiniteMarkerDiagnosticTick = Long.MIN_VALUE;
    /**
     * Third-person camera placement captured during camera setup, used for at most two game ticks
     * to express the aim origin relative to the body the player rides.
     */
    @Nullable
    private static ThirdPersonCameraFrame thirdPersonAimCamera;
    /**
     * Snapshot of one third-person camera placement: world origin, the anchor in the body's local
     * space, and the camera's offset from that anchor, tagged with the level, player, camera type,
     * partial tick and game tick it belongs to.
     */
    private record ThirdPersonCameraFrame(
            Level level, UUID playerId, CameraType cameraType, UUID bodyId, Vec3 origin,
            Vec3 localOrigin, Vec3 worldOffset, float partialTick, long tick
    ) {
    }
    /**
     * Recent motion samples per body, newest last, at most 24 per body and 128 bodies;
     * CannonRenderFrame.carrierVelocity reads them when estimating carrier velocity at render
     * time.
     */
    private static final Map<UUID, List<AimGroupSessionPayload.BodyMotion>> renderMotionHistory =
            new LinkedHashMap<>();
    /**
     * Projectile model a cached marker contact was sampled with; a sight ray has ballistic false
     * and zero gravity, drag and ticks. Any field change makes the cached contact stale.
     */
    private record MarkerProfile(
            double speed, boolean ballistic, double gravity, double drag,
            boolean quadratic, int ticks
    ) {
    }
    /**
     * A hit face with its point and outward normal; both are in the hit body's own block space
     * when bodyId is set, otherwise in world space.
     */
    private record MarkerFace(CannonMarkerSurface surface, @Nullable UUID bodyId) {
        /**
         * Returns the face in world space at this frame's render pose, or null when its body is
         * missing or removed. The normal goes through transformNormal and is renormalized; a
         * world-space face is returned unchanged.
         */
        @Nullable
        CannonMarkerSurface rendered(Level level, float partialTick) {
            if (this.bodyId == null) {
                return this.surface;
            }
            SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(this.bodyId);
            if (!(body instanceof ClientSubLevel client) || body.isRemoved()) {
                return null;
            }
            Pose3dc pose = client.renderPose(partialTick);
            Vector3d normal = pose.transformNormal(new Vector3d(
                    this.surface.normal().x,
                    this.surface.normal().y,
                    this.surface.normal().z
            ));
            return new CannonMarkerSurface(
                    pose.transformPosition(this.surface.point()),
                    new Vec3(normal.x, normal.y, normal.z).normalize()
            );
        }
    }
    /**
     * One collision sweep for a muzzle in a given game tick: the profile used, the sampled point
     * or null, the hit face for re-projection, and any LOD hit.
     */
    private record MarkerContact(
            long tick, MarkerProfile profile, @Nullable Vec3 point,
            @Nullable MarkerFace face, @Nullable VoxyLodRaycaster.RayHit lodHit
    ) {
    }
    /**
     * Marker contacts per muzzle, so a sweep runs at most once per muzzle per game tick and frames
     * in between reuse it. Insertion order makes the first key the oldest, which eviction removes.
     */
    private static final Map<SightSource, MarkerContact> renderMarkerContacts =
            new LinkedHashMap<>();
    /**
     * Identifies a muzzle by body and local origin rounded to 1/16 block, so float jitter maps to
     * one key: a local x of 1.53 gives round(24.48) = 24, and 1.52 gives round(24.32) = 24 as
     * well.
     */
    private record SightSource(UUID bodyId, long x, long y, long z) {
        static SightSource of(AimGroupSessionPayload.MuzzleFrame frame) {
            Vec3 origin = frame.localOrigin();
            return new SightSource(
                    frame.bodyId(),
                    Math.round(origin.x * 16.0),
                    Math.round(origin.y * 16.0),
                    Math.round(origin.z * 16.0)
            );
        }
    }
    /**
     * Sight-direction history per muzzle, fed by acceptAimGroups; entries of muzzles missing from
     * the latest packet are dropped there.
     */
    private static final Map<SightSource, CannonSightDirection.History> renderSightTracking =
            new LinkedHashMap<>();
    /**
     * Marker sweep counters since the last diagnostic log, reset after each log.
     */
    private static long markerSweepCount;
    private static long markerSweepNanos;
    private static long markerSweepMaxNanos;
    /**
     * Cache key of ownStructureClosure: level, game tick, player and ignored-id set. If any
     * differs the closure is recomputed; otherwise the cached set is reused within the tick.
     */
    @Nullable
    private static Level ignoredStructureLevel;
    private static long ignoredStructureTick = Long.MIN_VALUE;
    @Nullable
    private static UUID ignoredStructurePlayer;
    private static Set<UUID> ignoredStructureIds = Set.of();
    private static Set<SubLevel> ignoredStructureCache = Set.of();

    /**
     * Controller mount block and its sub-level id from the session packet; they pick the pod block
     * to hide, the pod structure to ignore and the pose that carries a pose-relative scope.
     */
    @Nullable
    private static BlockPos cannonMountPos;
    @Nullable
    private static UUID cannonMountSubLevelId;
    /**
     * Sub-levels the server lists for the camera ray to pass through; they seed the
     * ignored-structure closure.
     */
    private static Set<UUID> cameraIgnoredSubLevelIds = Set.of();
    /**
     * Scope optic position from the session packet; with scopePoseRelative it is a point in the
     * mount body's local space, otherwise a world point interpolated from previousScopePosition.
     */
    private static Vec3 scopePosition = Vec3.ZERO;
    private static Vec3 previousScopePosition = Vec3.ZERO;
    private static boolean scopePoseRelative;
    @Nullable
    private static Vec3 pendingThirdPersonScopeExitTarget;
    /**
     * Latest normalized world look the player saw; used to re-seed the stable angles when a look
     * lock begins or a view is restored.
     */
    private static Vec3 lastObservedWorldLook = new Vec3(0.0, 0.0, 1.0);
    /**
     * Stable aim angles in degrees. Yaw is left unwrapped and grows by wrapped deltas so it never
     * jumps by 360; pitch stays clamped to [-90, 90].
     */
    private static float stableWorldYaw;
    private static float stableWorldPitch;
    /**
     * Camera type, GUI flag, player rotation and observed look saved at pod entry;
     * restoreCameraAfterPod writes them back only while podCameraCaptured is set.
     */
    private static boolean podCameraCaptured;
    private static CameraType cameraBeforePod = CameraType.FIRST_PERSON;
    private static boolean hideGuiBeforePod;
    private static float playerYawBeforePod;
    private static float playerPitchBeforePod;
    private static float playerPreviousYawBeforePod;
    private static float playerPreviousPitchBeforePod;
    private static Vec3 observedWorldLookBeforePod = new Vec3(0.0, 0.0, 1.0);
    /**
     * Optional start angles for render interpolation of the stable look; the flag is cleared every
     * tick and whenever the stable look is applied.
     */
    private static float trackedRenderFromYaw;
    private static float trackedRenderFromPitch;
    private static boolean trackedRenderInterpolation;

    /**
     * Smoothed third-person camera angles that chase the angles needed to put the offset reticle
     * on the stable aim.
     */
    private static float thirdPersonCameraYaw;
    private static float thirdPersonCameraPitch;
    private static long lastThirdPersonCameraFollowNanos;
    private static boolean thirdPersonCameraFollowActive;
    private static boolean thirdPersonCameraFollowInitialized;
    /**
     * True during restoreThirdPersonAimPoint's camera setups, and while true
     * shouldUseHeadAimThirdPersonFollow reports false.
     */
    private static boolean restoringThirdPersonScopeExit;
    /**
     * Free-look rotations: current is the eased camera rotation, target is where mouse input has
     * turned it, and lastBaseCameraRotation is the rotation the camera has without free look.
     */
    private static final Quaternionf freeLookCurrentRotation = new Quaternionf();
    private static final Quaternionf freeLookTargetRotation = new Quaternionf();
    private static final Quaternionf lastBaseCameraRotation = new Quaternionf();
    private static boolean freeLookCameraActive;
    /**
     * Set when the free-look key goes down so the next begin re-seeds from the current rotation
     * even while an ease-back is still running.
     */
    private static boolean freeLookStartPending;
    private static boolean lastBaseCameraRotationValid;
    private static long lastFreeLookCameraNanos;
    private static float freeLookCameraYaw;
    private static float freeLookCameraPitch;
    private static float freeLookCameraRoll;
    /**
     * Aim direction frozen when free look starts; onClientTick sends it while free look is held,
     * so looking around does not move the aim.
     */
    @Nullable
    private static Vec3 freeLookFrozenAimDirection;

    /**
     * Origin-to-target length of the latest clipped aim ray; opticalFrameAngles uses it for the
     * minimum lock window size.
     */
    private static double lastAimDistance;

    /**
     * Both connection events fully reset the session, acquisitions included, so no state carries
     * over to the next server.
     */
    @SubscribeEvent
    public static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        resetConnectionView();
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetConnectionView();
    }

    private static void resetConnectionView() {
        resetConnectionView(true);
    }

    /**
     * Clears the session state and writes back saved camera state. With resetAcquisitions true the
     * radar tracker and optical acquisition memory are wiped; with false, used when the server
     * ends the session, the radar tracker is only suspended. podView and scoped are cleared before
     * their restore calls so the pod is unhidden and the saved camera types come back.
     */
    private static void resetConnectionView(boolean resetAcquisitions) {
        ClientBombSight.clear();
        ClientCannonLockLead.clear();
        ScopeAmmoHud.clear();
        VirtualScopeVisibility.clear();
        if (resetAcquisitions) {
            RADAR_CAMERA_TRACKER.reset();
            OPTICAL_CAMERA_ACQUISITIONS.clear();
        } else {
            RADAR_CAMERA_TRACKER.suspend();
        }
        opticalTrackingView = Integer.MIN_VALUE;
        lastLockTrackingFrameNanos = 0L;
        Minecraft minecraft = Minecraft.getInstance();
        podView = false;
        updatePodRenderVisibility(minecraft);
        restoreCameraAfterPod(minecraft);
        scoped = false;
        scopePreset = ScopePreset.DEFAULT;
        restoreCameraAfterScope(minecraft);
        active = false;
        remoteControl = false;
        seatedAtBoundController = false;
        headAim = false;
        freeLookHeld = false;
        resetFreeLookCamera();
        lastBaseCameraRotationValid = false;
        aircraftEquipment = false;
        cannonMountPos = null;
        cannonMountSubLevelId = null;
        cameraIgnoredSubLevelIds = Set.of();
        cannonAimAvailable = false;
        groupAimOwnsMarker = false;
        groupPrimaryAimPoint = null;
        cannonAimGroupIndices = List.of();
        cannonAimGroupBallistics = List.of();
        cannonAimGroupPoints = List.of();
        previousCannonAimGroupPoints = List.of();
        renderAimGroups = List.of();
        lastFiniteMarkerDiagnosticTick = Long.MIN_VALUE;
        thirdPersonAimCamera = null;
        renderMotionHistory.clear();
        renderMarkerContacts.clear();
        renderSightTracking.clear();
        markerSweepMaxNanos = markerSweepNanos = markerSweepCount = 0L;
        ignoredStructureLevel = null;
        ignoredStructureTick = Long.MIN_VALUE;
        ignoredStructurePlayer = null;
        ignoredStructureIds = Set.of();
        ignoredStructureCache = Set.of();
        ClientSableMotionHistory.clear();
        scopePoseRelative = false;
        pendingThirdPersonScopeExitTarget = null;
        opticalLockActive = false;
        opticalLockTelemetry = TargetLockTelemetry.UNAVAILABLE;
        airToGroundLockTelemetry = TargetLockTelemetry.UNAVAILABLE;
        opticalLockSearching = false;
        opticalLockObscured = false;
        opticalLockObscuredSinceNanos = Long.MIN_VALUE;
        opticalLockBounds = null;
        airToGroundLockSearching = false;
        airToGroundLockActive = false;
        airToGroundLockBounds = null;
        previousAirToGroundLockBounds = null;
        rocketImpactAvailable = false;
        rocketImpactPoint = Vec3.ZERO;
        previousRocketImpactPoint = Vec3.ZERO;
        opticalLockTargetKnown = false;
        wasLockingFirstPerson = false;
        resetThirdPersonCameraFollow();
        // Pod aim and thermal post-processing end last; setThermal(false) only acts when thermal
        // was on.
        POD_AIM.end();
        setThermal(false);
    }

    /**
     * Applies one session packet. An inactive packet resets everything but the optical acquisition
     * memory. Otherwise the stable look may be re-seeded, fields are copied, previous values are
     * kept for interpolation, and scope and pod transitions capture or restore the camera. scoped
     * and podView are written last, after the transition code has compared old and new values.
     */
    public static void accept(AimSessionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!payload.active()) {
            resetConnectionView(false);
            return;
        }
        // Seed the stable angles from the player's look when the session starts or head aim
        // switches on, so the locked view starts where the player was looking.
        if ((!active || !headAim && payload.headAim()) && player != null) {
            captureStableWorldLook(player.getLookAngle());
        }
        active = true;
        remoteControl = payload.remoteControl();
        seatedAtBoundController = payload.seatedAtBoundController();
        headAim = payload.headAim();
        boolean nextFreeLookHeld = payload.freeLookHeld();
        // A rising edge of free look freezes the current aim direction and asks begin to re-seed;
        // a falling edge unfreezes it.
        if (!freeLookHeld && nextFreeLookHeld) {
            freeLookStartPending = true;
            captureFreeLookAimDirection(minecraft, player);
        } else if (freeLookHeld && !nextFreeLookHeld) {
            freeLookFrozenAimDirection = null;
        }
        freeLookHeld = nextFreeLookHeld;
        aircraftEquipment = payload.aircraftEquipment();
        scopePreset = ScopePreset.fromNetworkId(payload.scopePreset());
        // Shift the old scope position before overwriting it so a world-space scope can lerp
        // between the two packets.
        previousScopePosition = scopePosition;
        scopePosition = new Vec3(payload.scopeX(), payload.scopeY(), payload.scopeZ());
        scopePoseRelative = payload.scopePoseRelative();
        cannonMountPos = payload.cannonMountPos();
        cannonMountSubLevelId = payload.cannonMountSubLevelId();
        // Copied into an unmodifiable set so ownStructureClosure can compare it by equals and keep
        // it as its cache key.
        cameraIgnoredSubLevelIds = Set.copyOf(payload.cameraIgnoredSubLevelIds());
        // The packet's single cannon marker is used only until aim groups take the marker over.
        if (!groupAimOwnsMarker) {
            boolean hadCannonAimPoint = cannonAimAvailable;
            cannonAimAvailable = payload.cannonAimAvailable();
            Vec3 rawCannonAimPoint = new Vec3(
                    payload.cannonAimX(),
                    payload.cannonAimY(),
                    payload.cannonAimZ()
            );
            Vec3 cannonOrigin = new Vec3(
                    payload.cannonOriginX(),
                    payload.cannonOriginY(),
                    payload.cannonOriginZ()
            );
            Vec3 nextCannonAimPoint = rawCannonAimPoint;
            // The server's aim point is clipped again on the client against loaded blocks and LOD
            // data, with the player's own structures ignored.
            if (cannonAimAvailable && player != null) {
                nextCannonAimPoint = clipCannonRay(
                        minecraft,
                        player,
                        cannonOrigin,
                        rawCannonAimPoint
                );
            }
            // Interpolate from the old point only when both this and the previous packet had one;
            // otherwise both ends are the new point, so the marker appears in place instead of
            // sliding in from a stale spot.
            previousCannonAimPoint = hadCannonAimPoint && cannonAimAvailable
                    ? cannonAimPoint
                    : nextCannonAimPoint;
            cannonAimPoint = nextCannonAimPoint;
        }
        boolean wasOpticalLockActive = opticalLockActive;
        previousOpticalLockDisplayTarget = opticalLockTarget;
        previousOpticalLockBounds = opticalLockBounds;
        boolean wasOpticalLockObscured = opticalLockObscured;
        opticalLockActive = payload.opticalLockActive();
        opticalLockTelemetry = payload.opticalLockTelemetry();
        airToGroundLockTelemetry = payload.airToGroundLockTelemetry();
        opticalLockSearching = payload.opticalLockSearching();
        opticalLockObscured = payload.opticalLockObscured();
        // The obscured timer starts on the first obscured packet and keeps its start while the
        // state persists, so the blink phase is not restarted by every packet.
        if (opticalLockActive && opticalLockObscured) {
            if (!wasOpticalLockObscured || opticalLockObscuredSinceNanos == Long.MIN_VALUE) {
                opticalLockObscuredSinceNanos = System.nanoTime();
            }
        } else {
            opticalLockObscuredSinceNanos = Long.MIN_VALUE;
        }
        opticalLockTarget = new Vec3(
                payload.opticalLockTargetX(),
                payload.opticalLockTargetY(),
                payload.opticalLockTargetZ()
        );
        opticalLockBounds = payload.opticalLockBoundsAvailable()
                ? new AABB(
                        payload.opticalLockMinX(), payload.opticalLockMinY(), payload.opticalLockMinZ(),
                        payload.opticalLockMaxX(), payload.opticalLockMaxY(), payload.opticalLockMaxZ()
                )
                : null;
        // Keep the old air-to-ground bounds before overwriting so getAirToGroundLockBounds can
        // interpolate.
        previousAirToGroundLockBounds = airToGroundLockBounds;
        airToGroundLockSearching = payload.airToGroundLockSearching();
        airToGroundLockActive = payload.airToGroundLockActive();
        airToGroundLockBounds = payload.airToGroundLockBoundsAvailable()
                ? new AABB(
                payload.airToGroundLockMinX(), payload.airToGroundLockMinY(), payload.airToGroundLockMinZ(),
                payload.airToGroundLockMaxX(), payload.airToGroundLockMaxY(), payload.airToGroundLockMaxZ()
        )
                : null;
        Vec3 nextRocketImpact = new Vec3(
                payload.rocketImpactX(), payload.rocketImpactY(), payload.rocketImpactZ()
        );
        boolean nextRocketImpactAvailable = payload.rocketImpactAvailable();
        // When the server has no rocket impact but sent a trajectory, the client steps it through
        // its LOD data; a hit there becomes the impact point.
        if (!nextRocketImpactAvailable && payload.rocketTrajectoryAvailable()
                && minecraft.level != null) {
            Vec3 lodImpact = VoxyLodRaycaster.clipBallistic(
                    minecraft.level,
                    new Vec3(
                            payload.rocketOriginX(),
                            payload.rocketOriginY(),
                            payload.rocketOriginZ()
                    ),
                    new Vec3(
                            payload.rocketVelocityX(),
                            payload.rocketVelocityY(),
                            payload.rocketVelocityZ()
                    ),
                    300,
                    0,
                    payload.rocketFirstDrag(),
                    payload.rocketFlightDrop(),
                    payload.rocketFirstGravity()
            );
            if (lodImpact != null) {
                nextRocketImpact = lodImpact;
                nextRocketImpactAvailable = true;
            }
        }
        // Same rule as the cannon marker: lerp only across two available samples, and zero the
        // previous point when none is available.
        previousRocketImpactPoint = rocketImpactAvailable
                ? rocketImpactPoint
                : nextRocketImpact;
        rocketImpactAvailable = nextRocketImpactAvailable;
        rocketImpactPoint = rocketImpactAvailable ? nextRocketImpact : Vec3.ZERO;
        if (!rocketImpactAvailable) {
            previousRocketImpactPoint = Vec3.ZERO;
        }
        // On the packet where a lock starts, all previous lock values are set to the new target so
        // nothing interpolates from the old one, and tracking is marked unknown so the next frame
        // re-seeds.
        if (opticalLockActive && !wasOpticalLockActive && player != null) {
            previousOpticalLockTarget = opticalLockTarget;
            previousOpticalLockDisplayTarget = opticalLockTarget;
            previousOpticalLockBounds = opticalLockBounds;
            previousOpticalCameraOrigin = opticalTrackingOrigin(minecraft);
            opticalLockTargetKnown = false;
        } else if (!opticalLockActive) {
            opticalLockTargetKnown = false;
        }
        boolean nextScoped = payload.scoped();
        boolean nextPodView = payload.podView();
        thirdPersonHeight = payload.thirdPersonHeight();
        viewAimOffsetX = payload.viewAimOffsetX();
        viewAimOffsetY = payload.viewAimOffsetY();
        // Scope entry. The entry ray is cast before any flag changes, so it describes the view the
        // player had before scoping. Camera type and GUI flag are saved, the GUI is forced
        // visible, and the stable look is aimed from the optic toward the ray's target, falling
        // back to the camera look when that span is under 1e-4 blocks.
        if (!scoped && nextScoped) {
            pendingThirdPersonScopeExitTarget = null;
            AimRay entryRay = player == null
                    ? null : getScreenCenterRay(minecraft, player);
            cameraBeforeScope = minecraft.options.getCameraType();
            hideGuiBeforeScope = minecraft.options.hideGui;
            minecraft.options.hideGui = false;
            scopeCameraCaptured = true;
            if (player != null) {
                Vec3 entryTarget = entryRay == null
                        ? player.getEyePosition().add(player.getLookAngle().scale(AIM_RAY_DISTANCE))
                        : entryRay.target();
                Vec3 opticToImpact = entryTarget.subtract(getScopePosition(1.0F));
                captureStableWorldLook(
                        opticToImpact.lengthSqr() > 1.0e-8
                                ? opticToImpact : scopeEntryDirection(minecraft)
                );
            }
        }
        // Scope exit keeps looking along the scoped ray and, with a third-person camera, saves the
        // scoped target so the restore can aim at it; scoped is cleared first so the restore sees
        // the unscoped state.
        if (scoped && !nextScoped) {
            if (player != null) {
                AimRay exitRay = getScreenCenterRay(minecraft, player);
                if (exitRay.direction().lengthSqr() > 1.0e-8) {
                    captureStableWorldLook(exitRay.direction());
                }
                if (cameraBeforeScope != CameraType.FIRST_PERSON) {
                    pendingThirdPersonScopeExitTarget = exitRay.target();
                }
            }
            scoped = false;
            restoreCameraAfterScope(minecraft);
        }
        // Pod entry starts from the direction the server saved for the pod.
        if (!podView && nextPodView) {
            enterPodView(
                    minecraft,
                    player,
                    new Vec3(payload.podAimX(), payload.podAimY(), payload.podAimZ())
            );
        }
        // Pod exit clears podView before the restore so the saved rotation comes back with pod
        // view already off.
        if (podView && !nextPodView) {
            podView = false;
            restoreCameraAfterPod(minecraft);
            POD_AIM.end();
        }
        scoped = nextScoped;
        podView = nextPodView;
        updatePodRenderVisibility(minecraft);
        setThermal(payload.thermal());
    }

    /**
     * Only pod view hides the mount block; the callback re-meshes the pod's block so the change
     * shows.
     */
    private static void updatePodRenderVisibility(Minecraft minecraft) {
        POD_RENDER_VISIBILITY.update(
                isPodView() ? cannonMountPos : null,
                cannonMountSubLevelId,
                pod -> refreshPodRenderData(minecraft, pod.pos(), pod.subLevelId())
        );
    }

    /**
     * Marks the pod for re-meshing: in the main level, the 3x3x3 block box around it; in a
     * sub-level, its 16-block section, compiled right away with nearby priority against the main
     * camera.
     */
    private static void refreshPodRenderData(
            Minecraft minecraft, BlockPos podPos, @Nullable UUID subLevelId
    ) {
        if (minecraft.level == null || podPos == null) {
            return;
        }
        if (subLevelId == null) {
            minecraft.levelRenderer.setBlocksDirty(
                    podPos.getX() - 1,
                    podPos.getY() - 1,
                    podPos.getZ() - 1,
                    podPos.getX() + 1,
                    podPos.getY() + 1,
                    podPos.getZ() + 1
            );
            return;
        }
        SubLevel subLevel = SubLevelContainer.getContainer(minecraft.level)
                .getSubLevel(subLevelId);
        if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) {
            return;
        }
        SectionPos section = SectionPos.of(podPos);
        clientSubLevel.getRenderData().setDirty(
                section.x(),
                section.y(),
                section.z(),
                true
        );
        clientSubLevel.getRenderData().compileSections(
                PrioritizeChunkUpdates.NEARBY,
                new RenderRegionCache(),
                minecraft.gameRenderer.getMainCamera()
        );
    }

    /**
     * Per-tick driver: keeps the GUI visible in optical views, starts or stops the third-person
     * follow camera, locks or records the look, steadies the pod, then sends the aim packet unless
     * TV guidance is active or no aiming mode needs it.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!active || player == null || minecraft.level == null) {
            RADAR_CAMERA_TRACKER.suspend();
            return;
        }
        // Tracked render interpolation lasts at most until the next tick.
        trackedRenderInterpolation = false;
        if (scoped || podView) {
            minecraft.options.hideGui = false;
        }
        // On the tick the look lock begins, seed the stable look; with radar tracking but no head
        // aim the visible camera look is taken instead of the last observed look.
        boolean lockFirstPerson = shouldLockFirstPerson();
        boolean followThirdPerson = shouldUseHeadAimThirdPersonFollow();
        if (followThirdPerson && !thirdPersonCameraFollowActive) {
            initializeThirdPersonCameraFollow(
                    minecraft, player.getYRot(), player.getXRot()
            );
        } else if (!followThirdPerson && thirdPersonCameraFollowActive) {
            resetThirdPersonCameraFollow();
        }
        thirdPersonCameraFollowActive = followThirdPerson;
        if (lockFirstPerson && !wasLockingFirstPerson) {
            captureStableWorldLook(
                    headAim || !isGroundRadarCameraTracking()
                            ? lastObservedWorldLook
                            : new Vec3(minecraft.gameRenderer.getMainCamera().getLookVector())
            );
        }
        // lastObservedWorldLook follows whichever source defines the view: the stable angles, the
        // follow camera, or the player's own rotation.
        if (lockFirstPerson) {
            applyStableWorldLook(player);
            lastObservedWorldLook = directionFromStableAngles();
        } else if (followThirdPerson && thirdPersonCameraFollowInitialized) {
            lastObservedWorldLook = directionFromAngles(
                    thirdPersonCameraYaw, thirdPersonCameraPitch
            );
        } else {
            lastObservedWorldLook = player.getLookAngle().normalize();
        }
        wasLockingFirstPerson = lockFirstPerson;
        if (podView) {
            POD_AIM.stabilize(getPodInputOrigin(minecraft));
        }
        if (ClientTelevisionGuidanceState.isActive()) {
            return;
        }
        // Without head aim, pod view or an optical lock or search, no aim packet is sent this
        // tick.
        if (!headAim && !podView && !opticalLockActive && !opticalLockSearching) {
            return;
        }
        // Aim input follows the visible reticle; a held free look keeps the
        // direction that was frozen when it started.
        AimRay ray = freeLookHeld && freeLookFrozenAimDirection != null
                && !podView && !opticalLockActive && !opticalLockSearching
                ? freeLookDirectionRay(minecraft, player)
                : getScreenCenterRay(minecraft, player);
        // A hit on a foreign sub-level is reported with its id and the raw hit location; hits on
        // the player's own structures are left out.
        SubLevelAimHit subLevelHit = resolveSubLevelAimHit(
                minecraft,
                player,
                ray
        );
        OpticalFrameAngles opticalFrame = opticalFrameAngles(minecraft);
        // In pod view the pod's own target replaces the ray's end point.
        Vec3 transmittedTarget = podView && POD_AIM.hasTarget()
                ? POD_AIM.target()
                : ray.target;
        // While locked, the packet also carries the lock display point; otherwise zero.
        Vec3 lockReference = opticalLockActive
                ? getOpticalLockDisplayPoint(1.0F) : Vec3.ZERO;
        PacketDistributor.sendToServer(new AimDirectionPayload(
                ray.origin.x, ray.origin.y, ray.origin.z,
                ray.direction.x, ray.direction.y, ray.direction.z,
                transmittedTarget.x, transmittedTarget.y, transmittedTarget.z, ray.hit,
                subLevelHit == null ? null : subLevelHit.id(),
                subLevelHit == null ? 0.0 : subLevelHit.localAnchor().x,
                subLevelHit == null ? 0.0 : subLevelHit.localAnchor().y,
                subLevelHit == null ? 0.0 : subLevelHit.localAnchor().z,
                opticalFrame.halfTanX(), opticalFrame.halfTanY(),
                opticalLockActive, lockReference.x, lockReference.y, lockReference.z,
                movingCameraFrame(minecraft, player, ray)
        ));
    }

    /**
     * Takes one rangefinder sample along the screen-centre ray, only while head aiming outside pod
     * view with no screen open and no TV guidance. The log names the source as miss, lod when a
     * hit has no raw result, or loaded.
     */
    @Nullable
    public static RemoteInputStatePayload.RangeSample captureLaserRangeSample() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active || !headAim || podView || minecraft.player == null
                || minecraft.level == null || minecraft.screen != null
                || ClientTelevisionGuidanceState.isActive()) {
            return null;
        }
        AimRay ray = VoxyLodRaycaster.withDiagnostics(
                "rangefinder", () -> getScreenCenterRay(minecraft, minecraft.player)
        );
        StabilizedTurret.LOGGER.info(
                "Laser rangefinder input snapshot: scoped={} source={} hit={} range={} origin={} direction={}",
                scoped,
                !ray.hit ? "miss" : ray.rawResult == null ? "lod" : "loaded",
                ray.hit,
                ray.origin.distanceTo(ray.target), ray.origin, ray.direction
        );
        return RemoteInputStatePayload.RangeSample.tryCreate(
                ray.origin(), ray.direction(), ray.target(), ray.hit()
        );
    }

    /**
     * Lowest priority so it has the last say on the camera type each tick. Seated optical views
     * are forced to first person; otherwise only first person and the unlocked sub-level view are
     * kept, with third-person back and the locked sub-level view moved to the unlocked one and any
     * other type, such as third-person front, to first person.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void enforceBoundSeatCameraType(ClientTickEvent.Post event) {
        if (!isSeatedAtBoundController()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        CameraType current = minecraft.options.getCameraType();
        if (isOpticalView()) {
            if (current != CameraType.FIRST_PERSON) {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            return;
        }
        if (isAllowedCameraType(current)) {
            return;
        }
        minecraft.options.setCameraType(
                current == CameraType.THIRD_PERSON_BACK
                        || current == SableCameraTypes.SUB_LEVEL_VIEW
                        ? SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED
                        : CameraType.FIRST_PERSON
        );
    }

    /**
     * Per-frame driver: eases free look, measures frame time clamped to [0, 0.1] s (a 250 ms hitch
     * counts as 0.1 s), then follows optical and radar locks and eases the follow camera. A pause,
     * open screen or inactive session suspends radar tracking and forgets the optical bearing.
     */
    @SubscribeEvent
    public static void onRenderFramePre(RenderFrameEvent.Pre event) {
        advanceFreeLookCameraFrame();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        long now = System.nanoTime();
        double elapsed = lastLockTrackingFrameNanos == 0L
                ? 0.0
                : Math.clamp((now - lastLockTrackingFrameNanos) / 1.0e9, 0.0, 0.1);
        lastLockTrackingFrameNanos = now;
        ClientCannonLockLead.beginFrame();
        if (!active || player == null || minecraft.level == null
                || minecraft.isPaused() || minecraft.screen != null) {
            opticalLockTargetKnown = false;
            RADAR_CAMERA_TRACKER.suspend();
            return;
        }
        if (shouldUseHeadAimThirdPersonFollow() && !thirdPersonCameraFollowInitialized) {
            initializeThirdPersonCameraFollow(
                    minecraft, player.getYRot(), player.getXRot()
            );
        }
        // A radar track in plain first person without head aim takes over the look on the first
        // frame it shows up, seeded from the visible camera.
        if (!headAim && !scoped && isGroundRadarCameraTracking()
                && minecraft.options.getCameraType() == CameraType.FIRST_PERSON
                && !wasLockingFirstPerson) {
            captureStableWorldLook(
                    new Vec3(minecraft.gameRenderer.getMainCamera().getLookVector())
            );
            applyStableWorldLook(player);
            wasLockingFirstPerson = true;
        }
        followOpticalLockMotion(minecraft, player);
        followGroundRadarLockMotion(minecraft, player, elapsed);
        if (!shouldUseHeadAimThirdPersonFollow()) {
            return;
        }
        updateHeadAimThirdPersonCamera(
                player, player.getYRot(), player.getXRot()
        );
    }

    /**
     * Lowest priority so these angles override other handlers. Free look replaces yaw, pitch and
     * roll and records the base angles it hides; otherwise the follow camera supplies yaw and
     * pitch with zero roll and the player's rotation is aligned to it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (isFreeLookCameraOverriding()) {
            recordFreeLookBaseCameraAngles(
                    event.getYaw(), event.getPitch(), event.getRoll()
            );
            event.setYaw(freeLookCameraYaw);
            event.setPitch(freeLookCameraPitch);
            event.setRoll(freeLookCameraRoll);
            return;
        }
        if (!shouldUseHeadAimThirdPersonFollow() || !thirdPersonCameraFollowInitialized) {
            return;
        }
        event.setYaw(thirdPersonCameraYaw);
        event.setPitch(thirdPersonCameraPitch);
        event.setRoll(0.0F);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            alignPlayerView(player, thirdPersonCameraYaw, thirdPersonCameraPitch);
        }
    }

    /**
     * In optical views each scroll event changes zoom by exactly one step whatever its size, pod
     * and scope zoom kept apart; cancelling keeps the scroll from its usual handling.
     */
    @SubscribeEvent
    public static void onMouseScroll(
            InputEvent.MouseScrollingEvent event
    ) {
        if (!isOpticalView()
                || Math.abs(event.getScrollDeltaY()) < 1.0e-6) {
            return;
        }
        double step = Math.signum(event.getScrollDeltaY());
        if (isPodView()) {
            ClientScopeConfig.setPodZoom(ClientScopeConfig.getPodZoom() + step);
        } else {
            ClientScopeConfig.setZoom(ClientScopeConfig.getZoom() + step);
        }
        event.setCanceled(true);
    }

    /**
     * Screen-centre aim: the unclipped ray clipped against the world, with LOD terrain consulted
     * only for head aim outside pod view.
     */
    private static AimRay getScreenCenterRay(
            Minecraft minecraft, LocalPlayer player
    ) {
        AimRay ray = getUnclippedAimRay(minecraft, player);
        return clipAimRay(
                minecraft, player, ray.origin(), ray.direction(), headAim && !podView
        );
    }

    /**
     * Origin is the interpolated eye in plain first person, else the captured third-person origin
     * if fresh, else the camera. Direction is the pod aim in pod view, the stable angles when the
     * look is locked or follow is on, else the camera forward.
     */
    private static AimRay getUnclippedAimRay(Minecraft minecraft, LocalPlayer player) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        boolean firstPerson = minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
        ThirdPersonCameraFrame thirdPersonFrame = thirdPersonCameraFrame(minecraft, player);
        Vec3 start = firstPerson && !scoped && !podView
                ? Sable.HELPER.getEyePositionInterpolated(player, 1.0F)
                : thirdPersonFrame == null
                ? camera.getPosition() : thirdPersonFrame.origin();
        Vec3 direction;
        if (podView) {
            direction = POD_AIM.stabilize(start);
        } else if (firstPerson && shouldLockFirstPerson()) {
            direction = directionFromStableAngles();
        } else if (shouldUseHeadAimThirdPersonFollow()) {
            direction = directionFromStableAngles();
        } else {
            Vector3f cameraForward = camera.getLookVector();
            direction = new Vec3(
                    cameraForward.x, cameraForward.y, cameraForward.z
            ).normalize();
        }
        // Free third person tilts the direction through the offset reticle; scope and follow
        // already aim through it.
        if (!firstPerson && !scoped && !shouldUseHeadAimThirdPersonFollow()) {
            direction = applyViewAimOffset(minecraft, camera, direction);
        }
        return new AimRay(
                start, direction, start.add(direction.scale(AIM_RAY_DISTANCE)),
                false, null, null
        );
    }

    /**
     * Records where the main camera sits for the local player relative to the sub-level it tracks
     * or rides, in world and body-local terms. Other cameras or entities, optical views and first
     * person store nothing, and non-finite values are rejected. A null anchor defaults to the
     * interpolated eye.
     */
    public static void captureThirdPersonAimCamera(
            Camera camera, Entity cameraEntity, Vec3 anchor, float partialTick
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (camera != minecraft.gameRenderer.getMainCamera()
                || cameraEntity != minecraft.player) {
            return;
        }
        // Cleared first so a rejected capture never leaves an older frame in use.
        thirdPersonAimCamera = null;
        if (!active || isOpticalView() || minecraft.level == null
                || minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            return;
        }
        SubLevel body = Sable.HELPER.getTrackingOrVehicleSubLevel(cameraEntity);
        if (!(body instanceof ClientSubLevel client) || body.isRemoved()) {
            return;
        }
        if (anchor == null) {
            anchor = Sable.HELPER.getEyePositionInterpolated(cameraEntity, partialTick);
        }
        Vec3 origin = camera.getPosition();
        Vector3d local = client.renderPose(partialTick).transformPositionInverse(
                new Vector3d(anchor.x, anchor.y, anchor.z)
        );
        Vec3 offset = origin.subtract(anchor);
        if (!local.isFinite() || !isFinite(origin) || !isFinite(offset)) {
            return;
        }
        thirdPersonAimCamera = new ThirdPersonCameraFrame(
                minecraft.level, cameraEntity.getUUID(),
                minecraft.options.getCameraType(), body.getUniqueId(), origin,
                new Vec3(local.x, local.y, local.z), offset, partialTick,
                minecraft.level.getGameTime()
        );
    }

    /**
     * Returns the captured frame only while it matches the level, player and camera type and is
     * between zero and two game ticks old; a negative age, as after the game time goes back, also
     * discards it.
     */
    @Nullable
    private static ThirdPersonCameraFrame thirdPersonCameraFrame(
            Minecraft minecraft, @Nullable LocalPlayer player
    ) {
        ThirdPersonCameraFrame frame = thirdPersonAimCamera;
        if (frame == null || player == null || isOpticalView()
                || minecraft.level != frame.level()
                || !player.getUUID().equals(frame.playerId())
                || minecraft.options.getCameraType() != frame.cameraType()) {
            return null;
        }
        long age = minecraft.level.getGameTime() - frame.tick();
        return age < 0L || age > 2L ? null : frame;
    }

    /**
     * Describes the aim origin relative to a moving body for a surface hit outside pod view and
     * locks. The body is the scope mount for a pose-relative scope, else the body the player
     * tracks or rides. Third person needs the ray to start within 1e-6 blocks of the captured
     * camera origin; first person uses the ray origin in body space or the scope's stored local
     * position.
     */
    @Nullable
    private static AimDirectionPayload.CameraFrame movingCameraFrame(
            Minecraft minecraft, LocalPlayer player, AimRay ray
    ) {
        if (!ray.hit() || podView || opticalLockActive || opticalLockSearching
                || ray.surfaceNormal() == null) {
            return null;
        }
        SubLevel body = scoped && scopePoseRelative && cannonMountSubLevelId != null
                ? SubLevelContainer.getContainer(minecraft.level).getSubLevel(
                        cannonMountSubLevelId
                )
                : Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        if (!(body instanceof ClientSubLevel client) || body.isRemoved()) {
            return null;
        }
        boolean firstPerson = minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
        if (!firstPerson && !scoped) {
            ThirdPersonCameraFrame frame = thirdPersonCameraFrame(minecraft, player);
            if (frame == null || !body.getUniqueId().equals(frame.bodyId())
                    || frame.origin().distanceToSqr(ray.origin()) > 1.0e-12) {
                return null;
            }
            return new AimDirectionPayload.CameraFrame(
                    frame.bodyId(), frame.localOrigin(), ray.surfaceNormal(),
                    frame.worldOffset()
            );
        }
        Vec3 worldOffset = Vec3.ZERO;
        Vector3d local;
        if (scoped && scopePoseRelative) {
            local = new Vector3d(scopePosition.x, scopePosition.y, scopePosition.z);
        } else {
            local = client.renderPose(1.0F).transformPositionInverse(new Vector3d(
                    ray.origin().x, ray.origin().y, ray.origin().z
            ));
        }
        return new AimDirectionPayload.CameraFrame(
                body.getUniqueId(),
                new Vec3(local.x, local.y, local.z),
                ray.surfaceNormal(),
                worldOffset
        );
    }

    /**
     * Normalizes the direction (a zero one becomes -Z), ignores the player's structures and,
     * around pod view, everything connected to the pod's body, then casts to AIM_RAY_DISTANCE. A
     * pod hit on its own carrier counts as a miss. The optional LOD pass goes last, and the final
     * length is stored in lastAimDistance.
     */
    private static AimRay clipAimRay(
            Minecraft minecraft, LocalPlayer player, Vec3 start, Vec3 direction,
            boolean allowVoxyLod
    ) {
        direction = direction.lengthSqr() > 1.0e-8 ? direction.normalize() : new Vec3(0.0, 0.0, -1.0);
        Vec3 end = start.add(direction.scale(AIM_RAY_DISTANCE));
        Set<SubLevel> ignored = new HashSet<>(ownStructureClosure(minecraft, player));
        if ((podView || podCameraCaptured) && cannonMountSubLevelId != null) {
            SubLevel podLevel = SubLevelContainer.getContainer(minecraft.level)
                    .getSubLevel(cannonMountSubLevelId);
            if (podLevel != null && !podLevel.isRemoved()) {
                ignored.addAll(connectedStructureClosure(minecraft.level, podLevel));
            }
        }
        SightRaycastResult clipped = clipWorldRayIgnoringStructures(
                minecraft, player, start, end, direction, ignored
        );
        HitResult result = clipped.rawResult();
        boolean hit = clipped.hit();
        Vec3 target = clipped.target();
        if (hit && (podView || podCameraCaptured) && isPointOnPodCarrier(minecraft, target)) {
            hit = false;
            target = end;
            result = null;
        }
        if (allowVoxyLod) {
            clipped = withVoxyLod(
                    minecraft,
                    start,
                    direction,
                    new SightRaycastResult(target, hit, result)
            );
            target = clipped.target();
            hit = clipped.hit();
            result = clipped.rawResult();
        }
        lastAimDistance = start.distanceTo(target);
        return new AimRay(
                start, direction, target, hit, result,
                hit ? clipped.surfaceNormal(direction) : null
        );
    }

    /**
     * Half-tangents of the lock window sent with each aim packet: half-width at least 9 GUI pixels
     * and at least 1.2 blocks (1.0 high) at the aim distance, clamped to [1e-4, 1]. Example: GUI
     * height 480 and 70 degrees FOV give focal 240 / tan(35) ≈ 342.8, so 9 / 342.8 ≈ 0.026; at 100
     * blocks 1.2 / 100 = 0.012, so X is 0.026.
     */
    private static OpticalFrameAngles opticalFrameAngles(Minecraft minecraft) {
        int guiHeight = Math.max(1, minecraft.getWindow().getGuiScaledHeight());
        Camera camera = minecraft.gameRenderer.getMainCamera();
        double verticalFov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(camera, 1.0F, true);
        if (isOpticalView()) {
            verticalFov = Math.toDegrees(2.0 * Math.atan(
                    Math.tan(Math.toRadians(verticalFov) * 0.5)
                            * getScopeZoom()
            ));
        }
        double focal = guiHeight * 0.5
                / Math.tan(((float) Math.PI / 180.0F) * verticalFov * 0.5);
        double distance = Math.max(1.0, lastAimDistance);
        return new OpticalFrameAngles(
                Mth.clamp(
                        Math.max(9.0 / Math.max(1.0, focal), 1.2 / distance),
                        1.0e-4,
                        1.0
                ),
                Mth.clamp(
                        Math.max(9.0 / Math.max(1.0, focal), 1.0 / distance),
                        1.0e-4,
                        1.0
                )
        );
    }

    /**
     * Keeps the view on a moving optical target by adding the frame-to-frame change of its bearing
     * from the camera to the stable angles. A new acquisition snaps the reticle onto it; that, the
     * first frame and any view-mode change only store the bearing. Example: bearing yaw moving
     * from 10 to 12 degrees adds 2 to the stable yaw.
     */
    private static void followOpticalLockMotion(Minecraft minecraft, LocalPlayer player) {
        if (!opticalLockActive) {
            return;
        }
        Vec3 currentCameraOrigin = opticalTrackingOrigin(minecraft);
        Vec3 target = getOpticalLockDisplayPoint(1.0F);
        int view = lockTrackingViewMode(minecraft);
        boolean acquire = OPTICAL_CAMERA_ACQUISITIONS.begin(
                ClientCannonLockLead.opticalAcquisitionId()
        );
        if (acquire) {
            aimReticleAt(minecraft, player, target);
            currentCameraOrigin = opticalTrackingOrigin(minecraft);
        }
        if (acquire || !opticalLockTargetKnown
                || opticalTrackingView != view) {
            opticalLockTargetKnown = true;
            opticalTrackingView = view;
            previousOpticalLockTarget = target;
            previousOpticalCameraOrigin = currentCameraOrigin;
            return;
        }
        Vec3 previousBearing = previousOpticalLockTarget.subtract(previousOpticalCameraOrigin);
        Vec3 currentBearing = target.subtract(currentCameraOrigin);
        previousOpticalLockTarget = target;
        previousOpticalCameraOrigin = currentCameraOrigin;
        // Bearings shorter than 1e-4 blocks have no usable angle, so the frame is skipped after
        // storing them.
        if (previousBearing.lengthSqr() < 1.0e-8 || currentBearing.lengthSqr() < 1.0e-8) {
            return;
        }
        float previousYaw = directionYaw(previousBearing);
        float currentYaw = directionYaw(currentBearing);
        float previousPitch = directionPitch(previousBearing);
        float currentPitch = directionPitch(currentBearing);
        float yawDelta = Mth.wrapDegrees(currentYaw - previousYaw);
        float pitchDelta = Mth.wrapDegrees(currentPitch - previousPitch);
        if (Math.abs(yawDelta) < 1.0e-5F && Math.abs(pitchDelta) < 1.0e-5F) {
            return;
        }
        // First person or scope turns the stable look and applies it to the player; the follow
        // camera only turns the stable aim and eases toward it itself.
        if (isScoped()
                || minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            stableWorldYaw += yawDelta;
            stableWorldPitch = Mth.clamp(
                    stableWorldPitch + pitchDelta, -90.0F, 90.0F
            );
            lastObservedWorldLook = directionFromStableAngles();
            applyStableWorldLook(player);
        } else if (shouldUseHeadAimThirdPersonFollow()) {
            stableWorldYaw += yawDelta;
            stableWorldPitch = Mth.clamp(
                    stableWorldPitch + pitchDelta, -90.0F, 90.0F
            );
        } else {
            // Shift the offset reticle direction by the bearing change, then
            // solve back to the raw view angles that produce it.
            Vec3 rawLook = lastObservedWorldLook.lengthSqr() > 1.0e-8
                    ? lastObservedWorldLook : player.getLookAngle();
            Vec3 reticleLook = applyViewAimOffsetToAngles(
                    minecraft, yawOf(rawLook), pitchOf(rawLook)
            );
            float desiredReticleYaw = yawOf(reticleLook) + yawDelta;
            stableWorldYaw += Mth.wrapDegrees(desiredReticleYaw - stableWorldYaw);
            stableWorldPitch = Mth.clamp(
                    pitchOf(reticleLook) + pitchDelta, -90.0F, 90.0F
            );
            restoreOffsetThirdPersonLook(minecraft, player);
        }
    }

    /**
     * Applies the radar tracker's correction for the current track while the player rides
     * something and no optical lock, pod, TV guidance or screen is active; otherwise the tracker
     * is suspended. The correction is computed from the camera position and the unclipped reticle
     * direction.
     */
    private static void followGroundRadarLockMotion(
            Minecraft minecraft, LocalPlayer player, double frameSeconds
    ) {
        CannonLockLeadPayload.Track track =
                ClientCannonLockLead.radarCameraTrack();
        if (track == null || opticalLockActive || podView
                || ClientTelevisionGuidanceState.isActive()
                || minecraft.screen != null
                || player.getVehicle() == null) {
            RADAR_CAMERA_TRACKER.suspend();
            return;
        }
        AimRay ray = getUnclippedAimRay(minecraft, player);
        UUID acquisition = track.acquisitionId();
        if (acquisition == null) {
            return;
        }
        Vec3 target = ClientCannonLockLead.radarTarget();
        if (target == null) {
            return;
        }
        RadarLockCameraTracker.Correction correction = RADAR_CAMERA_TRACKER.update(
                acquisition, lockTrackingViewMode(minecraft), target,
                minecraft.gameRenderer.getMainCamera().getPosition(),
                ray.direction(), frameSeconds
        );
        if (isScoped()
                || minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            stableWorldYaw += correction.yaw();
            stableWorldPitch = Mth.clamp(
                    stableWorldPitch + correction.pitch(), -90.0F, 90.0F
            );
            lastObservedWorldLook = directionFromStableAngles();
            applyStableWorldLook(player);
        } else if (shouldUseHeadAimThirdPersonFollow()) {
            stableWorldYaw += correction.yaw();
            stableWorldPitch = Mth.clamp(
                    stableWorldPitch + correction.pitch(), -90.0F, 90.0F
            );
        } else {
            // Offset third person starts from the reticle direction itself, adds the correction
            // and solves back to raw angles.
            Vec3 reticle = ray.direction();
            stableWorldYaw = yawOf(reticle) + correction.yaw();
            stableWorldPitch = Mth.clamp(
                    pitchOf(reticle) + correction.pitch(), -90.0F, 90.0F
            );
            restoreOffsetThirdPersonLook(minecraft, player);
        }
    }

    /**
     * Folds camera type, scope state and both reticle offsets into a 31-based hash; a different
     * value between frames makes the lock trackers treat the view as new.
     */
    private static int lockTrackingViewMode(Minecraft minecraft) {
        int mode = 31 * minecraft.options.getCameraType().ordinal()
                + (isScoped() ? 1 : 0);
        mode = 31 * mode + Float.floatToIntBits((float) viewAimOffsetX);
        return 31 * mode + Float.floatToIntBits((float) viewAimOffsetY);
    }

    private static Vec3 opticalTrackingOrigin(Minecraft minecraft) {
        return minecraft.gameRenderer.getMainCamera().getPosition();
    }

    /**
     * Minecraft yaw of a direction, atan2(-x, z) in degrees: +Z gives 0 and -X gives 90.
     */
    private static float directionYaw(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        return Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-normalized.x, normalized.z)
        ));
    }

    /**
     * Pitch of a direction, positive looking down: (0, -1, 0) gives 90.
     */
    private static float directionPitch(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        double horizontal = Math.sqrt(
                normalized.x * normalized.x + normalized.z * normalized.z
        );
        return Mth.clamp(Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-normalized.y, horizontal)
        )), -90.0F, 90.0F);
    }

    /**
     * Turns the stable look straight at a world point from the scope optic or camera. First person
     * and scope apply it at once; free third person solves raw angles so the offset reticle covers
     * the point; the follow camera eases there by itself.
     */
    private static void aimReticleAt(
            Minecraft minecraft, LocalPlayer player, Vec3 target
    ) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 origin = isScoped() ? getScopePosition(1.0F) : camera.getPosition();
        Vec3 direction = target.subtract(origin);
        if (direction.lengthSqr() < 1.0e-8) {
            return;
        }
        captureStableWorldLook(direction);
        if (isScoped()
                || minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            applyStableWorldLook(player);
        } else if (!shouldUseHeadAimThirdPersonFollow()) {
            restoreOffsetThirdPersonLook(minecraft, player);
        }
    }

    /**
     * Reports the sub-level hit by the aim ray with the raw hit location, skipping the player's
     * own structures. Lookup failures, including linkage errors, count as no sub-level hit.
     */
    private static SubLevelAimHit resolveSubLevelAimHit(
            Minecraft minecraft, LocalPlayer player, AimRay ray
    ) {
        if (!ray.hit() || ray.rawResult() == null || minecraft.level == null) {
            return null;
        }
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(
                    minecraft.level,
                    ray.rawResult().getLocation()
            );
            if (subLevel == null || subLevel.isRemoved()
                    || ownStructureClosure(minecraft, player).contains(subLevel)) {
                return null;
            }
            Vec3 plotAnchor = ray.rawResult().getLocation();
            return new SubLevelAimHit(subLevel.getUniqueId(), plotAnchor);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Camera forward, tilted through the offset reticle outside first person; scope entry falls
     * back to it.
     */
    private static Vec3 scopeEntryDirection(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vector3f cameraForward = camera.getLookVector();
        Vec3 direction = new Vec3(
                cameraForward.x, cameraForward.y, cameraForward.z
        ).normalize();
        if (minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            direction = applyViewAimOffset(minecraft, camera, direction);
        }
        return direction;
    }

    /**
     * Clips a cannon line from origin toward end. With an optical lock the line is cut at the lock
     * marker and the marker is recomputed with any world hit; without one, a hit gives its point
     * and a miss gives a point CANNON_DIRECTION_MARKER_DISTANCE along the line. Coincident points
     * return end.
     */
    private static Vec3 clipCannonRay(
            Minecraft minecraft, LocalPlayer player, Vec3 origin, Vec3 end
    ) {
        if (minecraft.level == null || origin.distanceToSqr(end) < 1.0e-8) {
            return end;
        }
        Vec3 direction = end.subtract(origin).normalize();
        Vec3 lockPoint = opticalLockMarker(origin, direction, 1.0F, null);
        if (lockPoint != null) {
            end = lockPoint;
        }
        Set<SubLevel> ignored = ownStructureClosure(minecraft, player);
        SightRaycastResult clipped = clipSightRayIgnoringStructures(
                minecraft, player, origin, end, direction, ignored
        );
        if (lockPoint != null) {
            return opticalLockMarker(
                    origin,
                    direction,
                    1.0F,
                    clipped.hit() ? clipped.target() : null
            );
        }
        return clipped.hit()
                ? clipped.target()
                : origin.add(direction.scale(CANNON_DIRECTION_MARKER_DISTANCE));
    }

    /**
     * Lock marker for a cannon line, or null outside an optical lock or in pod view; built from
     * the camera position and the lock display point.
     */
    @Nullable
    private static Vec3 opticalLockMarker(
            Vec3 origin, Vec3 direction, float partialTick, @Nullable Vec3 worldHit
    ) {
        if (!isOpticalLockActive() || isPodView()) {
            return null;
        }
        return OpticalLockAimGeometry.marker(
                origin, direction,
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(),
                getOpticalLockDisplayPoint(partialTick), worldHit
        );
    }

    /**
     * World clip at the current partial tick, ignoring the given structures; with no level it is a
     * miss ending at end.
     */
    private static SightRaycastResult clipWorldRayIgnoringStructures(
            Minecraft minecraft, LocalPlayer player, Vec3 origin, Vec3 end,
            Vec3 direction, Set<SubLevel> ignored
    ) {
        if (minecraft.level == null) {
            return new SightRaycastResult(end, false, null);
        }
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        ClientAimRaycaster.Result result = ClientAimRaycaster.clip(
                minecraft.level,
                player,
                origin,
                end,
                ignored,
                partialTick
        );
        return new SightRaycastResult(result.point(), result.hit(), result.rawHit());
    }

    /**
     * World clip followed by the LOD fallback.
     */
    private static SightRaycastResult clipSightRayIgnoringStructures(
            Minecraft minecraft, LocalPlayer player, Vec3 origin, Vec3 end,
            Vec3 direction, Set<SubLevel> ignored
    ) {
        return withVoxyLod(
                minecraft,
                origin,
                direction,
                clipWorldRayIgnoringStructures(
                        minecraft,
                        player,
                        origin,
                        end,
                        direction,
                        ignored
                )
        );
    }

    /**
     * Passes a Voxy LOD query along the ray, up to AimRayLimits.LOD_DISTANCE, as a supplier to
     * withLodFallback.
     */
    private static SightRaycastResult withVoxyLod(
            Minecraft minecraft, Vec3 origin, Vec3 direction,
            SightRaycastResult clipped
    ) {
        return clipped.withLodFallback(
                origin,
                direction,
                () -> VoxyLodRaycaster.clipHit(
                        minecraft.level,
                        origin,
                        direction,
                        AimRayLimits.LOD_DISTANCE,
                        lodView(minecraft)
                )
        );
    }

    /**
     * Describes the current view for the LOD raycaster: camera basis with right as negated left,
     * half-tangents from the clamped FOV and the render target's aspect, squared subdivision size
     * over the pixel count, and a far limit two chunks past render distance, e.g. (12 + 2) * 16 =
     * 224 blocks. A non-finite subdivision size yields null.
     */
    @Nullable
    static VoxyLodView lodView(Minecraft minecraft) {
        double subdivision = VoxyLodRaycaster.subdivisionSize();
        if (!Double.isFinite(subdivision)) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        double fov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(camera, 1.0F, true);
        double halfTanY = Math.tan(
                Math.toRadians(Math.clamp(fov, 0.01, 179.0)) * 0.5
        );
        RenderTarget target = minecraft.getMainRenderTarget();
        int width = Math.max(1, target.viewWidth);
        int height = Math.max(1, target.viewHeight);
        return new VoxyLodView(
                camera.getPosition(),
                new Vec3(camera.getLookVector()),
                new Vec3(camera.getLeftVector()).scale(-1.0),
                new Vec3(camera.getUpVector()),
                halfTanY * width / (double) height,
                halfTanY,
                subdivision * subdivision / ((double) width * height),
                (minecraft.options.renderDistance().get() + 2.0) * 16.0
        );
    }

    /**
     * Tilts a camera-forward direction through the offset reticle: each offset unit is 0.02 in
     * normalized device coordinates, scaled by the FOV half-tangent and, horizontally, the aspect.
     * Example: offset X 10 at 70 degrees on 16:9 moves forward along left by -0.2 * 0.700 * 1.778
     * ≈ -0.249 before normalizing.
     */
    private static Vec3 applyViewAimOffset(
            Minecraft minecraft, Camera camera, Vec3 forward
    ) {
        if (Math.abs(viewAimOffsetX) < 1.0e-6
                && Math.abs(viewAimOffsetY) < 1.0e-6) {
            return forward;
        }
        double currentFov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(camera, 1.0F, true);
        double fovRadians = Math.toRadians(currentFov);
        double tangent = Math.tan(fovRadians * 0.5);
        int windowWidth = Math.max(1, minecraft.getWindow().getWidth());
        int windowHeight = Math.max(1, minecraft.getWindow().getHeight());
        double aspect = (double) windowWidth / windowHeight;
        double ndcX = viewAimOffsetX * 0.02;
        double ndcY = viewAimOffsetY * 0.02;
        Vector3f leftVector = camera.getLeftVector();
        Vector3f upVector = camera.getUpVector();
        Vec3 left = new Vec3(leftVector.x, leftVector.y, leftVector.z);
        Vec3 up = new Vec3(upVector.x, upVector.y, upVector.z);
        return forward
                .subtract(left.scale(ndcX * tangent * aspect))
                .subtract(up.scale(ndcY * tangent))
                .normalize();
    }

    /**
     * Own structures ignored by aim rays, computed at most once per game tick for a given level,
     * player and ignored-id set; the stored copy is unmodifiable so callers cannot change the
     * cache.
     */
    private static Set<SubLevel> ownStructureClosure(
            Minecraft minecraft, LocalPlayer player
    ) {
        if (minecraft.level == null) {
            return Set.of();
        }
        long tick = minecraft.level.getGameTime();
        if (ignoredStructureLevel != minecraft.level
                || ignoredStructureTick != tick
                || !Objects.equals(ignoredStructurePlayer, player.getUUID())
                || !ignoredStructureIds.equals(cameraIgnoredSubLevelIds)) {
            ignoredStructureLevel = minecraft.level;
            ignoredStructureTick = tick;
            ignoredStructurePlayer = player.getUUID();
            ignoredStructureIds = cameraIgnoredSubLevelIds;
            ignoredStructureCache = Set.copyOf(
                    computeOwnStructureClosure(minecraft, player)
            );
        }
        return ignoredStructureCache;
    }

    /**
     * Seeds are the sub-levels the player tracks or rides, the one containing the player's
     * vehicle, and each live id from the server's ignore list; all are expanded by
     * connectedStructureClosure.
     */
    private static Set<SubLevel> computeOwnStructureClosure(
            Minecraft minecraft, LocalPlayer player
    ) {
        Set<SubLevel> ignored = new HashSet<>();
        Set<SubLevel> seeds = new HashSet<>();
        if (minecraft.level == null) {
            return ignored;
        }
        SubLevel tracking = Sable.HELPER.getTrackingSubLevel(player);
        SubLevel vehicle = Sable.HELPER.getVehicleSubLevel(player);
        if (tracking != null) {
            seeds.add(tracking);
        }
        if (vehicle != null) {
            seeds.add(vehicle);
        }
        if (player.getVehicle() != null) {
            SubLevel containingVehicle = Sable.HELPER.getContaining(player.getVehicle());
            if (containingVehicle != null) {
                seeds.add(containingVehicle);
            }
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        for (UUID id : cameraIgnoredSubLevelIds) {
            SubLevel serverMember = ((SubLevelContainer) container).getSubLevel(id);
            if (serverMember != null && !serverMember.isRemoved()) {
                seeds.add(serverMember);
            }
        }
        return connectedStructureClosure(minecraft.level, seeds);
    }

    private static Set<SubLevel> connectedStructureClosure(Level level, SubLevel root) {
        return connectedStructureClosure(level, Set.of(root));
    }

    /**
     * Starts with each live root's connected chain, then sweeps all sub-levels and adds any whole
     * chain that shares a member with the set, repeating until a sweep adds nothing. Example:
     * roots give {A, B}; a chain [C, B] adds C, and the next sweep catches chains touching C.
     */
    private static Set<SubLevel> connectedStructureClosure(
            Level level, Set<SubLevel> roots
    ) {
        Set<SubLevel> ignored = new HashSet<>();
        for (SubLevel root : roots) {
            if (root != null && !root.isRemoved()) {
                ignored.addAll(SubLevelHelper.getConnectedChain(root));
            }
        }
        boolean changed;
        do {
            changed = false;
            for (SubLevel candidate :
                    SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (candidate.isRemoved() || ignored.contains(candidate)) {
                    continue;
                }
                Set<SubLevel> candidateChain =
                        new HashSet<>(SubLevelHelper.getConnectedChain(candidate));
                boolean touchesIgnored =
                        candidateChain.stream().anyMatch(ignored::contains);
                if (touchesIgnored) {
                    changed |= ignored.addAll(candidateChain);
                }
            }
        } while (changed);
        return ignored;
    }

    /**
     * Result of an aim cast; surfaceNormal is null on a miss and rawResult is null when the target
     * did not come from a loaded-block hit.
     */
    private record AimRay(
            Vec3 origin,
            Vec3 direction,
            Vec3 target,
            boolean hit,
            @Nullable HitResult rawResult,
            @Nullable Vec3 surfaceNormal
    ) {
    }

    private record SubLevelAimHit(
            UUID id,
            Vec3 localAnchor
    ) {
    }

    /**
     * Horizontal and vertical half-tangents of the lock window.
     */
    private record OpticalFrameAngles(double halfTanX, double halfTanY) {
    }

    private record CameraAngles(float yaw, float pitch) {
    }

    /**
     * Mouse-turn hook returning true when the input was used here, checked in order: free look,
     * pod view, follow camera, locked first person. Each input unit turns 0.15 degrees, divided by
     * zoom in optical views, so at zoom 4 a unit turns 0.0375 degrees. False when none of these
     * modes applies.
     */
    public static boolean turnStableFirstPerson(
            LocalPlayer player, double yawInput, double pitchInput
    ) {
        if (shouldCaptureFreeLookMouse()) {
            turnFreeLook(player, yawInput, pitchInput);
            return true;
        }
        // Pod input turns the pod aim and the new direction is clipped at once so the pod always
        // has a target; zero input still counts as used.
        if (isPodView()) {
            if (Math.abs(yawInput) < 1.0e-7
                    && Math.abs(pitchInput) < 1.0e-7) {
                return true;
            }
            Minecraft minecraft = Minecraft.getInstance();
            Vec3 origin = getPodInputOrigin(minecraft);
            float opticalSensitivity =
                    (float) (1.0 / getScopeZoom());
            float yawDelta = (float) yawInput * 0.15F * opticalSensitivity;
            float pitchDelta = (float) pitchInput * 0.15F * opticalSensitivity;
            Vec3 direction = POD_AIM.turn(origin, yawDelta, pitchDelta);
            AimRay resolved = clipAimRay(
                    minecraft, player, origin, direction, true
            );
            POD_AIM.acceptTarget(origin, resolved.target());
            return true;
        }
        if (shouldUseHeadAimThirdPersonFollow()) {
            stableWorldPitch = Mth.clamp(
                    stableWorldPitch + (float) pitchInput * 0.15F,
                    -90.0F,
                    90.0F
            );
            stableWorldYaw += (float) yawInput * 0.15F;
            // Tell the vehicle its passenger turned so its passenger-rotation rules apply.
            if (player.getVehicle() != null) {
                player.getVehicle().onPassengerTurned(player);
            }
            return true;
        }
        if (!shouldLockFirstPerson()) {
            return false;
        }
        float opticalSensitivity = isScoped()
                ? (float) (1.0 / getScopeZoom()) : 1.0F;
        stableWorldPitch = Mth.clamp(
                stableWorldPitch
                        + (float) pitchInput * 0.15F * opticalSensitivity,
                -90.0F,
                90.0F
        );
        stableWorldYaw += (float) yawInput * 0.15F * opticalSensitivity;
        applyStableWorldLook(player);
        lastObservedWorldLook = directionFromStableAngles();
        if (player.getVehicle() != null) {
            player.getVehicle().onPassengerTurned(player);
        }
        return true;
    }

    /**
     * Free look takes the mouse only while held in an active, unscoped session.
     */
    private static boolean shouldCaptureFreeLookMouse() {
        Minecraft minecraft = Minecraft.getInstance();
        return active && freeLookHeld && !scoped && minecraft.player != null;
    }

    /**
     * Turns the free-look target: yaw about world Y multiplied on the left, pitch about the
     * camera's own X on the right, 0.15 degrees per input unit.
     */
    private static void turnFreeLook(
            LocalPlayer player, double yawInput, double pitchInput
    ) {
        beginFreeLookCamera(player);
        if (Math.abs(yawInput) < 1.0e-7
                && Math.abs(pitchInput) < 1.0e-7) {
            return;
        }
        float yawRadians = (float) Math.toRadians(yawInput * 0.15);
        float pitchRadians = (float) Math.toRadians(pitchInput * 0.15);
        new Quaternionf()
                .rotationY(-yawRadians)
                .mul(freeLookTargetRotation, freeLookTargetRotation);
        freeLookTargetRotation.rotateX(-pitchRadians).normalize();
    }

    /**
     * Seeds the free-look rotations, unless already running with no pending restart, from the
     * eased rotation, the last base rotation, or the player's angles, in that order of preference.
     */
    private static void beginFreeLookCamera(LocalPlayer player) {
        if (freeLookCameraActive && !freeLookStartPending) {
            return;
        }
        Quaternionf initial;
        if (freeLookCameraActive) {
            initial = new Quaternionf(freeLookCurrentRotation);
        } else if (lastBaseCameraRotationValid) {
            initial = new Quaternionf(lastBaseCameraRotation);
        } else {
            initial = rotationFromAngles(player.getYRot(), player.getXRot());
        }
        freeLookCurrentRotation.set(initial);
        freeLookTargetRotation.set(initial);
        freeLookCameraActive = true;
        freeLookStartPending = false;
        lastFreeLookCameraNanos = System.nanoTime();
        captureFreeLookAimDirection(Minecraft.getInstance(), player);
        updateFreeLookCameraAngles();
    }

    /**
     * Render-side entry: records the base camera rotation unless free look is already overriding
     * it (a rebuilt base is always taken), ends free look outside active unscoped sessions, and
     * starts it while held. Returns whether free look should replace the camera rotation.
     */
    public static boolean prepareFreeLookCamera(
            Quaternionf baseRotation, boolean fireControlRebuiltBase
    ) {
        if (!freeLookCameraActive || fireControlRebuiltBase || !lastBaseCameraRotationValid) {
            lastBaseCameraRotation.set(baseRotation).normalize();
            lastBaseCameraRotationValid = true;
        }
        if (!active || scoped) {
            resetFreeLookCamera();
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (freeLookHeld && (!freeLookCameraActive || freeLookStartPending)) {
            if (player == null) {
                return false;
            }
            beginFreeLookCamera(player);
        }
        if (!freeLookCameraActive) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the base rotation from camera angles with the same YXZ form as rotationFromAngles,
     * plus roll.
     */
    private static void recordFreeLookBaseCameraAngles(
            float yaw, float pitch, float roll
    ) {
        lastBaseCameraRotation.rotationYXZ(
                (float) Math.PI - yaw * ((float) Math.PI / 180.0F),
                -pitch * ((float) Math.PI / 180.0F),
                -roll * ((float) Math.PI / 180.0F)
        ).normalize();
        lastBaseCameraRotationValid = true;
    }

    /**
     * Per frame, slerps the current rotation toward the held target or, once released, back to the
     * base rotation; near enough to the base it snaps there and ends free look.
     */
    private static void advanceFreeLookCameraFrame() {
        if (!active || scoped) {
            resetFreeLookCamera();
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (freeLookHeld && (!freeLookCameraActive || freeLookStartPending)) {
            if (player == null) {
                return;
            }
            beginFreeLookCamera(player);
        }
        if (!freeLookCameraActive) {
            return;
        }
        Quaternionf desired = freeLookHeld
                ? freeLookTargetRotation : lastBaseCameraRotation;
        long now = System.nanoTime();
        double elapsedSeconds = lastFreeLookCameraNanos == 0L
                ? 0.0
                : Math.min(
                        0.1,
                        Math.max(0.0, (now - lastFreeLookCameraNanos) / 1.0e9)
                );
        lastFreeLookCameraNanos = now;
        float alpha = (float) ClientVisualConfig.cameraFollowAlpha(elapsedSeconds);
        // Exponential approach, 8 per second by default. At 60 fps (about 0.0167 s) alpha is about 0.125,
        // and at the 0.1 s cap it is about 0.55. When free look is released, desired is the base
        // camera, so the view eases back.
        freeLookCurrentRotation.slerp(desired, alpha).normalize();
        // The absolute dot accepts q and -q, which are the same rotation; 0.99999 ends the
        // ease-back instead of approaching forever.
        if (!freeLookHeld
                && Math.abs(freeLookCurrentRotation.dot(lastBaseCameraRotation))
                > 0.99999F) {
            freeLookCurrentRotation.set(lastBaseCameraRotation);
            resetFreeLookCamera();
            return;
        }
        updateFreeLookCameraAngles();
    }

    /**
     * Returns a copy so callers cannot change the live rotation.
     */
    public static Quaternionf getFreeLookCameraRotation() {
        return new Quaternionf(freeLookCurrentRotation);
    }

    public static boolean isFreeLookCameraOverriding() {
        return freeLookCameraActive && active && !scoped;
    }

    private static void resetFreeLookCamera() {
        freeLookCameraActive = false;
        freeLookStartPending = false;
        lastFreeLookCameraNanos = 0L;
        freeLookFrozenAimDirection = null;
    }

    /**
     * Freezes the aim direction once per free-look spell; nothing happens in scope or pod view or
     * without a player, and a degenerate ray falls back to the stable angles.
     */
    private static void captureFreeLookAimDirection(
            Minecraft minecraft, @Nullable LocalPlayer player
    ) {
        if (freeLookFrozenAimDirection != null
                || player == null || scoped || podView) {
            return;
        }
        AimRay current = getScreenCenterRay(minecraft, player);
        freeLookFrozenAimDirection = current.direction.lengthSqr() > 1.0e-8
                ? current.direction.normalize()
                : directionFromStableAngles();
    }

    /**
     * Ray from the interpolated eye along the frozen direction without a world clip, so hit is
     * false.
     */
    private static AimRay freeLookDirectionRay(
            Minecraft minecraft, LocalPlayer player
    ) {
        Vec3 origin = Sable.HELPER.getEyePositionInterpolated(player, 1.0F);
        Vec3 direction = freeLookFrozenAimDirection == null
                ? directionFromStableAngles()
                : freeLookFrozenAimDirection;
        direction = direction.lengthSqr() > 1.0e-8
                ? direction.normalize()
                : new Vec3(0.0, 0.0, -1.0);
        Vec3 target = origin.add(direction.scale(AIM_RAY_DISTANCE));
        return new AimRay(origin, direction, target, false, null, null);
    }

    /**
     * Camera rotation for Minecraft yaw and pitch, the YXZ form also used for the base angles,
     * with no roll.
     */
    private static Quaternionf rotationFromAngles(float yaw, float pitch) {
        return new Quaternionf().rotationYXZ(
                (float) Math.PI - yaw * ((float) Math.PI / 180.0F),
                -pitch * ((float) Math.PI / 180.0F),
                0.0F
        );
    }

    /**
     * Converts the eased rotation back into yaw, pitch and roll for ComputeCameraAngles, with
     * camera forward as -Z and up as +Y.
     */
    private static void updateFreeLookCameraAngles() {
        Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F)
                .rotate(freeLookCurrentRotation);
        Vector3f actualUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(freeLookCurrentRotation);
        double horizontal = Math.sqrt(
                forward.x * forward.x + forward.z * forward.z
        );
        freeLookCameraYaw = Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-forward.x, forward.z)
        ));
        freeLookCameraPitch = Mth.clamp(
                (float) Math.toDegrees(Math.atan2(-forward.y, horizontal)),
                -90.0F,
                90.0F
        );

        // Roll is the signed angle from the up vector of the plain yaw/pitch
        // rotation to the up vector of the slerped rotation, about forward.
        Vector3f referenceUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(rotationFromAngles(freeLookCameraYaw, freeLookCameraPitch));
        float cosine = Mth.clamp(referenceUp.dot(actualUp), -1.0F, 1.0F);
        float sine = forward.dot(new Vector3f(referenceUp).cross(actualUp));
        freeLookCameraRoll = (float) Math.toDegrees(Math.atan2(sine, cosine));
    }

    /**
     * The follow camera runs when seated at a bound controller with head aim or radar tracking,
     * outside scope and pod view, in a non-first-person camera, and not during a scope-exit
     * restore.
     */
    public static boolean shouldUseHeadAimThirdPersonFollow() {
        Minecraft minecraft = Minecraft.getInstance();
        return !restoringThirdPersonScopeExit
                && isSeatedAtBoundController()
                && (headAim || isGroundRadarCameraTracking())
                && !scoped
                && !podView
                && minecraft.player != null
                && minecraft.options.getCameraType() != CameraType.FIRST_PERSON;
    }

    /**
     * Eases the third-person camera toward the angles that put the offset reticle on the stable
     * aim, frame time capped at 0.1 s, then aligns the player and records the look. Yaw eases
     * through the wrapped difference, so from 350 toward 10 it moves +20, not -340.
     */
    public static void updateHeadAimThirdPersonCamera(
            LocalPlayer player, float currentCameraYaw, float currentCameraPitch
    ) {
        if (!shouldUseHeadAimThirdPersonFollow() || player == null) {
            resetThirdPersonCameraFollow();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!thirdPersonCameraFollowInitialized) {
            initializeThirdPersonCameraFollow(
                    minecraft, currentCameraYaw, currentCameraPitch
            );
        }
        CameraAngles desired = solveCameraAnglesForReticle(
                minecraft, stableWorldYaw, stableWorldPitch
        );
        long now = System.nanoTime();
        double elapsedSeconds = lastThirdPersonCameraFollowNanos == 0L
                ? 0.0
                : Math.min(
                        0.1,
                        Math.max(
                                0.0,
                                (now - lastThirdPersonCameraFollowNanos) / 1.0e9
                        )
                );
        lastThirdPersonCameraFollowNanos = now;
        double alpha = ClientVisualConfig.cameraFollowAlpha(elapsedSeconds);
        thirdPersonCameraYaw += Mth.wrapDegrees(
                desired.yaw - thirdPersonCameraYaw
        ) * (float) alpha;
        thirdPersonCameraPitch = Mth.clamp(
                (float) (thirdPersonCameraPitch
                        + (desired.pitch - thirdPersonCameraPitch) * alpha),
                -90.0F,
                90.0F
        );
        alignPlayerView(player, thirdPersonCameraYaw, thirdPersonCameraPitch);
        lastObservedWorldLook = directionFromAngles(
                thirdPersonCameraYaw, thirdPersonCameraPitch
        );
        thirdPersonCameraFollowActive = true;
    }

    /**
     * Starts the follow camera from given angles if it should run and has not started.
     */
    public static void ensureHeadAimThirdPersonCamera(
            float currentCameraYaw, float currentCameraPitch
    ) {
        if (!shouldUseHeadAimThirdPersonFollow()
                || thirdPersonCameraFollowInitialized) {
            return;
        }
        initializeThirdPersonCameraFollow(
                Minecraft.getInstance(),
                currentCameraYaw,
                currentCameraPitch
        );
    }

    public static float getHeadAimThirdPersonCameraYaw() {
        return thirdPersonCameraYaw;
    }

    public static float getHeadAimThirdPersonCameraPitch() {
        return thirdPersonCameraPitch;
    }

    public static Vec3 getHeadAimTargetDirection() {
        return directionFromStableAngles();
    }

    /**
     * Starts follow from the given camera angles, or from the visible camera under radar tracking
     * without head aim, aims the stable look along the offset reticle they produce, and stamps the
     * follow clock.
     */
    private static void initializeThirdPersonCameraFollow(
            Minecraft minecraft, float cameraYaw, float cameraPitch
    ) {
        if (!headAim && isGroundRadarCameraTracking()) {
            Vec3 visibleLook = new Vec3(
                    minecraft.gameRenderer.getMainCamera().getLookVector()
            );
            cameraYaw = yawOf(visibleLook);
            cameraPitch = pitchOf(visibleLook);
        }
        thirdPersonCameraYaw = cameraYaw;
        thirdPersonCameraPitch = Mth.clamp(cameraPitch, -90.0F, 90.0F);
        Vec3 initialTarget = applyViewAimOffsetToAngles(
                minecraft, thirdPersonCameraYaw, thirdPersonCameraPitch
        );
        captureStableWorldLook(initialTarget);
        lastObservedWorldLook = directionFromAngles(
                thirdPersonCameraYaw, thirdPersonCameraPitch
        );
        lastThirdPersonCameraFollowNanos = System.nanoTime();
        thirdPersonCameraFollowInitialized = true;
        thirdPersonCameraFollowActive = true;
    }

    private static void resetThirdPersonCameraFollow() {
        thirdPersonCameraFollowActive = false;
        thirdPersonCameraFollowInitialized = false;
        lastThirdPersonCameraFollowNanos = 0L;
    }

    /**
     * Sets current and previous yaw, pitch, head and body rotation alike so nothing interpolates
     * between them this frame.
     */
    private static void alignPlayerView(
            LocalPlayer player, float yaw, float pitch
    ) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
        player.yBodyRot = yaw;
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.yHeadRotO = yaw;
        player.yBodyRotO = yaw;
    }

    /**
     * Re-applies the last observed look as the player's rotation.
     */
    public static void restoreObservedWorldLook(LocalPlayer player) {
        captureStableWorldLook(lastObservedWorldLook);
        applyStableWorldLook(player);
    }

    /**
     * Stores a look as the stable angles; a zero-length look becomes +Z. Yaw moves by the wrapped
     * difference, so a stable yaw of 350 and a captured -5 give 355, keeping the player's yaw
     * continuous.
     */
    private static void captureStableWorldLook(Vec3 look) {
        Vec3 normalized = look.lengthSqr() < 1.0e-8
                ? new Vec3(0.0, 0.0, 1.0)
                : look.normalize();
        double horizontal = Math.sqrt(
                normalized.x * normalized.x
                        + normalized.z * normalized.z
        );
        float capturedYaw = Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-normalized.x, normalized.z)
        ));
        stableWorldYaw += Mth.wrapDegrees(capturedYaw - stableWorldYaw);
        stableWorldPitch = Mth.clamp(
                Mth.wrapDegrees((float) Math.toDegrees(
                        Math.atan2(-normalized.y, horizontal)
                )),
                -90.0F,
                90.0F
        );
        lastObservedWorldLook = normalized;
    }

    private static Vec3 directionFromStableAngles() {
        return directionFromAngles(stableWorldYaw, stableWorldPitch);
    }

    /**
     * Pod input origin, derived by the pod controller from the scope position.
     */
    private static Vec3 getPodInputOrigin(Minecraft minecraft) {
        return POD_AIM.inputOrigin(getScopePosition(1.0F));
    }

    /** Tests whether the point, or a sample slightly before or behind it along the
     * pod's line of sight, lies in a block of any structure connected to the pod's
     * sub-level. */
    private static boolean isPointOnPodCarrier(Minecraft minecraft, Vec3 worldPoint) {
        if (minecraft.level == null || cannonMountSubLevelId == null) {
            return false;
        }
        SubLevel root = SubLevelContainer.getContainer(minecraft.level)
                .getSubLevel(cannonMountSubLevelId);
        if (root == null || root.isRemoved()) {
            return false;
        }
        Vec3 origin = getPodInputOrigin(minecraft);
        Vec3 direction = worldPoint.subtract(origin);
        direction = direction.lengthSqr() > 1.0e-8
                ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
        for (SubLevel subLevel : connectedStructureClosure(minecraft.level, root)) {
            if (subLevel.isRemoved()) {
                continue;
            }
            // Samples 0.2 blocks before and after the point along the pod's line of sight as well
            // as the point itself.
            for (double offset : new double[]{-0.2, 0.0, 0.2}) {
                Vec3 sample = worldPoint.add(direction.scale(offset));
                Vector3d local = new Vector3d(sample.x, sample.y, sample.z);
                // The logical pose maps the world sample into the sub-level's block space.
                subLevel.logicalPose().transformPositionInverse(local);
                BlockPos blockPos = BlockPos.containing(local.x, local.y, local.z);
                if (!subLevel.getLevel().getBlockState(blockPos).isAir()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Inverse of yawOf and pitchOf: yaw 0 and pitch 0 give +Z, yaw 90 gives -X, pitch 90 gives
     * straight down.
     */
    private static Vec3 directionFromAngles(float yaw, float pitch) {
        float pitchRadians = -pitch * (float) (Math.PI / 180.0);
        float yawRadians = -yaw * (float) (Math.PI / 180.0);
        float horizontal = Mth.cos(pitchRadians);
        return new Vec3(
                Mth.sin(yawRadians) * horizontal,
                Mth.sin(pitchRadians),
                Mth.cos(yawRadians) * horizontal
        ).normalize();
    }

    /**
     * Writes the stable angles to the player's current and previous rotation so rendering shows
     * them without interpolation, and cancels tracked interpolation.
     */
    private static void applyStableWorldLook(LocalPlayer player) {
        trackedRenderInterpolation = false;
        player.setYRot(stableWorldYaw);
        player.setXRot(stableWorldPitch);
        player.yRotO = stableWorldYaw;
        player.xRotO = stableWorldPitch;
    }

    /**
     * Sets the previous rotation to the given start so rendering interpolates toward the stable
     * angles; the partial-tick getters lerp from the same start.
     */
    private static void beginTrackedRenderInterpolation(
            LocalPlayer player, float fromYaw, float fromPitch
    ) {
        trackedRenderFromYaw = fromYaw;
        trackedRenderFromPitch = fromPitch;
        trackedRenderInterpolation = true;
        player.yRotO = fromYaw;
        player.xRotO = fromPitch;
    }

    /**
     * Public form of capture-then-apply for a world look.
     */
    public static void applyWorldLook(LocalPlayer player, Vec3 look) {
        captureStableWorldLook(look);
        applyStableWorldLook(player);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isRemoteControl() {
        return active && remoteControl;
    }

    public static boolean isSeatedAtBoundController() {
        return active && seatedAtBoundController;
    }

    public static Set<UUID> getCameraIgnoredSubLevelIds() {
        return cameraIgnoredSubLevelIds;
    }

    public static boolean isHeadAimEnabled() {
        return active && headAim;
    }

    public static boolean hasAircraftEquipment() {
        return active && aircraftEquipment;
    }

    /**
     * Requires the seat at the bound controller as well as an available impact.
     */
    public static boolean hasRocketImpactPoint() {
        return active && seatedAtBoundController && rocketImpactAvailable;
    }

    public static Vec3 getRocketImpactPoint(float partialTick) {
        if (!hasRocketImpactPoint()) {
            return Vec3.ZERO;
        }
        return previousRocketImpactPoint.lerp(
                rocketImpactPoint, Mth.clamp(partialTick, 0.0F, 1.0F)
        );
    }

    /**
     * Radar camera tracking counts only outside pod view, optical lock and TV guidance, with a
     * radar track present.
     */
    private static boolean isGroundRadarCameraTracking() {
        return !podView
                && !opticalLockActive
                && !ClientTelevisionGuidanceState.isActive()
                && ClientCannonLockLead.radarCameraTrack() != null;
    }

    /**
     * The first-person look is locked while head aiming, scoped or radar tracking.
     */
    public static boolean shouldLockFirstPerson() {
        Minecraft minecraft = Minecraft.getInstance();
        return active
                && (headAim || scoped || isGroundRadarCameraTracking())
                && minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
    }

    public static boolean shouldSuppressSableCameraRotation() {
        return shouldLockFirstPerson()
                || MianbaoRemoteWeaponStationClientCompat.isControlActive();
    }

    public static boolean isAllowedCameraType(CameraType type) {
        return type == CameraType.FIRST_PERSON
                || type == SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED;
    }

    public static boolean isScoped() {
        return active && scoped;
    }

    public static ScopePreset getScopePreset() {
        return scopePreset;
    }

    public static boolean isPodView() {
        return active && podView;
    }

    /**
     * A pod block entity is hidden only if it is a pod at the hidden pod's position in the current
     * level and in the same sub-level.
     */
    public static boolean shouldHidePodHead(@Nullable BlockEntity pod) {
        return pod != null && pod.getLevel() != null
                && ElectroOpticalPodCompat.isPod(pod.getBlockState())
                && isActivePodBlock(pod.getLevel(), pod.getBlockPos());
    }

    public static boolean shouldHidePod(@Nullable BlockEntity pod) {
        return shouldHidePodHead(pod);
    }

    /**
     * Block-state form for chunk meshing: the level comes from a Level or from a render chunk
     * region, and with no hidden pod it returns false at once.
     */
    public static boolean shouldHidePod(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        if (POD_RENDER_VISIBILITY.hiddenPod() == null
                || !ElectroOpticalPodCompat.isPod(state)) {
            return false;
        }
        Level world = level instanceof Level direct
                ? direct : level instanceof RenderChunkRegionAccessor region
                ? region.stabilizedTurret$getLevel() : null;
        return world != null && isActivePodBlock(world, pos);
    }

    /**
     * A match needs the client's current level, the hidden position, and the id of the live
     * sub-level containing that position (null in the main level).
     */
    private static boolean isActivePodBlock(Level level, BlockPos pos) {
        PodRenderVisibility.Pod hidden = POD_RENDER_VISIBILITY.hiddenPod();
        if (level == null || level != Minecraft.getInstance().level
                || pos == null || hidden == null || !hidden.pos().equals(pos)) {
            return false;
        }
        SubLevel containing = Sable.HELPER.getContaining(level, pos);
        UUID containingId = containing == null || containing.isRemoved()
                ? null : containing.getUniqueId();
        return hidden.matches(pos, containingId);
    }

    public static boolean isOpticalView() {
        return active && (scoped || podView);
    }

    /**
     * Zoom for sensitivity and lock windows, eased toward the configured value; pod view uses the
     * pod zoom.
     */
    public static double getScopeZoom() {
        updateDisplayedZoom();
        return isPodView() ? displayedPodZoom : displayedScopeZoom;
    }

    /**
     * NaN until the first update, which snaps both zooms to their targets.
     */
    private static double displayedScopeZoom = Double.NaN;
    private static double displayedPodZoom = Double.NaN;
    private static long lastZoomUpdateNanos;

    /**
     * Exponential easing at rate 10 per second with frame time capped at 0.1 s: at 60 fps alpha =
     * 1 - exp(-10 * 0.0167) ≈ 0.15. A value within 1e-4 of its target snaps to it.
     */
    private static void updateDisplayedZoom() {
        double scopeTarget = ClientScopeConfig.getZoom();
        double podTarget = ClientScopeConfig.getPodZoom();
        long now = System.nanoTime();
        if (!Double.isFinite(displayedScopeZoom)
                || !Double.isFinite(displayedPodZoom)
                || lastZoomUpdateNanos == 0L) {
            displayedScopeZoom = scopeTarget;
            displayedPodZoom = podTarget;
            lastZoomUpdateNanos = now;
            return;
        }
        double elapsedSeconds = Math.min(
                0.1, Math.max(0.0, (now - lastZoomUpdateNanos) / 1.0e9)
        );
        lastZoomUpdateNanos = now;
        double alpha = 1.0 - Math.exp(-10.0 * elapsedSeconds);
        displayedScopeZoom += (scopeTarget - displayedScopeZoom) * alpha;
        displayedPodZoom += (podTarget - displayedPodZoom) * alpha;
        if (Math.abs(scopeTarget - displayedScopeZoom) < 1.0e-4) {
            displayedScopeZoom = scopeTarget;
        }
        if (Math.abs(podTarget - displayedPodZoom) < 1.0e-4) {
            displayedPodZoom = podTarget;
        }
    }

    /**
     * Restores camera type and GUI flag saved at scope entry. In third person it aims back at the
     * saved scoped target, re-seeding optical tracking so the next frame does not add a jump, or
     * else re-solves the offset look from the stable angles.
     */
    private static void restoreCameraAfterScope(Minecraft minecraft) {
        if (!scopeCameraCaptured) {
            return;
        }
        minecraft.options.setCameraType(cameraBeforeScope);
        if (cameraBeforeScope != CameraType.FIRST_PERSON
                && minecraft.player != null) {
            if (pendingThirdPersonScopeExitTarget != null) {
                restoreThirdPersonAimPoint(
                        minecraft, minecraft.player, pendingThirdPersonScopeExitTarget
                );
                pendingThirdPersonScopeExitTarget = null;
                if (opticalLockActive) {
                    previousOpticalLockTarget = opticalLockTarget;
                    previousOpticalCameraOrigin = opticalTrackingOrigin(minecraft);
                    opticalLockTargetKnown = true;
                }
            } else {
                restoreOffsetThirdPersonLook(minecraft, minecraft.player);
            }
        }
        minecraft.options.hideGui = hideGuiBeforeScope;
        scopeCameraCaptured = false;
    }

    /**
     * Saves the player's rotation, look and camera state, starts pod aim along the saved direction
     * from the scope position, and gives the pod a first target by clipping that direction;
     * without a player or level the target is the unclipped ray end.
     */
    private static void enterPodView(
            Minecraft minecraft, @Nullable LocalPlayer player, Vec3 savedDirection
    ) {
        if (player != null) {
            playerYawBeforePod = player.getYRot();
            playerPitchBeforePod = player.getXRot();
            playerPreviousYawBeforePod = player.yRotO;
            playerPreviousPitchBeforePod = player.xRotO;
            observedWorldLookBeforePod = lastObservedWorldLook;
        }
        cameraBeforePod = minecraft.options.getCameraType();
        hideGuiBeforePod = minecraft.options.hideGui;
        podCameraCaptured = true;
        Vec3 origin = getScopePosition(1.0F);
        POD_AIM.begin(savedDirection, origin);
        if (player != null && minecraft.level != null) {
            AimRay initial = clipAimRay(
                    minecraft, player, origin, POD_AIM.direction(), true
            );
            POD_AIM.acceptTarget(origin, initial.target());
        } else {
            POD_AIM.acceptTarget(origin, origin.add(POD_AIM.direction().scale(AIM_RAY_DISTANCE)));
        }
    }

    /**
     * Restores the camera type, player rotation and GUI flag saved at pod entry; the stable look
     * is re-seeded from the pre-pod look first.
     */
    private static void restoreCameraAfterPod(Minecraft minecraft) {
        if (!podCameraCaptured) {
            return;
        }
        minecraft.options.setCameraType(cameraBeforePod);
        LocalPlayer player = minecraft.player;
        if (player != null) {
            captureStableWorldLook(observedWorldLookBeforePod);
            player.setYRot(playerYawBeforePod);
            player.setXRot(playerPitchBeforePod);
            player.yRotO = playerPreviousYawBeforePod;
            player.xRotO = playerPreviousPitchBeforePod;
        }
        minecraft.options.hideGui = hideGuiBeforePod;
        podCameraCaptured = false;
    }

    /**
     * The third-person camera position depends on the look, so five rounds of camera setup and
     * re-aim move toward a look whose offset reticle reaches the target; a final setup leaves the
     * camera there. Follow seats then get matching follow angles at once, and the finally block
     * clears the restore flag even on an exception.
     */
    private static void restoreThirdPersonAimPoint(
            Minecraft minecraft, LocalPlayer player, Vec3 target
    ) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Entity cameraEntity = minecraft.getCameraEntity() == null
                ? player : minecraft.getCameraEntity();
        CameraType cameraType = minecraft.options.getCameraType();
        boolean initializeFollowingCamera = shouldUseHeadAimThirdPersonFollow();
        restoringThirdPersonScopeExit = initializeFollowingCamera;
        try {
            for (int i = 0; i < 5; i++) {
                camera.setup(
                        minecraft.level, cameraEntity, !cameraType.isFirstPerson(),
                        cameraType.isMirrored(), 1.0F
                );
                Vec3 direction = target.subtract(camera.getPosition());
                if (direction.lengthSqr() < 1.0e-8) {
                    break;
                }
                captureStableWorldLook(direction);
                restoreOffsetThirdPersonLook(minecraft, player);
            }
            camera.setup(
                    minecraft.level, cameraEntity, !cameraType.isFirstPerson(),
                    cameraType.isMirrored(), 1.0F
            );
        } finally {
            restoringThirdPersonScopeExit = false;
        }
        if (!initializeFollowingCamera) {
            return;
        }
        Vec3 targetDirection = target.subtract(camera.getPosition());
        if (targetDirection.lengthSqr() > 1.0e-8) {
            captureStableWorldLook(targetDirection);
        }
        CameraAngles solvedCamera = solveCameraAnglesForReticle(
                minecraft, stableWorldYaw, stableWorldPitch
        );
        thirdPersonCameraYaw = solvedCamera.yaw;
        thirdPersonCameraPitch = solvedCamera.pitch;
        alignPlayerView(player, thirdPersonCameraYaw, thirdPersonCameraPitch);
        lastObservedWorldLook = directionFromAngles(
                thirdPersonCameraYaw, thirdPersonCameraPitch
        );
        lastThirdPersonCameraFollowNanos = System.nanoTime();
        thirdPersonCameraFollowInitialized = true;
        thirdPersonCameraFollowActive = true;
    }

    /**
     * Solves raw view angles whose offset reticle points along the stable angles, by six
     * fixed-point steps that add the remaining yaw and pitch error, then stores and applies them.
     * With zero offset the first step already matches.
     */
    private static void restoreOffsetThirdPersonLook(
            Minecraft minecraft, LocalPlayer player
    ) {
        float desiredYaw = stableWorldYaw;
        float desiredPitch = stableWorldPitch;
        float rawYaw = desiredYaw;
        float rawPitch = desiredPitch;

        for (int i = 0; i < 6; i++) {
            Vec3 produced = applyViewAimOffsetToAngles(
                    minecraft, rawYaw, rawPitch
            );
            float producedYaw = yawOf(produced);
            float producedPitch = pitchOf(produced);
            rawYaw += Mth.wrapDegrees(desiredYaw - producedYaw);
            rawPitch = Mth.clamp(
                    rawPitch + desiredPitch - producedPitch,
                    -90.0F,
                    90.0F
            );
        }

        stableWorldYaw = rawYaw;
        stableWorldPitch = rawPitch;
        lastObservedWorldLook = directionFromAngles(rawYaw, rawPitch);
        applyStableWorldLook(player);
    }

    /**
     * Angle-based form of applyViewAimOffset: the side and up vectors are rebuilt from yaw, pitch
     * and world up, with (-1, 0, 0) as the side vector when looking straight up or down.
     */
    private static Vec3 applyViewAimOffsetToAngles(
            Minecraft minecraft, float yaw, float pitch
    ) {
        Vec3 forward = directionFromAngles(yaw, pitch);
        Vec3 left = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (left.lengthSqr() < 1.0e-8) {
            left = new Vec3(-1.0, 0.0, 0.0);
        } else {
            left = left.normalize();
        }
        Vec3 up = left.cross(forward).normalize();
        double currentFov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(minecraft.gameRenderer.getMainCamera(), 1.0F, true);
        double tangent = Math.tan(Math.toRadians(currentFov) * 0.5);
        double aspect = (double) Math.max(1, minecraft.getWindow().getWidth())
                / Math.max(1, minecraft.getWindow().getHeight());
        double ndcX = viewAimOffsetX * 0.02;
        double ndcY = viewAimOffsetY * 0.02;
        return forward
                .subtract(left.scale(ndcX * tangent * aspect))
                .subtract(up.scale(ndcY * tangent))
                .normalize();
    }

    /**
     * Camera angles for a desired reticle direction, by the same six-step iteration as
     * restoreOffsetThirdPersonLook but without changing any state.
     */
    private static CameraAngles solveCameraAnglesForReticle(
            Minecraft minecraft, float targetYaw, float targetPitch
    ) {
        float cameraYaw = targetYaw;
        float cameraPitch = targetPitch;
        for (int i = 0; i < 6; i++) {
            Vec3 produced = applyViewAimOffsetToAngles(
                    minecraft, cameraYaw, cameraPitch
            );
            cameraYaw += Mth.wrapDegrees(targetYaw - yawOf(produced));
            cameraPitch = Mth.clamp(
                    cameraPitch + targetPitch - pitchOf(produced),
                    -90.0F,
                    90.0F
            );
        }
        return new CameraAngles(cameraYaw, cameraPitch);
    }

    /**
     * Same formula as directionYaw.
     */
    private static float yawOf(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        return Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-normalized.x, normalized.z)
        ));
    }

    private static float pitchOf(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        double horizontal = Math.sqrt(
                normalized.x * normalized.x
                        + normalized.z * normalized.z
        );
        return Mth.clamp(Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(-normalized.y, horizontal)
        )), -90.0F, 90.0F);
    }

    public static double getThirdPersonHeight() {
        return active ? thirdPersonHeight : 0.0;
    }

    public static double getViewAimOffsetX() {
        return active ? viewAimOffsetX : 0.0;
    }

    public static double getViewAimOffsetY() {
        return active ? viewAimOffsetY : 0.0;
    }

    public static boolean hasCannonAimPoint() {
        return active && cannonAimAvailable;
    }

    public static boolean hasAimGroups() {
        return !renderAimGroups.isEmpty();
    }

    public static Vec3 getCannonAimPoint(float partialTick) {
        // The first group's live render pose drives the marker when its body is loaded.
        if (!renderAimGroups.isEmpty()) {
            Vec3 live = renderCannonPoint(renderAimGroups.getFirst(), partialTick);
            if (live != null) {
                return live;
            }
        }
        // Without a loaded first group body, interpolate the packet-derived point.
        return previousCannonAimPoint.lerp(
                cannonAimPoint, Mth.clamp(partialTick, 0.0F, 1.0F)
        );
    }

    /**
     * Marker points for rendering: live points for loaded muzzle bodies; for unloaded ones, the
     * packet point interpolated and found by group index, since groups without a point were
     * skipped when storing. Example: groups 0..2 with no point for 1 store indices [0, 2], so
     * group 2 reads stored slot 1.
     */
    public static List<Vec3> getCannonAimGroupPoints(float partialTick) {
        if (!renderAimGroups.isEmpty()) {
            ArrayList<Vec3> points = new ArrayList<>();
            for (int index = 0; index < renderAimGroups.size(); index++) {
                AimGroupSessionPayload.GroupAim group = renderAimGroups.get(index);
                Vec3 point = renderCannonPoint(group, partialTick);
                if (point == null && !hasRenderMuzzle(group)) {
                    int stored = cannonAimGroupIndices.indexOf(index);
                    if (stored >= 0) {
                        point = previousCannonAimGroupPoints.get(stored).lerp(
                                cannonAimGroupPoints.get(stored),
                                Mth.clamp(partialTick, 0.0F, 1.0F)
                        );
                    }
                }
                if (point != null) {
                    points.add(point);
                }
            }
            return List.copyOf(points);
        }
        // Lists of different length cannot be paired, so the current points are returned without
        // interpolation.
        if (previousCannonAimGroupPoints.size() != cannonAimGroupPoints.size()) {
            return cannonAimGroupPoints;
        }
        float alpha = Mth.clamp(partialTick, 0.0F, 1.0F);
        ArrayList<Vec3> interpolated =
                new ArrayList<>(cannonAimGroupPoints.size());
        for (int index = 0; index < cannonAimGroupPoints.size(); index++) {
            Vec3 previous = previousCannonAimGroupPoints.get(index);
            Vec3 current = cannonAimGroupPoints.get(index);
            interpolated.add(previous.lerp(current, alpha));
        }
        return List.copyOf(interpolated);
    }

    /**
     * Stores new groups, updates sight and motion histories, then computes a fallback point per
     * group. An empty packet hands the marker back to the session packet. The first group's point
     * becomes the cannon aim point.
     */
    public static void acceptAimGroups(AimGroupSessionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        renderAimGroups = payload.groups();
        Set<SightSource> sightSources = new HashSet<>();
        for (AimGroupSessionPayload.GroupAim group : payload.groups()) {
            if (group.frame() == null || group.sightAim() == null) {
                continue;
            }
            SightSource source = SightSource.of(group.frame());
            sightSources.add(source);
            AimGroupSessionPayload.SightAim sight = group.sightAim();
            CannonSightDirection.History history = renderSightTracking.computeIfAbsent(
                    source, key -> new CannonSightDirection.History()
            );
            history.add(
                    sight.interpolationTick(),
                    sight.launchGoal(),
                    sight.geometricGoal()
            );
        }
        // Sight histories of muzzles absent from this packet are dropped.
        renderSightTracking.keySet().retainAll(sightSources);
        for (AimGroupSessionPayload.GroupAim group : payload.groups()) {
            AimGroupSessionPayload.MuzzleFrame frame = group.frame();
            if (frame == null || frame.motion() == null) {
                continue;
            }
            List<AimGroupSessionPayload.BodyMotion> history =
                    new ArrayList<>(renderMotionHistory.getOrDefault(
                            frame.bodyId(), List.of()
                    ));
            // Consecutive equal motions are stored once, and each body keeps at most 24.
            if (history.isEmpty() || !history.getLast().equals(frame.motion())) {
                history.add(frame.motion());
            }
            if (history.size() > 24) {
                history.removeFirst();
            }
            renderMotionHistory.put(frame.bodyId(), List.copyOf(history));
        }
        // Cap the body map at 128 by removing the oldest inserted key first.
        while (renderMotionHistory.size() > 128) {
            renderMotionHistory.remove(renderMotionHistory.keySet().iterator().next());
        }
        if (payload.groups().isEmpty()) {
            groupAimOwnsMarker = false;
            renderMotionHistory.clear();
            renderMarkerContacts.clear();
            renderSightTracking.clear();
            cannonAimAvailable = false;
            cannonAimGroupPoints = List.of();
            previousCannonAimGroupPoints = List.of();
            cannonAimGroupIndices = List.of();
            cannonAimGroupBallistics = List.of();
            groupPrimaryAimPoint = null;
            return;
        }
        groupAimOwnsMarker = true;
        List<Vec3> points =
                new ArrayList<>(payload.groups().size());
        List<Integer> indices =
                new ArrayList<>(payload.groups().size());
        List<Boolean> ballistics =
                new ArrayList<>(payload.groups().size());
        Vec3 primary = null;
        Set<SubLevel> ignored =
                player == null ? Set.of() : ownStructureClosure(minecraft, player);
        for (int index = 0; index < payload.groups().size(); index++) {
            AimGroupSessionPayload.GroupAim group = payload.groups().get(index);
            Vec3 origin = new Vec3(
                    group.originX(), group.originY(), group.originZ()
            );
            Vec3 direction = new Vec3(
                    group.directionX(), group.directionY(), group.directionZ()
            );
            // Groups with no direction get no point and so are not listed in indices.
            if (direction.lengthSqr() < 1.0e-8) {
                continue;
            }
            direction = direction.normalize();
            AimGroupSessionPayload.BallisticAim ballistic = group.ballistic();
            Vec3 point;
            if (hasRenderMuzzle(group)) {
                // The live per-sub-level marker owns rendering; only keep the
                // packet's own result as a fallback.
                point = ballistic == null
                        ? origin.add(direction.scale(CANNON_DIRECTION_MARKER_DISTANCE))
                        : ballistic.impactAvailable()
                        ? new Vec3(ballistic.impactX(), ballistic.impactY(), ballistic.impactZ())
                        : null;
            } else if (ballistic == null) {
                // Sight group without a live muzzle: clip a straight cannon line.
                Vec3 end = origin.add(direction.scale(AIM_RAY_DISTANCE));
                point = player == null ? end : clipCannonRay(minecraft, player, origin, end);
            } else if (ballistic.impactAvailable()) {
                point = new Vec3(
                        ballistic.impactX(), ballistic.impactY(), ballistic.impactZ()
                );
            } else {
                // Ballistic group without a server impact: step the trajectory through LOD data,
                // clipping each segment against loaded blocks minus own structures; segments under
                // 1e-6 blocks are skipped.
                point = VoxyLodRaycaster.clipCannonBallistic(
                        minecraft.level, origin, new Vec3(
                                ballistic.velocityX(),
                                ballistic.velocityY(),
                                ballistic.velocityZ()
                        ), ballistic.maxTicks(), ballistic.gravity(), ballistic.drag(),
                        ballistic.quadraticDrag(),
                        (from, to) -> {
                            Vec3 segment = to.subtract(from);
                            if (segment.lengthSqr() < 1.0e-12) {
                                return null;
                            }
                            SightRaycastResult clipped = clipWorldRayIgnoringStructures(
                                    minecraft,
                                    player,
                                    from,
                                    to,
                                    segment.normalize(),
                                    ignored
                            );
                            return clipped.hit() ? clipped.target() : null;
                        }
                );
            }
            // primary is only the first group's point; if that group has no point or no direction,
            // no cannon aim point is shown.
            if (index == 0) {
                primary = point;
            }
            if (point != null) {
                indices.add(index);
                ballistics.add(ballistic != null);
                points.add(point);
            }
        }
        // Interpolate from the previous points only when the same groups and
        // marker models produced them; otherwise start at the new points.
        List<Vec3> nextPoints = List.copyOf(points);
        boolean sameMarkerSpace =
                cannonAimGroupIndices.equals(indices)
                        && cannonAimGroupBallistics.equals(ballistics);
        previousCannonAimGroupPoints = sameMarkerSpace
                ? cannonAimGroupPoints : nextPoints;
        cannonAimGroupPoints = nextPoints;
        cannonAimGroupIndices = List.copyOf(indices);
        cannonAimGroupBallistics = List.copyOf(ballistics);
        cannonAimAvailable = primary != null;
        if (primary != null) {
            previousCannonAimPoint = sameMarkerSpace && groupPrimaryAimPoint != null
                    ? groupPrimaryAimPoint : primary;
            cannonAimPoint = primary;
        }
        groupPrimaryAimPoint = primary;
    }

    /**
     * Render-time marker for one group from its body's render pose. Sight groups cast a ray along
     * the sight direction; ballistic groups fly a trajectory with inherited carrier velocity.
     * Sweeps are cached per muzzle per game tick, and between sweeps the cached face is
     * re-projected at the current pose. Returns null when the body is not loaded or a ballistic
     * trajectory hit nothing.
     */
    @Nullable
    private static Vec3 renderCannonPoint(
            AimGroupSessionPayload.GroupAim group, float partialTick
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        AimGroupSessionPayload.MuzzleFrame frame = group.frame();
        if (frame == null || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        SubLevel body = SubLevelContainer.getContainer(minecraft.level)
                .getSubLevel(frame.bodyId());
        if (!(body instanceof ClientSubLevel client) || body.isRemoved()) {
            return null;
        }
        Pose3dc pose = client.renderPose(partialTick);
        AimGroupSessionPayload.BallisticAim ballistic = group.ballistic();
        // Carrier velocity, for ballistic groups only: the Sable motion history first, then the
        // body's sampled velocity or the packet's motion history when that yields null.
        Vec3 carrier = ballistic == null
                ? Vec3.ZERO
                : ClientSableMotionHistory.velocity(frame, client, partialTick);
        if (ballistic != null && carrier == null) {
            carrier = frame.motion() == null
                    ? CannonBallisticsCompat.sampleBodyVelocity(
                            minecraft.level,
                            body,
                            body.logicalPose().transformPosition(frame.localOrigin())
                    )
                    : CannonRenderFrame.carrierVelocity(
                            frame,
                            pose,
                            renderMotionHistory.getOrDefault(
                                    frame.bodyId(),
                            List.of(frame.motion())
                            )
                    );
        }
        CannonRenderFrame launch = CannonRenderFrame.from(frame, pose, carrier);
        Vec3 direction = launch.direction();
        if (ballistic == null) {
            SightSource sightSource = SightSource.of(frame);
            if (group.sightAim() == null) {
                renderSightTracking.remove(sightSource);
            } else {
                CannonSightDirection.History history =
                        renderSightTracking.get(sightSource);
                ClientSubLevelContainer container =
                        ClientSubLevelContainer.getContainer(minecraft.level);
                double sightTick = group.sightAim().interpolationTick();
                // While interpolation runs, the sight history is read at last + (mostRecent -
                // last) * partial; ticks 100 and 101 at partial 0.25 give 100.25.
                if (container != null && !container.getInterpolation().isStopped()) {
                    ClientSableInterpolationState clock = container.getInterpolation();
                    sightTick = clock.lastInterpolationTick
                            + (clock.mostRecentInterpolationTick
                            - clock.lastInterpolationTick)
                            * Math.clamp(partialTick, 0.0F, 1.0F);
                }
                direction = history == null
                        ? CannonSightDirection.direction(
                                direction,
                                group.sightAim().launchGoal(),
                                group.sightAim().geometricGoal()
                        )
                        : CannonRenderFrame.sightDirection(
                                group, pose, history, sightTick
                        );
                // Cap the sight map at 128 entries, oldest first.
                while (renderSightTracking.size() > 128) {
                    renderSightTracking.remove(renderSightTracking.keySet().iterator().next());
                }
            }
        }
        Vec3 origin = launch.origin();
        Set<SubLevel> ignored = ownStructureClosure(minecraft, minecraft.player);
        SightSource source = SightSource.of(frame);
        MarkerProfile profile = ballistic == null
                ? new MarkerProfile(frame.muzzleSpeed(), false, 0.0, 0.0, false, 0)
                : new MarkerProfile(
                        frame.muzzleSpeed(), true, ballistic.gravity(),
                        ballistic.drag(), ballistic.quadraticDrag(), ballistic.maxTicks()
                );
        long renderTick = minecraft.level.getGameTime();
        MarkerContact contact = renderMarkerContacts.get(source);
        // A cached LOD hit is re-projected onto the current sight ray; a null result forces a new
        // sweep.
        Vec3 lodPoint = ballistic == null && contact != null && contact.lodHit() != null
                ? contact.lodHit().ray(
                        origin,
                        direction,
                        AimRayLimits.LOD_DISTANCE
                )
                : null;
        // Sweep again when the game tick changes, the projectile model differs, or the cached LOD
        // hit no longer projects onto the ray.
        if (contact == null || contact.tick() != renderTick
                || !contact.profile().equals(profile)
                || ballistic == null && contact.lodHit() != null && lodPoint == null) {
            long sweepStarted = System.nanoTime();
            // One-element array so the trajectory lambda can record the face of the hit segment.
            MarkerFace[] surface = {null};
            VoxyLodRaycaster.RayHit lodHit = null;
            Vec3 sampled;
            if (ballistic == null) {
                SightRaycastResult hit = clipSightRayIgnoringStructures(
                        minecraft,
                        minecraft.player,
                        origin,
                        origin.add(direction.scale(AIM_RAY_DISTANCE)),
                        direction,
                        ignored
                );
                sampled = hit.hit() ? hit.target() : null;
                surface[0] = markerSurface(minecraft, hit);
                lodHit = hit.lodHit();
            } else {
                sampled = VoxyLodRaycaster.clipCannonBallistic(
                        minecraft.level, origin, launch.velocity(),
                        ballistic.maxTicks(), ballistic.gravity(), ballistic.drag(),
                        ballistic.quadraticDrag(),
                        (from, to) -> {
                            Vec3 segment = to.subtract(from);
                            if (segment.lengthSqr() < 1.0e-12) {
                                return null;
                            }
                            SightRaycastResult hit = clipWorldRayIgnoringStructures(
                                    minecraft,
                                    minecraft.player,
                                    from,
                                    to,
                                    segment.normalize(),
                                    ignored
                            );
                            if (hit.hit()) {
                                surface[0] = markerSurface(minecraft, hit);
                            }
                            return hit.hit() ? hit.target() : null;
                        }
                );
            }
            // Drop a face whose rendered position does not match the sampled hit.
            CannonMarkerSurface queriedSurface = surface[0] == null
                    ? null : surface[0].rendered(minecraft.level, partialTick);
            if (queriedSurface != null && (sampled == null
                    || queriedSurface.point().distanceToSqr(sampled) > 1.0e-8)) {
                surface[0] = null;
            }
            contact = new MarkerContact(
                    renderTick, profile, sampled, surface[0], lodHit
            );
            lodPoint = lodHit == null ? null : lodHit.ray(
                    origin,
                    direction,
                    AimRayLimits.LOD_DISTANCE
            );
            long elapsed = System.nanoTime() - sweepStarted;
            markerSweepCount++;
            markerSweepNanos += elapsed;
            markerSweepMaxNanos = Math.max(markerSweepMaxNanos, elapsed);
            renderMarkerContacts.put(source, contact);
            // Cap the contact cache at 128 entries, oldest first.
            while (renderMarkerContacts.size() > 128) {
                renderMarkerContacts.remove(
                        renderMarkerContacts.keySet().iterator().next()
                );
            }
        }
        // Sight markers take the re-projected LOD point; otherwise the sampled point is used.
        Vec3 impact = ballistic == null && contact.lodHit() != null
                ? lodPoint : contact.point();
        // A cached face is moved to the current pose and intersected with the ray or trajectory,
        // so the marker follows a moving body between sweeps.
        CannonMarkerSurface currentSurface = contact.face() == null
                ? null
                : contact.face().rendered(minecraft.level, partialTick);
        if (currentSurface != null) {
            Vec3 current = ballistic == null
                    ? currentSurface.ray(origin, direction, AIM_RAY_DISTANCE)
                    : currentSurface.trajectory(
                    launch, ballistic.gravity(), ballistic.drag(),
                    ballistic.quadraticDrag(), ballistic.maxTicks(),
                    minecraft.level.getMinBuildHeight() - 64.0
            );
            // Validate the projected point against the face's blocks, in the
            // body's local space when the face sits on a sub-level.
            Vec3 collisionPoint = current;
            if (current != null && contact.face().bodyId() != null) {
                SubLevel surfaceBody = SubLevelContainer.getContainer(minecraft.level)
                        .getSubLevel(contact.face().bodyId());
                collisionPoint = surfaceBody instanceof ClientSubLevel surfaceClient
                        && !surfaceBody.isRemoved()
                        ? surfaceClient.renderPose(partialTick).transformPositionInverse(current)
                        : null;
            }
            // Sight markers drop an invalid face projection to null, which falls back to the far
            // direction marker; ballistic markers keep the sampled point.
            boolean valid = collisionPoint != null
                    && validMarkerSurface(
                    minecraft, collisionPoint, contact.face().surface().normal()
            );
            if (ballistic == null) {
                impact = valid ? current : null;
            } else if (valid) {
                impact = current;
            }
        }
        // An optical lock overrides sight markers.
        if (ballistic == null) {
            Vec3 lockPoint = opticalLockMarker(
                    origin, direction, partialTick, impact
            );
            if (lockPoint != null) {
                return lockPoint;
            }
        }
        if (ballistic == null && impact == null) {
            return origin.add(direction.scale(CANNON_DIRECTION_MARKER_DISTANCE));
        }
        // Diagnostics at most every 200 game ticks for the first group under head aim: angle
        // between marker and reticle, sight details, third-person frame drift and sweep timings;
        // the counters reset afterwards.
        if (impact != null && headAim && !podView && !opticalLockActive
                && !renderAimGroups.isEmpty()
                && group == renderAimGroups.getFirst()) {
            long now = minecraft.level.getGameTime();
            if (lastFiniteMarkerDiagnosticTick == Long.MIN_VALUE
                    || now < lastFiniteMarkerDiagnosticTick
                    || now - lastFiniteMarkerDiagnosticTick >= 200L) {
                Camera camera = minecraft.gameRenderer.getMainCamera();
                Vec3 sightOrigin = camera.getPosition();
                Vec3 sightDirection =
                        !scoped && !shouldLockFirstPerson()
                                && !shouldUseHeadAimThirdPersonFollow()
                                ? new Vec3(camera.getLookVector()).normalize()
                                : directionFromStableAngles();
                if (!scoped
                        && minecraft.options.getCameraType() != CameraType.FIRST_PERSON
                        && !shouldUseHeadAimThirdPersonFollow()) {
                    sightDirection = applyViewAimOffset(
                            minecraft, camera, sightDirection
                    );
                }
                Vec3 measured = impact.subtract(sightOrigin).normalize();
                double error = Math.toDegrees(Math.acos(Math.clamp(
                        measured.dot(sightDirection), -1.0, 1.0
                )));
                StabilizedTurret.LOGGER.info(
                        "Finite marker diagnostics: markerMode={} errorDeg={} "
                                + "scoped={} sightBody={} muzzleBody={} sight={} marker={} inheritedVelocity={}",
                        ballistic == null ? "sight-direction" : "ballistic-impact",
                        error, scoped, cannonMountSubLevelId, frame.bodyId(),
                        sightOrigin, impact, carrier
                );
                if (ballistic == null && group.sightAim() != null) {
                    ClientSableInterpolationState clock = ClientSubLevelContainer
                            .getContainer(minecraft.level).getInterpolation();
                    double displayedTick = clock.lastInterpolationTick
                            + (clock.mostRecentInterpolationTick
                            - clock.lastInterpolationTick)
                            * Math.clamp(partialTick, 0.0F, 1.0F);
                    StabilizedTurret.LOGGER.info(
                            "Cannon sight correction: mode=applied-angle "
                                    + "sampleTick={} renderTick={} muzzleSpeed={} "
                                    + "localMuzzle={} bore={} sightDirection={}",
                            group.sightAim().interpolationTick(),
                            displayedTick,
                            frame.muzzleSpeed(), frame.localOrigin(),
                            launch.direction(), direction
                    );
                }
                ThirdPersonCameraFrame cameraFrame =
                        thirdPersonCameraFrame(minecraft, minecraft.player);
                if (cameraFrame != null) {
                    SubLevel cameraBody = SubLevelContainer.getContainer(minecraft.level)
                            .getSubLevel(cameraFrame.bodyId());
                    Vector3d projected = cameraBody instanceof ClientSubLevel cameraClient
                            ? cameraClient.renderPose(partialTick).transformPosition(
                                    new Vector3d(
                                            cameraFrame.localOrigin().x,
                                            cameraFrame.localOrigin().y,
                                            cameraFrame.localOrigin().z
                                    )
                            ).add(
                                    new Vector3d(
                                            cameraFrame.worldOffset().x,
                                            cameraFrame.worldOffset().y,
                                            cameraFrame.worldOffset().z
                                    )
                            )
                            : null;
                    StabilizedTurret.LOGGER.info(
                            "Third person aim frame: body={} capturedTick={} partial={} "
                                    + "age={} origin={} worldOffset={} renderOriginError={}",
                            cameraFrame.bodyId(), cameraFrame.tick(),
                            cameraFrame.partialTick(), now - cameraFrame.tick(),
                            cameraFrame.origin(), cameraFrame.worldOffset(),
                            projected == null ? Double.NaN : Math.sqrt(
                                    sightOrigin.distanceToSqr(
                                            projected.x, projected.y, projected.z
                                    )
                            )
                    );
                }
                StabilizedTurret.LOGGER.info(
                        "Aim HUD performance: fps={} collisionSweeps={} "
                                + "averageSweepMs={} maximumSweepMs={}",
                        minecraft.getFps(), markerSweepCount,
                        markerSweepCount == 0L ? 0.0
                                : markerSweepNanos / 1_000_000.0 / markerSweepCount,
                        markerSweepMaxNanos / 1_000_000.0
                );
                markerSweepMaxNanos = 0L;
                markerSweepNanos = 0L;
                markerSweepCount = 0L;
                lastFiniteMarkerDiagnosticTick = now;
            }
        }
        return impact;
    }

    /**
     * Builds a face from a block hit, skipping other hits and blocks without collision. A hit
     * inside a sub-level keeps the raw location with the body id so it can be re-posed; the normal
     * is the hit side's unit step.
     */
    @Nullable
    private static MarkerFace markerSurface(
            Minecraft minecraft, SightRaycastResult clipped
    ) {
        if (!clipped.hit() || !(clipped.rawResult()
                instanceof BlockHitResult hit)) {
            return null;
        }
        SubLevel body = Sable.HELPER.getContaining(
                minecraft.level, hit.getLocation()
        );
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        if (state.getCollisionShape(
                minecraft.level, hit.getBlockPos()
        ).isEmpty()) {
            return null;
        }
        Direction face = hit.getDirection();
        return new MarkerFace(
                new CannonMarkerSurface(
                        body == null ? clipped.target() : hit.getLocation(),
                        new Vec3(face.getStepX(), face.getStepY(), face.getStepZ())
                ),
                body == null ? null : body.getUniqueId()
        );
    }

    /**
     * Checks that a point lies on the given face of the block behind it, found 1e-4 against the
     * normal. Full blocks need the point's coordinate at 1 for a positive normal or 0 for a
     * negative one; other shapes need a collision box whose face plane passes within 1e-5 and
     * whose extent contains the point. Unloaded chunks fail.
     */
    private static boolean validMarkerSurface(
            Minecraft minecraft, Vec3 point, Vec3 normal
    ) {
        BlockPos block = BlockPos.containing(point.subtract(normal.scale(1.0e-4)));
        if (!minecraft.level.hasChunkAt(block)) {
            return false;
        }
        BlockState state = minecraft.level.getBlockState(block);
        Vec3 local = point.subtract(block.getX(), block.getY(), block.getZ());
        if (state.isCollisionShapeFullBlock(minecraft.level, block)) {
            return Math.abs(
                    local.dot(normal)
                            - ((normal.x + normal.y + normal.z) > 0.0 ? 1 : 0)
            ) < 1.0e-5;
        }
        for (AABB box : state.getCollisionShape(minecraft.level, block).toAabbs()) {
            double face = normal.x > 0.0 ? box.maxX
                    : normal.x < 0.0 ? -box.minX
                    : normal.y > 0.0 ? box.maxY
                    : normal.y < 0.0 ? -box.minY
                    : normal.z > 0.0 ? box.maxZ : -box.minZ;
            if (Math.abs(local.dot(normal) - face) < 1.0e-5
                    && local.x >= box.minX - 1.0e-5
                    && local.x <= box.maxX + 1.0e-5
                    && local.y >= box.minY - 1.0e-5
                    && local.y <= box.maxY + 1.0e-5
                    && local.z >= box.minZ - 1.0e-5
                    && local.z <= box.maxZ + 1.0e-5) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the group's muzzle body is loaded on the client, so render-time markers own that
     * group.
     */
    private static boolean hasRenderMuzzle(AimGroupSessionPayload.GroupAim group) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || group.frame() == null) {
            return false;
        }
        SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(group.frame().bodyId());
        return body instanceof ClientSubLevel && !body.isRemoved();
    }

    /**
     * Scope optic in world space: a pose-relative scope goes through the mount body's render pose,
     * found by id or else as the sub-level containing the mount block; otherwise the position is
     * interpolated between packets.
     */
    public static Vec3 getScopePosition(float partialTick) {
        Vec3 anchor = scopePosition;
        UUID poseSubLevelId = cannonMountSubLevelId;
        if (scopePoseRelative && poseSubLevelId != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                SubLevel subLevel = SubLevelContainer.getContainer(minecraft.level)
                        .getSubLevel(poseSubLevelId);
                if (subLevel instanceof ClientSubLevel clientSubLevel
                        && !subLevel.isRemoved()) {
                    return clientSubLevel.renderPose(partialTick)
                            .transformPosition(anchor);
                }
            }
        }
        if (scopePoseRelative && poseSubLevelId == null && cannonMountPos != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                SubLevel live = Sable.HELPER.getContaining(minecraft.level, cannonMountPos);
                if (live instanceof ClientSubLevel clientSubLevel && !live.isRemoved()) {
                    return clientSubLevel.renderPose(partialTick)
                            .transformPosition(anchor);
                }
            }
        }
        anchor = previousScopePosition.lerp(
                scopePosition,
                Mth.clamp(partialTick, 0.0F, 1.0F)
        );
        return anchor;
    }

    /**
     * Thermal counts only in an optical view or under TV guidance.
     */
    public static boolean isThermal() {
        return active && (scoped || podView
                || ClientTelevisionGuidanceState.isActive()) && thermal;
    }

    public static boolean isOpticalLockActive() {
        return active && opticalLockActive;
    }

    public static TargetLockTelemetry getOpticalLockTelemetry() {
        return opticalLockTelemetry;
    }

    public static TargetLockTelemetry getAirToGroundLockTelemetry() {
        return airToGroundLockTelemetry;
    }

    public static boolean isOpticalLockSearching() {
        return active && opticalLockSearching;
    }

    public static boolean isAirToGroundLockSearching() {
        return active && podView && airToGroundLockSearching;
    }

    public static boolean isAirToGroundLockActive() {
        return active && podView && airToGroundLockActive && airToGroundLockBounds != null;
    }

    /**
     * Interpolates each bound between packets; with no previous bounds the current bounds are
     * returned.
     */
    @Nullable
    public static AABB getAirToGroundLockBounds(float partial) {
        if (!isAirToGroundLockActive()) {
            return null;
        }
        if (previousAirToGroundLockBounds == null) {
            return airToGroundLockBounds;
        }
        double alpha = Mth.clamp(partial, 0.0F, 1.0F);
        return new AABB(
                Mth.lerp(alpha, previousAirToGroundLockBounds.minX, airToGroundLockBounds.minX),
                Mth.lerp(alpha, previousAirToGroundLockBounds.minY, airToGroundLockBounds.minY),
                Mth.lerp(alpha, previousAirToGroundLockBounds.minZ, airToGroundLockBounds.minZ),
                Mth.lerp(alpha, previousAirToGroundLockBounds.maxX, airToGroundLockBounds.maxX),
                Mth.lerp(alpha, previousAirToGroundLockBounds.maxY, airToGroundLockBounds.maxY),
                Mth.lerp(alpha, previousAirToGroundLockBounds.maxZ, airToGroundLockBounds.maxZ)
        );
    }

    /**
     * The smoothed lock-lead target when present; else the lock target interpolated between
     * packets, or the cannon aim point without a lock.
     */
    public static Vec3 getOpticalLockDisplayPoint(float partial) {
        Vec3 smooth = ClientCannonLockLead.opticalTarget();
        if (opticalLockActive && smooth != null) {
            return smooth;
        }
        return opticalLockActive
                ? previousOpticalLockDisplayTarget.lerp(opticalLockTarget,
                Mth.clamp(partial, 0.0F, 1.0F))
                : getCannonAimPoint(partial);
    }

    @Nullable
    public static AABB getOpticalLockBounds(float partial) {
        if (!isOpticalLockActive() || opticalLockBounds == null) {
            return null;
        }
        if (previousOpticalLockBounds == null) {
            return opticalLockBounds;
        }
        double t = Mth.clamp(partial, 0.0F, 1.0F);
        return new AABB(
                Mth.lerp(t, previousOpticalLockBounds.minX, opticalLockBounds.minX),
                Mth.lerp(t, previousOpticalLockBounds.minY, opticalLockBounds.minY),
                Mth.lerp(t, previousOpticalLockBounds.minZ, opticalLockBounds.minZ),
                Mth.lerp(t, previousOpticalLockBounds.maxX, opticalLockBounds.maxX),
                Mth.lerp(t, previousOpticalLockBounds.maxY, opticalLockBounds.maxY),
                Mth.lerp(t, previousOpticalLockBounds.maxZ, opticalLockBounds.maxZ)
        );
    }

    /**
     * Blink of the lock frame while obscured: a cosine with a 0.4 s period, smoothstepped. At 0 s
     * alpha is 1; at 0.1 s the wave is 0.5 and alpha 0.5; at 0.2 s alpha is 0.
     */
    public static float getOpticalLockFrameAlpha() {
        if (!opticalLockActive || !opticalLockObscured
                || opticalLockObscuredSinceNanos == Long.MIN_VALUE) {
            return 1.0F;
        }
        double elapsedSeconds = Math.max(
                0.0,
                (System.nanoTime() - opticalLockObscuredSinceNanos) / 1.0e9
        );
        double wave = 0.5 + 0.5 * Math.cos(elapsedSeconds * Math.PI * 5.0);
        double eased = wave * wave * (3.0 - 2.0 * wave);
        return (float) Mth.clamp(eased, 0.0, 1.0);
    }

    public static double getLastAimDistance() {
        return lastAimDistance;
    }

    /**
     * Pod view reports the pod's own aim angles.
     */
    public static float getStableWorldYaw() {
        return isPodView() ? POD_AIM.yaw() : stableWorldYaw;
    }

    /**
     * Pod view first stabilizes the pod from the scope position at this partial tick; otherwise
     * the stable yaw, lerped from a tracked start when one is set.
     */
    public static float getStableWorldYaw(float partialTick) {
        if (isPodView()) {
            POD_AIM.stabilize(getScopePosition(partialTick));
            return POD_AIM.yaw();
        }
        return trackedRenderInterpolation
                ? Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F),
                trackedRenderFromYaw, stableWorldYaw)
                : stableWorldYaw;
    }

    public static float getStableWorldPitch() {
        return isPodView() ? POD_AIM.pitch() : stableWorldPitch;
    }

    public static float getStableWorldPitch(float partialTick) {
        if (isPodView()) {
            POD_AIM.stabilize(getScopePosition(partialTick));
            return POD_AIM.pitch();
        }
        return trackedRenderInterpolation
                ? Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F),
                trackedRenderFromPitch, stableWorldPitch)
                : stableWorldPitch;
    }

    public static Quaternionf getPodCameraRotation(float partialTick) {
        return POD_AIM.cameraRotation(getScopePosition(partialTick));
    }

    /**
     * Non-finite origins are ignored.
     */
    public static void recordPodRenderedCameraOrigin(Vec3 origin) {
        if (podView && isFinite(origin)) {
            POD_AIM.recordRenderedOrigin(origin);
        }
    }

    /**
     * Starts or stops thermal post-processing only on a change, so each session begin is matched
     * by one shutdown.
     */
    private static void setThermal(boolean requested) {
        if (thermal == requested) {
            return;
        }
        thermal = requested;
        if (requested) {
            ThermalPostProcessor.beginSession();
        } else {
            ThermalPostProcessor.shutdown();
        }
    }

    private ClientAimState() {
    }
}
