/*
 * Reads and changes the ship-seat camera zoom that Sable keeps in private float fields on the
 * Camera, and turns that zoom into a camera distance. A camera counts as eligible only when it is
 * one of Sable's sub-level camera types and a sub-level is found for the focused entity's vehicle;
 * both setters check this before writing. The main zoom field is found once by reflection and kept
 * in zoomField, while lookupFailed records a failed search so later calls skip it. The two
 * interpolated-zoom fields are instead looked up on every call. desiredDistance multiplies a base
 * distance by the distance offset plus the interpolated zoom.
 */
package com.ralnevan.stabilizedturret.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.SableClientConfig;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only access to the zoom of Sable's ship-seat camera. The zoom is read and written through
 * Sable's private camera field via reflection; if that field cannot be found, reads yield nothing
 * and writes are ignored.
 */
public final class SableCameraZoomCompat {

    /**
     * Looked up with getDeclaredField on the runtime Camera class, so it must be declared on that
     * exact class; read and write both depend on it.
     */
    private static final String ZOOM_FIELD = "sable$zoomAmount";
    /**
     * Added to the zoom to form the distance factor in desiredDistance, so a zoom of 0 gives a
     * factor of 1.75.
     */
    private static final float SABLE_DISTANCE_OFFSET = 1.75F;
    private static final float MINIMUM_DISTANCE_FACTOR = 0.01F;
    /**
     * Works out to -1.74, so the smallest factor reachable through these setters is -1.74 + 1.75 =
     * 0.01, which equals MINIMUM_DISTANCE_FACTOR.
     */
    private static final float MINIMUM_ZOOM = -SABLE_DISTANCE_OFFSET + MINIMUM_DISTANCE_FACTOR;

    /**
     * Volatile so the unlocked fast-path read in field() sees a handle published under the lock by
     * another thread.
     */
    private static volatile Field zoomField;
    /**
     * Never reset once set, so a missing field leaves reads returning null and writes doing
     * nothing for as long as the class stays loaded.
     */
    private static volatile boolean lookupFailed;

    public static boolean isEligible(Minecraft minecraft) {
        // Both checks are needed, because the camera type alone does not show that a seat exists,
        // and a seat alone does not show that Sable's camera is active.
        return isSableContraptionCamera(minecraft) && findSeatSubLevel(minecraft) != null;
    }

