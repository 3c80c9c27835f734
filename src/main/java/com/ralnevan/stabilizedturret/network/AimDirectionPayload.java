/*
 * Carries a client's aim ray to the server and turns it into aim state on a stabilizer controller
 * once the ray passes validation. The codec writes a fixed block of doubles, then three optional
 * groups (sub-level hit anchor, optical lock reference, camera frame), each behind a presence
 * boolean. handle runs on the server thread and checks that values are finite, the ray's range,
 * the hit anchor, and that the target lies in front of the ray. It then picks a controller and, by
 * mode, sets a pod target, a free-look direction, or an aim ray plus a moving ray. Logged
 * rejections are throttled per player through a shared weak map.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.bearing.MovingAimRay;
import com.ralnevan.stabilizedturret.content.controller.AimRayLimits;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.MianbaoOpticalMissileHandler;
import com.ralnevan.stabilizedturret.content.controller.RemoteControlTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;

/**
 * Client → server: the player's current aim ray, with the hit target and
 * optional sub-level anchor, optical lock reference and camera frame.
 */
public record AimDirectionPayload(
        double originX,
        double originY,
        double originZ,
        double directionX,
        double directionY,
        double directionZ,
        double targetX,
        double targetY,
        double targetZ,
        boolean hit,
        UUID hitSubLevelId,
        double hitSubLevelX,
        double hitSubLevelY,
        double hitSubLevelZ,
        double opticalHalfTanX,
        double opticalHalfTanY,
        boolean opticalLockReferenceAvailable,
        double opticalLockReferenceX,
        double opticalLockReferenceY,
        double opticalLockReferenceZ,
        CameraFrame cameraFrame
) implements CustomPacketPayload {

    /**
     * Maximum distance in blocks from the ray origin to the optical lock reference. It is compared
     * squared, so the effective limit is 8192² = 67,108,864.
     */
    private static final double OPTICAL_LOCK_REFERENCE_MAX_DISTANCE = 8192.0;
    /**
     * Pod-view input is dropped without logging when its origin is more than this many blocks from
     * the controller's pod camera position.
     */
    private static final double POD_ORIGIN_SYNC_TOLERANCE = 512.0;
    /**
     * Maximum distance between the world target and the world projection of the claimed sub-level
     * anchor, compared squared.
     */
    private static final double SUBLEVEL_AIM_SYNC_TOLERANCE = 512.0;
    /**
     * Holds the game time of the last logged rejection for each player. WeakHashMap holds its keys
     * weakly, so an entry goes away once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> ORIGIN_REJECTIONS = new WeakHashMap<>();

    /** Constructor for callers without a captured camera frame. */
    public AimDirectionPayload(double ox, double oy, double oz, double dx, double dy, double dz,
                               double tx, double ty, double tz, boolean hit,
                               UUID hitId, double hx, double hy, double hz,
                               double halfX, double halfY,
                               boolean locked, double lx, double ly, double lz) {
        // Sends a null camera frame, so the codec writes false for that group and handle
        // authorizes only origins within 128 blocks of the player.
        this(ox, oy, oz, dx, dy, dz, tx, ty, tz, hit, hitId, hx, hy, hz, halfX, halfY,
                locked, lx, ly, lz, null);
    }

    /**
     * Identifier returned by type() for this payload.
     */
    public static final CustomPacketPayload.Type<AimDirectionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "aim_direction"));

    /**
     * The writer and reader must keep exactly the same field order and the same presence flags, or
     * every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AimDirectionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeDouble(p.originX); buf.writeDouble(p.originY); buf.writeDouble(p.originZ);
                        buf.writeDouble(p.directionX); buf.writeDouble(p.directionY); buf.writeDouble(p.directionZ);
                        buf.writeDouble(p.targetX); buf.writeDouble(p.targetY); buf.writeDouble(p.targetZ);
                        buf.writeBoolean(p.hit);
                        // The hit coordinates are written only when an id exists; with a null id
                        // the decoder rebuilds them as 0.0.
                        buf.writeBoolean(p.hitSubLevelId != null);
                        if (p.hitSubLevelId != null) {
                            buf.writeUUID(p.hitSubLevelId);
                            buf.writeDouble(p.hitSubLevelX);
                            buf.writeDouble(p.hitSubLevelY);
                            buf.writeDouble(p.hitSubLevelZ);
                        }
                        buf.writeDouble(p.opticalHalfTanX);
                        buf.writeDouble(p.opticalHalfTanY);
                        // The lock coordinates are written only when the flag is set. On read, an
                        // absent reference becomes 0.0 values that handle never uses.
                        buf.writeBoolean(p.opticalLockReferenceAvailable);
                        if (p.opticalLockReferenceAvailable) {
                            buf.writeDouble(p.opticalLockReferenceX);
                            buf.writeDouble(p.opticalLockReferenceY);
                            buf.writeDouble(p.opticalLockReferenceZ);
                        }
                        // Frame layout is a UUID followed by nine doubles in the order local
                        // origin, surface normal, world offset.
                        buf.writeBoolean(p.cameraFrame != null);
                        if (p.cameraFrame != null) {
                            buf.writeUUID(p.cameraFrame.bodyId);
                            Vec3 origin = p.cameraFrame.localOrigin;
                            Vec3 normal = p.cameraFrame.surfaceNormal;
                            buf.writeDouble(origin.x); buf.writeDouble(origin.y); buf.writeDouble(origin.z);
                            buf.writeDouble(normal.x); buf.writeDouble(normal.y); buf.writeDouble(normal.z);
                            buf.writeDouble(p.cameraFrame.worldOffset.x);
                            buf.writeDouble(p.cameraFrame.worldOffset.y);
                            buf.writeDouble(p.cameraFrame.worldOffset.z);
                        }
                    },
                    buf -> {
                        // Java evaluates the initializers left to right, so these reads consume
                        // the buffer in the same order the writer filled it.
                        double originX = buf.readDouble(), originY = buf.readDouble(), originZ = buf.readDouble();
                        double directionX = buf.readDouble(), directionY = buf.readDouble(), directionZ = buf.readDouble();
                        double targetX = buf.readDouble(), targetY = buf.readDouble(), targetZ = buf.readDouble();
                        boolean hit = buf.readBoolean();
                        boolean hasSubLevel = buf.readBoolean();
                        UUID hitSubLevelId = hasSubLevel ? buf.readUUID() : null;
                        double subLevelX = hasSubLevel ? buf.readDouble() : 0.0;
                        double subLevelY = hasSubLevel ? buf.readDouble() : 0.0;
                        double subLevelZ = hasSubLevel ? buf.readDouble() : 0.0;
                        double halfX = buf.readDouble(), halfY = buf.readDouble();
                        boolean hasOpticalLockReference = buf.readBoolean();
                        double lockX = hasOpticalLockReference ? buf.readDouble() : 0.0;
                        double lockY = hasOpticalLockReference ? buf.readDouble() : 0.0;
                        double lockZ = hasOpticalLockReference ? buf.readDouble() : 0.0;
                        // The CameraFrame constructor throws IllegalArgumentException for a null,
                        // non-finite or zero-normal frame, so a malformed frame fails decoding
                        // instead of reaching handle.
                        CameraFrame cameraFrame = buf.readBoolean()
                                ? new CameraFrame(buf.readUUID(),
                                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()))
                                : null;
                        return new AimDirectionPayload(originX, originY, originZ,
                                directionX, directionY, directionZ, targetX, targetY, targetZ, hit,
                                hitSubLevelId, subLevelX, subLevelY, subLevelZ, halfX, halfY,
                                hasOpticalLockReference, lockX, lockY, lockZ, cameraFrame);
                    });

    /**
     * Applies one aim update, trying the three modes in order: pod target, free look, then aim
     * ray. Any failed check returns early without changing the controller.
     */
    public static void handle(AimDirectionPayload p, IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, where controller and sub-level
        // state can be read and written.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Aim input is ignored entirely while the player views through an optical missile.
            if (MianbaoOpticalMissileHandler.isViewing(player)) return;

            // NaN or infinite components are dropped silently, without a log entry, before any
            // vector math can spread them.
            if (!finite(p.originX, p.originY, p.originZ)
                    || !finite(p.directionX, p.directionY, p.directionZ)
                    || !finite(p.targetX, p.targetY, p.targetZ)
                    || !Double.isFinite(p.opticalHalfTanX)
                    || !Double.isFinite(p.opticalHalfTanY)
                    || (p.opticalLockReferenceAvailable && !finite(
                    p.opticalLockReferenceX, p.opticalLockReferenceY, p.opticalLockReferenceZ))) {
                return;
            }

            Vec3 origin = new Vec3(p.originX, p.originY, p.originZ);
            Vec3 direction = new Vec3(p.directionX, p.directionY, p.directionZ);
            Vec3 target = new Vec3(p.targetX, p.targetY, p.targetZ);
            Vec3 opticalLockReference = p.opticalLockReferenceAvailable
                    ? new Vec3(p.opticalLockReferenceX, p.opticalLockReferenceY, p.opticalLockReferenceZ)
                    : null;
            // A squared length under 1e-8 means a length under 1e-4, too short to normalize into a
            // usable direction.
            if (direction.lengthSqr() < 1.0e-8
                    || !AimRayLimits.withinTargetRange(origin, target)
                    || (opticalLockReference != null
                    && opticalLockReference.distanceToSqr(origin)
                    > OPTICAL_LOCK_REFERENCE_MAX_DISTANCE * OPTICAL_LOCK_REFERENCE_MAX_DISTANCE)) {
                rejectInput(player, p, "ray-range", null);
                return;
            }
            // The anchor is computed once here and reused by both the target-frame check and
            // setDesiredAimRay.
            Vec3 validatedHitSubLevelLocal = validatedSubLevelAnchor(player, p, target);
            // Only a hit that claims a sub-level and fails anchor validation is rejected. A
            // non-hit carrying an id passes, because the anchor is then ignored.
            if (p.hit && p.hitSubLevelId != null && validatedHitSubLevelLocal == null) {
                rejectInput(player, p, "target-frame", null);
                return;
            }
            direction = direction.normalize();
            // The dot product must be positive. Example: origin (0,0,0), direction (0,0,1), target
            // (0,0,-5) gives -5, so the input is rejected as behind the camera; a target at
            // (3,0,0) gives 0 and is rejected too.
            if (target.subtract(origin).dot(direction) <= 0.0) {
                rejectInput(player, p, "behind-camera", null);
                return;
            }

            // Pick the controller this input is meant for; a remote controller in
            // pod view wins, then the seated vehicle's controller as a fallback.
            StabilizerControllerBlockEntity controller =
                    ControllerTracker.findForPlayerAim(player);
            StabilizerControllerBlockEntity remote =
                    RemoteControlTracker.findInputController(player);
            // A remote controller overrides the aim lookup only while the player has pod view
            // enabled on it.
            if (remote != null && remote.isPodViewEnabled(player)) {
                controller = remote;
            }
            // The seated vehicle's controller is used only when nothing else matched and it is in
            // pod view, optically locked or searching.
            if (controller == null) {
                StabilizerControllerBlockEntity vehicle =
                        ControllerTracker.findForVehicle(player.level(), player.getVehicle());
                if (vehicle != null && (vehicle.isPodViewEnabled(player)
                        || vehicle.hasOpticalLock()
                        || vehicle.isOpticalSearching())) {
                    controller = vehicle;
                }
            }
            // Recomputed for whichever controller was chosen, because the aim-lookup result may
            // not have pod view enabled.
            boolean podViewActive = controller != null && controller.isPodViewEnabled(player);

            if (podViewActive) {
                Vec3 pod = controller.getPodCameraPosition();
                // A missing pod camera or a distant origin is dropped without rejectInput, so it
                // produces no log entry.
                if (pod == null || origin.distanceToSqr(pod) > POD_ORIGIN_SYNC_TOLERANCE * POD_ORIGIN_SYNC_TOLERANCE) {
                    return;
                }
                controller.setDesiredPodWorldTarget(
                        target, p.opticalHalfTanX, p.opticalHalfTanY);
            } else if (controller != null && (controller.isHeadAimEnabled()
                    || controller.hasOpticalLock()
                    || controller.isOpticalSearching())) {
                // Camera-origin authorization applies only in this head-aim branch; pod input is
                // checked against the pod position instead.
                if (!authorizedCameraOrigin(player, controller, p, origin)) {
                    rejectInput(player, p, "camera-origin", controller);
                    return;
                }
                // Free look takes effect only while no optical lock or search is active. Its
                // return also skips the moving-ray update below.
                if (controller.isFreeLookHeld(player)
                        && !controller.hasOpticalLock()
                        && !controller.isOpticalSearching()) {
                    controller.setDesiredFreeLookDirection(
                            origin,
                            direction,
                            p.opticalHalfTanX,
                            p.opticalHalfTanY);
                    return;
                }
                // The sub-level id is forwarded only for hits, and Vec3.ZERO is passed when no
                // anchor was validated.
                controller.setDesiredAimRay(origin, direction, target, p.hit,
                        p.hit ? p.hitSubLevelId : null,
                        validatedHitSubLevelLocal == null ? Vec3.ZERO : validatedHitSubLevelLocal,
                        p.opticalHalfTanX, p.opticalHalfTanY,
                        opticalLockReference);
                // validatedMovingRay returns null when there is no hit, no frame, or no usable
                // frame or surface, and that null is passed on as is.
                controller.setMovingAimRay(validatedMovingRay(
                        player, p, origin, direction, target));
            }
        });
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /** Logs a rejected input, at most once every 200 ticks per player. */
    private static void rejectInput(ServerPlayer player, AimDirectionPayload p,
                                    String reason,
                                    StabilizerControllerBlockEntity controller) {
        // Long.MIN_VALUE marks a player with no logged rejection. The now >= previous check logs
        // again if game time is lower than the stored value. Example: previous 1000, now 1150 is
        // suppressed; now 1200 is logged. Suppression affects only logging, never the rejection
        // itself.
        long now = player.level().getGameTime();
        long previous = ORIGIN_REJECTIONS.getOrDefault(player, Long.MIN_VALUE);
        if (previous != Long.MIN_VALUE && now >= previous && now - previous < 200L) {
            return;
        }
        // The time is stored only when a log line is actually written, so the 200-tick window
        // counts from the last logged rejection.
        ORIGIN_REJECTIONS.put(player, now);
        StabilizedTurret.LOGGER.info(
                "Head aim input rejected: controller={} reason={} distance={} "
                        + "frame={} targetBody={}",
                controller == null ? null : controller.getBlockPos(),
                reason,
                new Vec3(p.originX, p.originY, p.originZ).distanceTo(player.position()),
                p.cameraFrame,
                p.hitSubLevelId);
    }

    /**
     * Origins close to the player are accepted directly. Farther origins need a
     * camera frame on a live sub-level that matches the bound seat, the player's
     * tracked or ridden sub-level, or a scope reference of the controller.
     */
    private static boolean authorizedCameraOrigin(
            ServerPlayer player, StabilizerControllerBlockEntity controller,
            AimDirectionPayload p, Vec3 origin) {
        // 128 blocks, compared squared against the player's position.
        if (origin.distanceToSqr(player.position()) <= 128.0 * 128.0) {
            return true;
        }
        CameraFrame frame = p.cameraFrame;
        if (frame == null) {
            return false;
        }
        // Looks up the frame's own body by id, which is not necessarily the sub-level the player
        // rides.
        SubLevel ridden = SubLevelContainer.getContainer(player.level())
                .getSubLevel(frame.bodyId);
        // The frame's local origin must lie inside that body's plot, so a frame cannot name a real
        // body with an arbitrary local point.
        if (ridden == null || ridden.isRemoved()
                || !ridden.getPlot().contains(new org.joml.Vector3d(
                frame.localOrigin.x, frame.localOrigin.y, frame.localOrigin.z))) {
            return false;
        }
        // World position of the frame origin under the body's current logical pose, shared by
        // every branch below.
        Vec3 frameWorld = ridden.logicalPose().transformPosition(frame.localOrigin);
        BindingRef seat = controller.getBinding(BindingSlot.SEAT);
        // Seat branch: the frame body is the bound seat's sub-level and the player is sitting in
        // that seat.
        if (seat != null && frame.bodyId.equals(seat.subLevelId())
                && controller.isSeat(player.getVehicle())) {
            // Expected local eye is the seat block's center raised by the player's eye height.
            Vec3 localEye = Vec3.atCenterOf(seat.pos())
                    .add(0.0, player.getEyeHeight(), 0.0);
            return AimCameraGeometry.matchesSeat(localEye, frame.localOrigin,
                    frameWorld, origin, frame.worldOffset);
        }
        // Second branch: the frame body is the sub-level that Sable reports the player tracking or
        // riding; it is checked against the interpolated eye at partial tick 1.0.
        SubLevel loaded = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        if (loaded != null && frame.bodyId.equals(loaded.getUniqueId())) {
            return AimCameraGeometry.matches(
                    Sable.HELPER.getEyePositionInterpolated(player, 1.0f),
                    frameWorld, origin, frame.worldOffset);
        }
        // Third branch: while scoping, the frame body must contain one of the controller's scope
        // reference positions.
        if (controller.isScopeEnabled(player)) {
            boolean scopeBody = controller.getScopeReferenceBindings().stream()
                    .anyMatch(ref -> {
                        SubLevel candidate = Sable.HELPER.getContaining(player.level(), ref.pos());
                        return candidate != null && frame.bodyId.equals(candidate.getUniqueId());
                    });
            if (scopeBody) {
                Vec3 eye = controller.getScopePosition();
                if (eye == null) {
                    return false;
                }
                // Brings the scope's world position into the frame body's local space so it can be
                // compared like a seat eye.
                Vector3d localEye = ridden.logicalPose().transformPositionInverse(
                        new Vector3d(eye.x, eye.y, eye.z));
                return AimCameraGeometry.matchesSeat(new Vec3(localEye.x, localEye.y, localEye.z),
                        frame.localOrigin, frameWorld, origin, frame.worldOffset);
            }
        }
        return false;
    }

    /**
     * Builds a ray anchored to the camera body, and to the hit body when there is one, or returns
     * null when any part cannot be validated.
     */
    private static MovingAimRay validatedMovingRay(
            ServerPlayer player, AimDirectionPayload p, Vec3 origin, Vec3 direction, Vec3 target) {
        if (!p.hit || p.cameraFrame == null) {
            return null;
        }
        CameraFrame frame = p.cameraFrame;
        SubLevel body = SubLevelContainer.getContainer(player.level()).getSubLevel(frame.bodyId);
        if (body == null || body.isRemoved()) {
            return null;
        }
        // The projected eye is the pose-transformed local origin plus the world offset. It must be
        // finite and within 512 blocks of the reported origin.
        Vector3d projectedEye = body.logicalPose().transformPosition(new Vector3d(
                frame.localOrigin.x, frame.localOrigin.y, frame.localOrigin.z));
        projectedEye.add(frame.worldOffset.x, frame.worldOffset.y, frame.worldOffset.z);
        if (!projectedEye.isFinite()
                || origin.distanceToSqr(projectedEye.x, projectedEye.y, projectedEye.z) > 512.0 * 512.0) {
            return null;
        }
        // With no hit sub-level, the world target is stored as is alongside the camera frame.
        if (p.hitSubLevelId == null) {
            return new MovingAimRay(frame.bodyId, frame.localOrigin, direction, target,
                    frame.surfaceNormal, frame.worldOffset);
        }
        // Revalidated here, since this method can be reached with a hit whose anchor was null.
        Vec3 anchor = validatedSubLevelAnchor(player, p, target);
        SubLevel surface = SubLevelContainer.getContainer(player.level()).getSubLevel(p.hitSubLevelId);
        if (anchor == null || surface == null || surface.isRemoved()) {
            return null;
        }
        // Both the hit point and the normal are moved into world space using the hit body's pose,
        // while PhysicalSurface keeps the local anchor and the untransformed normal.
        Vec3 point = surface.logicalPose().transformPosition(anchor);
        Vector3d normal = surface.logicalPose().transformNormal(new Vector3d(
                frame.surfaceNormal.x, frame.surfaceNormal.y, frame.surfaceNormal.z));
        return new MovingAimRay(
                frame.bodyId, frame.localOrigin, direction, point,
                new Vec3(normal.x, normal.y, normal.z), frame.worldOffset,
                new MovingAimRay.PhysicalSurface(
                        p.hitSubLevelId, anchor, frame.surfaceNormal));
    }

    // Returns the hit's sub-level-local anchor if it lies on a live sub-level near
    // its plot bounds and projects close to the world target; otherwise null.
    private static Vec3 validatedSubLevelAnchor(ServerPlayer player, AimDirectionPayload p, Vec3 target) {
        // The same checks serve both the target-frame rejection in handle and the moving-ray
        // build.
        if (!p.hit || p.hitSubLevelId == null) {
            return null;
        }
        if (!finite(p.hitSubLevelX, p.hitSubLevelY, p.hitSubLevelZ)) {
            return null;
        }
        SubLevel sub = SubLevelContainer.getContainer(player.level()).getSubLevel(p.hitSubLevelId);
        if (sub == null || sub.isRemoved()) {
            return null;
        }
        Vec3 local = new Vec3(p.hitSubLevelX, p.hitSubLevelY, p.hitSubLevelZ);
        Vector3d plotPos = new Vector3d(local.x, local.y, local.z);
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        // Allow a small margin around the plot bounds, reject anything further out.
        if (local.x < box.minX() - 2.0 || local.x > box.maxX() + 3.0
                || local.y < box.minY() - 2.0 || local.y > box.maxY() + 3.0
                || local.z < box.minZ() - 2.0 || local.z > box.maxZ() + 3.0) {
            return null;
        }
        // A projection that is not finite, for example from a degenerate pose, makes the anchor
        // unusable.
        Vector3d projected = sub.logicalPose().transformPosition(plotPos);
        if (!Double.isFinite(projected.x) || !Double.isFinite(projected.y) || !Double.isFinite(projected.z)) {
            return null;
        }
        // The anchor must project within 512 blocks of the reported world target.
        if (target.distanceToSqr(projected.x, projected.y, projected.z)
                > SUBLEVEL_AIM_SYNC_TOLERANCE * SUBLEVEL_AIM_SYNC_TOLERANCE) {
            return null;
        }
        return local;
    }

    /**
     * Camera position in the local frame of a sub-level, with the hit surface
     * normal (normalized on construction) and a world-space offset.
     */
    public record CameraFrame(UUID bodyId, Vec3 localOrigin, Vec3 surfaceNormal, Vec3 worldOffset) {
        /**
         * Uses a zero world offset.
         */
        public CameraFrame(UUID bodyId, Vec3 localOrigin, Vec3 surfaceNormal) {
            this(bodyId, localOrigin, surfaceNormal, Vec3.ZERO);
        }

        /**
         * Any invalid part throws IllegalArgumentException. Reassigning surfaceNormal in the
         * compact constructor stores the normalized vector in the record field.
         */
        public CameraFrame {
            if (bodyId == null
                    || localOrigin == null
                    || surfaceNormal == null
                    || worldOffset == null
                    || !finite(localOrigin.x, localOrigin.y, localOrigin.z)
                    || !finite(surfaceNormal.x, surfaceNormal.y, surfaceNormal.z)
                    || !AimCameraGeometry.validOffset(worldOffset)
                    || surfaceNormal.lengthSqr() < 1.0e-12) {
                throw new IllegalArgumentException("Invalid aim camera frame");
            }
            surfaceNormal = surfaceNormal.normalize();
        }
    }

    /**
     * Returns the shared TYPE constant.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
