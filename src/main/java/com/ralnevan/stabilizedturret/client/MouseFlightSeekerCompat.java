/*
 * Gathers, during one GUI render event, the screen points and aircraft frame that an external
 * flight client projects, and merges them into seeker and anti-radiation targeting frames. begin
 * resets the per-event flags and opens a capture window. The capture methods take data only while
 * that window is open, end closes it, and the frame and hasTarget queries answer only for the same
 * event object. External types are reached by reflection, with Method objects cached per runtime
 * class. Reflective or runtime failures clear the affected flag instead of propagating. Screen
 * points are kept on a 2560x1440 reference basis scaled by GUI height.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AntiRadiationTargeting;
import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MouseFlightSeekerCompat {
    /**
     * Identity of the event passed to begin. Queries compare by reference, so data from one event
     * never leaks into another.
     */
    private static RenderGuiEvent.Post sourceEvent;
    /**
     * targetX and targetY are on the reference basis and are valid only while hasTarget or
     * hasProjection is set.
     */
    private static double targetX;
    private static double targetY;
    private static boolean hasTarget;
    // Captures are accepted only between begin and end of the same GUI event.
    private static boolean rendering;
    /**
     * Set by captureAircraftFrame within the current event. captureInfraredAim needs it because it
     * reads aircraftOrigin.
     */
    private static boolean hasAircraft;
    private static Vec3 aircraftOrigin;
    private static Vec3 aircraftForward;
    /**
     * Class for which originMethod and forwardMethod were resolved. A different frame class
     * triggers a fresh lookup.
     */
    private static Class<?> aircraftFrameType;
    private static Method originMethod;
    private static Method forwardMethod;
    /**
     * hasProjection marks a captured target projection, and projectionVisible is read only while
     * that flag or hasTarget is set.
     */
    private static boolean hasProjection;
    private static boolean projectionVisible;
    /**
     * One-shot arm set by expectTargetProjection and consumed by the next captureTargetProjection.
     */
    private static boolean expectingProjection;

    /** Mouse Flight's seeker projection carrier, looked up reflectively. */
    private static Class<?> projectionType;
    private static Method xMethod;
    private static Method yMethod;
    private static Method visibleMethod;

    /**
     * The missile boresight, projected on the 2560x1440 reference basis. {@code projectWorldPoint}
     * is used when the controller has a marker distance; {@code projectDirection} otherwise.
     */
    private static boolean hasInfraredProjection;
    private static boolean infraredVisible;
    /**
     * Set before the lookups, so a failed lookup is not retried each frame; the null check on the
     * handles then returns early.
     */
    private static boolean projectionApiChecked;
    private static double infraredX;
    private static double infraredY;
    private static Method projectDirection;
    private static Method projectWorldPoint;
    private static Method stabilizePoint;
    private static Method activeController;
    private static Class<?> controllerType;
    private static Field markerDistance;
    /**
     * Last visible infrared point, passed back as the history argument of the optional
     * stabilization.
     */
    private static Object previousInfraredPoint;

    /**
     * Resets only the presence flags. Coordinates and visibility keep old values but are read only
     * behind those flags.
     */
    public static void begin(RenderGuiEvent.Post event) {
        sourceEvent = event;
        hasTarget = false;
        hasAircraft = false;
        hasInfraredProjection = false;
        hasProjection = false;
        rendering = true;
    }

    /**
     * Ignores an event other than the one begin received, leaving that window open.
     */
    public static void end(RenderGuiEvent.Post event) {
        if (sourceEvent == event) {
            if (rendering && hasAircraft && !hasTarget && !hasProjection) {
                // An aircraft frame without a captured seeker point means no visible boresight.
                hasProjection = true;
                projectionVisible = false;
            }
            rendering = false;
        }
    }

    /** Projects the missile boresight through Mouse Flight's active controller onto the screen. */
    public static void captureInfraredAim(Vector3d direction) {
        // The call order must be begin, then captureAircraftFrame, then this method. Without an
        // aircraft, the infrared projection is dropped and the stabilization history is reset.
        hasInfraredProjection = rendering && hasAircraft;
        infraredVisible = false;
        if (!hasInfraredProjection || direction == null || !direction.isFinite()) {
            previousInfraredPoint = null;
            return;
        }
        try {
            if (!projectionApiChecked) {
                projectionApiChecked = true;
                Class<?> flightClient = Class.forName(
                        "ace.flight.neoforge.client.MouseFlightControllerClient");
                projectDirection = flightClient.getDeclaredMethod("projectDirection",
                        Minecraft.class, Camera.class, Vector3d.class);
                projectWorldPoint = flightClient.getDeclaredMethod("projectWorldPoint",
                        Minecraft.class, Camera.class, Vector3d.class);
                activeController = flightClient.getDeclaredMethod("activeControllerForCompat");
                projectDirection.setAccessible(true);
                projectWorldPoint.setAccessible(true);
                activeController.setAccessible(true);
                try {
                    Class<?> pointType = projectDirection.getReturnType();
                    stabilizePoint = flightClient.getDeclaredMethod("stabilizeScreenPoint",
                            pointType, pointType);
                    stabilizePoint.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                    // Stabilization is optional.
                }
            }
            if (projectDirection == null || projectWorldPoint == null || activeController == null) {
                return;
            }
            // All reflected flight-client methods are static, hence the null receiver.
            Object controller = activeController.invoke(null);
            if (controller == null) {
                return;
            }
            // Re-resolves the public field whenever the controller class changes, and getField
            // fails if the field is not public.
            if (controllerType != controller.getClass()) {
                controllerType = controller.getClass();
                markerDistance = controllerType.getField("noseCrosshairDistance");
            }
            Minecraft minecraft = Minecraft.getInstance();
            Camera camera = minecraft.gameRenderer.getMainCamera();
            double distance = markerDistance.getDouble(controller);
            Object point;
            // fma adds distance times direction to the origin. Example: origin (0,64,0), direction
            // (0,0,1) and distance 100 give the world point (0,64,100).
            if (distance > 0.0) {
                Vector3d world = new Vector3d(aircraftOrigin.x, aircraftOrigin.y, aircraftOrigin.z)
                        .fma(distance, direction);
                point = projectWorldPoint.invoke(null, minecraft, camera, world);
            } else {
                point = projectDirection.invoke(null, minecraft, camera, direction);
            }
            // The previous point may be null, for example on the first frame or after an invisible
            // point.
            if (stabilizePoint != null) {
                point = stabilizePoint.invoke(null, point, previousInfraredPoint);
            }
            if (point == null) {
                previousInfraredPoint = null;
                return;
            }
            resolveProjectionType(point);
            infraredVisible = Boolean.TRUE.equals(visibleMethod.invoke(point));
            // Convert GUI coordinates to the 2560x1440 reference basis.
            GuiGraphics graphics = sourceEvent.getGuiGraphics();
            // Example: GUI 960x540 and x = 580 give 1280 + (580-480)*1440/540 ≈ 1546.7. intValue
            // truncates the reflected coordinates first.
            infraredX = 1280.0 + (((Number) xMethod.invoke(point)).intValue() - graphics.guiWidth() / 2.0)
                    * 1440.0 / graphics.guiHeight();
            infraredY = ((Number) yMethod.invoke(point)).intValue() * 1440.0 / graphics.guiHeight();
            // Remember only visible points for the next stabilization step.
            previousInfraredPoint = infraredVisible ? point : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            previousInfraredPoint = null;
        }
    }

    /**
     * One cache serves both infrared and target points, and it is rebuilt whenever the point class
     * differs from the last one.
     */
    private static void resolveProjectionType(Object point) throws ReflectiveOperationException {
        if (projectionType != point.getClass()) {
            projectionType = point.getClass();
            xMethod = projectionType.getDeclaredMethod("x");
            yMethod = projectionType.getDeclaredMethod("y");
            visibleMethod = projectionType.getDeclaredMethod("visible");
            xMethod.setAccessible(true);
            yMethod.setAccessible(true);
            visibleMethod.setAccessible(true);
        }
    }

    /** Arms the capture of the next target projection of this GUI event. */
    public static void expectTargetProjection() {
        // Stays false when called outside a render window, so stray projections are never
        // captured.
        expectingProjection = rendering;
    }

    /** Takes Mouse Flight's projected target as the seeker point, with its visibility. */
    public static void captureTargetProjection(Object point) {
        if (!expectingProjection || !rendering || point == null) {
            return;
        }
        // Disarmed before the reflection so that only the first projection after arming is
        // considered, even if it fails.
        expectingProjection = false;
        try {
            resolveProjectionType(point);
            GuiGraphics graphics = sourceEvent.getGuiGraphics();
            if (graphics.guiHeight() <= 0) {
                return;
            }
            storeCenter(graphics, ((Number) xMethod.invoke(point)).intValue(),
                    ((Number) yMethod.invoke(point)).intValue());
            hasProjection = true;
            projectionVisible = Boolean.TRUE.equals(visibleMethod.invoke(point));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // A failed read discards the projection, so end may then mark the aircraft's seeker as
            // invisible.
            hasProjection = false;
        }
    }

    /**
     * Drops both the stabilization history and this event's infrared projection.
     */
    public static void clearInfraredAim() {
        previousInfraredPoint = null;
        hasInfraredProjection = false;
    }

    /**
     * Records the aircraft's origin and forward direction from Mouse Flight's frame object.
     */
    public static void captureAircraftFrame(Object source) {
        if (!rendering || source == null) {
            return;
        }
        try {
            if (aircraftFrameType != source.getClass()) {
                aircraftFrameType = source.getClass();
                originMethod = aircraftFrameType.getDeclaredMethod("origin");
                forwardMethod = aircraftFrameType.getDeclaredMethod("forward");
                originMethod.setAccessible(true);
                forwardMethod.setAccessible(true);
            }
            Object origin = originMethod.invoke(source);
            Object forward = forwardMethod.invoke(source);
            // Invalid or near-zero vectors are skipped, and hasAircraft keeps whatever value it
            // already had in this event.
            if (!(origin instanceof Vector3dc originVector) || !originVector.isFinite()
                    || !(forward instanceof Vector3dc forwardVector) || !forwardVector.isFinite()
                    || forwardVector.lengthSquared() <= 1.0e-8) {
                return;
            }
            aircraftOrigin = new Vec3(originVector.x(), originVector.y(), originVector.z());
            aircraftForward = new Vec3(forwardVector.x(), forwardVector.y(), forwardVector.z()).normalize();
            hasAircraft = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            hasAircraft = false;
        }
    }

    /**
     * Accepts only the GuiGraphics of the current event. A direct capture counts as a visible
     * target.
     */
    public static void capture(GuiGraphics graphics, int x, int y) {
        if (!rendering || sourceEvent == null || sourceEvent.getGuiGraphics() != graphics) {
            return;
        }
        if (graphics.guiHeight() <= 0) {
            return;
        }
        storeCenter(graphics, x, y);
        hasTarget = true;
        projectionVisible = true;
    }

    /**
     * Example: GUI 480x270 with x = 240 and y = 135 maps to (1280, 720), the reference centre,
     * using a scale of 1440/270 ≈ 5.33.
     */
    private static void storeCenter(GuiGraphics graphics, int x, int y) {
        // Express the GUI point on a 2560x1440 reference basis scaled by GUI height.
        targetX = 1280.0
                + (x - graphics.guiWidth() / 2.0) * 1440.0 / graphics.guiHeight();
        targetY = y * 1440.0 / graphics.guiHeight();
    }

    /**
     * Seeker priority is the infrared projection first, then a captured target or projection; with
     * neither, the frame is left without a new seeker. The aircraft is attached whenever one was
     * captured.
     */
    public static InfraredTargeting.Frame frame(RenderGuiEvent.Post event, InfraredTargeting.Frame frame) {
        if (sourceEvent != event) {
            return frame;
        }
        InfraredTargeting.Frame seekerFrame = hasInfraredProjection
                ? frame.withSeeker(infraredX, infraredY)
                : !hasTarget && !hasProjection ? frame : frame.withSeeker(targetX, targetY);
        // A projected point that is not visible removes the seeker.
        if (hasInfraredProjection ? !infraredVisible : hasProjection && !projectionVisible) {
            seekerFrame = seekerFrame.withoutSeeker();
        }
        return hasAircraft ? seekerFrame.withAircraft(aircraftOrigin, aircraftForward) : seekerFrame;
    }

    public static boolean hasTarget(RenderGuiEvent.Post event) {
        return sourceEvent == event && hasTarget;
    }

    /**
     * @return the current Mouse Flight boresight relative to GUI center, or null.
     */
    static RadarHudRenderer.ProjectedOffset radarSightOffset(RenderGuiEvent.Post event) {
        if (!hasTarget(event)) {
            return null;
        }
        // Inverts storeCenter. Example: targetX 1546.7 at GUI height 540 gives (1546.7-1280)*0.375
        // ≈ 100 GUI pixels right of centre.
        double heightScaler = event.getGuiGraphics().guiHeight() / 1440.0;
        return new RadarHudRenderer.ProjectedOffset((targetX - 1280.0) * heightScaler,
                (targetY - 720.0) * heightScaler);
    }

    /**
     * Unlike hasTarget, this is also true for a projection alone, even one marked invisible.
     */
    public static boolean hasFlightAim(RenderGuiEvent.Post event) {
        return sourceEvent == event && (hasTarget || hasProjection);
    }

    public static AntiRadiationTargeting.Frame frame(
            RenderGuiEvent.Post event,
            AntiRadiationTargeting.Frame frame
    ) {
        // Only a direct capture supplies the anti-radiation aim. Projections alone leave the frame
        // unchanged.
        return sourceEvent == event && hasTarget ? frame.withAim(targetX, targetY) : frame;
    }

    private MouseFlightSeekerCompat() {
    }
}