    /**
     * Identifies Sable's locked/free ship-seat camera types, independently of the actual seat lookup.
     */
    public static boolean isSableContraptionCamera(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }
        CameraType type = minecraft.options.getCameraType();
        return type == SableCameraTypes.SUB_LEVEL_VIEW
                || type == SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED;
    }

    public static SubLevel findSeatSubLevel(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        // The camera entity comes before the player, so when another entity is being viewed, that
        // entity's vehicle is the one checked.
        Entity focus = minecraft.cameraEntity != null ? minecraft.cameraEntity : minecraft.player;
        if (focus == null || focus.getVehicle() == null) {
            return null;
        }
        SubLevel vehicle = Sable.HELPER.getVehicleSubLevel(focus);
        if (vehicle != null) {
            return vehicle;
        }
        // If Sable does not report a vehicle sub-level, the code falls back to whichever sub-level
        // contains the immediate vehicle's position.
        Entity root = focus.getVehicle();
        return Sable.HELPER.getContaining(minecraft.level, root.position());
    }

    /**
     * Applies one scroll step using Sable's configured zoom sensitivity. The result has no upper limit
     * and is clamped below to the minimum zoom.
     */
    public static boolean applyScroll(Minecraft minecraft, Camera camera, double rawScroll) {
        if (!isEligible(minecraft) || camera == null || !Double.isFinite(rawScroll)) {
            return false;
        }
        Float current = read(camera);
        if (current == null) {
            return false;
        }
        double sensitivity;
        // If reading the config throws, sensitivity falls back to 1.0 so that scrolling still
        // works.
        try {
            sensitivity = SableClientConfig.ZOOM_SENSITIVITY.get();
        } catch (RuntimeException | LinkageError ignored) {
            sensitivity = 1.0;
        }
        // Positive scroll lowers the zoom. From 2.0, a scroll of 1.0 at sensitivity 0.5 gives 1.5.
        // From -1.5, the same scroll at sensitivity 1 gives -2.5, which the next step raises to
        // -1.74.
        double requested = current - rawScroll * sensitivity;
        // A result at or above Float.MAX_VALUE is pinned there before the float cast, which would
        // otherwise give infinity and be rejected by setZoomUnclamped.
        float next = requested >= Float.MAX_VALUE
                ? Float.MAX_VALUE
                : (float) Math.max(MINIMUM_ZOOM, requested);
        return setZoomUnclamped(minecraft, camera, next);
    }

    /**
     * Sets the private ship-zoom offset with no upper limit, clamped only below to the minimum zoom.
     * Does nothing unless {@link #isEligible(Minecraft)} holds.
     */
    public static boolean setZoomUnclamped(Minecraft minecraft, Camera camera, float zoom) {
        // A non-finite zoom is rejected rather than clamped. Once these checks pass, the method
        // returns true even if write finds no field or fails, because write reports nothing back.
        if (!isEligible(minecraft) || camera == null || !Float.isFinite(zoom)) {
            return false;
        }
        write(camera, Math.max(MINIMUM_ZOOM, zoom));
        return true;
    }

    /**
     * Applies Sable's multiplicative camera-distance convention to an externally computed frame distance.
     * The base is raised to at least half the diagonal of the ship's bounding box; the final length is not
     * capped.
     */
    public static float desiredDistance(Minecraft minecraft, Camera camera,
                                        float fallbackDistance, float partialTick) {
        SubLevel seat = findSeatSubLevel(minecraft);
        if (camera == null || seat == null) {
            return fallbackDistance;
        }
        // Example: a 10x4x6 box has half extents 5, 2 and 3, with a length of about 6.16. With
        // fallbackDistance 4 the base becomes 6.16, and a zoom of 0.25 gives a factor of 2.0 and a
        // distance of about 12.3.
        BoundingBox3ic bounds = seat.getPlot().getBoundingBox();
        Vec3 halfExtents = new Vec3(
                bounds.maxX() - bounds.minX(),
                bounds.maxY() - bounds.minY(),
                bounds.maxZ() - bounds.minZ()
        ).scale(0.5);
        double base = Math.max(fallbackDistance, halfExtents.length());
        // The floor of 0.01 keeps the distance positive even when the stored zoom is below
        // MINIMUM_ZOOM.
        double factor = Math.max(
                MINIMUM_DISTANCE_FACTOR,
                SABLE_DISTANCE_OFFSET + interpolatedZoom(camera, partialTick)
        );
        double desired = base * factor;
        return desired >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) desired;
    }

    /**
     * Blends Sable's last and current interpolated zoom by partialTick for smooth per-frame
     * values. If either field cannot be read it uses the raw zoom, and it uses 0 if that is
     * unavailable too.
     */
    public static float interpolatedZoom(Camera camera, float partialTick) {
        Float previous = readNamed(camera, "sable$lastInterpolatedZoom");
        Float current = readNamed(camera, "sable$interpolatedZoom");
        if (previous == null || current == null) {
            Float fallback = read(camera);
            return fallback == null ? 0.0F : fallback;
        }
        return Mth.lerp(partialTick, previous, current);
    }

    private static Float readNamed(Camera camera, String name) {
        try {
            // No caching here, so each call repeats the reflective lookup; getDeclaredField
            // searches only the runtime class, not its superclasses.
            Field field = camera.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getFloat(camera);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Float read(Camera camera) {
        Field field = field(camera);
        if (field == null) {
            return null;
        }
        try {
            return field.getFloat(camera);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    private static void write(Camera camera, float zoom) {
        Field field = field(camera);
        if (field == null) {
            return;
        }
        try {
            field.setFloat(camera, zoom);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // Leave the zoom unchanged.
        }
    }

    private static Field field(Camera camera) {
        // The fast path reads the volatile field once into a local, so the null check and the
        // return use the same value.
        Field cached = zoomField;
        if (cached != null) {
            return cached;
        }
        if (lookupFailed) {
            return null;
        }
        synchronized (SableCameraZoomCompat.class) {
            // Checks again under the lock so that callers racing on the first use perform the
            // lookup only once.
            if (zoomField != null) {
                return zoomField;
            }
            try {
                Field field = camera.getClass().getDeclaredField(ZOOM_FIELD);
                field.setAccessible(true);
                zoomField = field;
                return field;
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // The failure is recorded so that later calls return null straight away instead of
                // searching again.
                lookupFailed = true;
                return null;
            }
        }
    }

    private SableCameraZoomCompat() {
    }
}
