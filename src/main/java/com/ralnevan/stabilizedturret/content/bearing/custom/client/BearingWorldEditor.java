/*
 * Runs a free-flying editor camera and draws draggable gizmos for a custom bearing over the GUI.
 * During world rendering, capture stores the clip matrix, camera position, bearing cell center and
 * parent sub-level pose in a Projection. draw then projects the bearing axis, a pivot marker, and
 * either translation arrows or rotation rings to screen pixels, and keeps their screen geometry
 * for hit testing. Mouse handlers test that geometry and start a LinearDrag or AngularDrag that
 * builds new settings from the pre-drag settings; otherwise they steer the camera, which tick also
 * moves from held movement keys. start must come first, and capture must run before draw in each
 * frame.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom.client;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingSettings;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * Holds per-session state; the input methods first check camera(), so nothing reacts before start
 * creates the camera or after close clears it.
 */
final class BearingWorldEditor {
    /**
     * World unit axes indexed 0 to 2; an axis index in handles, rings, drags and AXIS_COLORS
     * refers to this order.
     */
    private static final Vec3[] AXES = {new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
            new Vec3(0.0D, 0.0D, 1.0D)};
    private static final int[] AXIS_COLORS = {0xFFFF6565, 0xFF8BE55B, 0xFF62A9FF};
    /**
     * Segments per rotation ring; each covers 6 degrees, and a ring's hit outline holds exactly
     * this many points.
     */
    private static final int RING_SEGMENTS = 60;
    /**
     * Sides of every tube cross-section, arrowhead cone and cap fan built by HandleMesh.
     */
    private static final int TUBE_SIDES = 8;
    private static final int AXIS_COLOR = 0xFFFFCF72;
    /**
     * Reference direction for shade; a surface normal pointing along it gets the brightest tint.
     */
    private static final Vec3 HANDLE_LIGHT = new Vec3(-0.4D, 0.9D, -0.6D).normalize();

    /**
     * Movement bindings currently held, filled by key and read by tick; cleared whenever keyboard
     * input is not allowed, so a missed release cannot leave the camera drifting.
     */
    private final Set<KeyMapping> movement = new HashSet<>();
    /**
     * Matrices from the last world render; draw and the drags project and unproject through it,
     * and a drag keeps the instance from its press.
     */
    private Projection projection;
    private Marker camera;
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Screen geometry from the last draw, rebuilt or nulled every frame; at most one of handles
     * and rings is set.
     */
    private Handles handles;
    private Rings rings;
    /**
     * Mode the current handles or rings were drawn for; mousePressed refuses a click for any other
     * mode, so a click never hits geometry of another mode.
     */
    private BearingEditControls.HandleMode drawnMode;
    private Drag drag;
    /**
     * Mouse button steering the camera (1 rotates, 2 pans), or -1 when none; while it is set, left
     * clicks start no drag.
     */
    private int cameraButton = -1;

    /**
     * A camera whose level is no longer the client's current level counts as absent, so a level
     * change ends camera control without close.
     */
    Marker camera() {
        return this.camera == null || this.camera.level() != Minecraft.getInstance().level ? null : this.camera;
    }

    void start(CustomBearingEntity bearing) {
        var minecraft = Minecraft.getInstance();
        if (this.camera != null || minecraft.level == null || minecraft.player == null) {
            return;
        }

        var view = minecraft.gameRenderer.getMainCamera();
        // Starts the camera 0.8 blocks above the current view and 0.65 blocks off to the side, at
        // right angles to the view's heading.
        var start = view.getPosition().add(0.0D, 0.8D, 0.0D)
                .add(Vec3.directionFromRotation(0.0F, view.getYRot() + 90.0F).scale(0.65D));
        this.camera = new EditorCamera(minecraft.level, minecraft.player.getEyeHeight());
        // moveTo places the feet, so the eye height is subtracted to put the eye at the chosen
        // point; setOldPosAndRot keeps the first frame from interpolating in from a stale previous
        // position.
        this.camera.moveTo(start.x, start.y - this.camera.getEyeHeight(), start.z, view.getYRot(), view.getXRot());
        this.camera.setOldPosAndRot();
        this.focus(bearing);
    }

    void focus(CustomBearingEntity bearing) {
        if (this.camera() == null || bearing == null) {
            return;
        }

        // Aims the eyes at the bearing's world center at a full partial tick; syncLook then copies
        // the rotation into the previous values, so the turn is not interpolated across a frame.
        this.camera.lookAt(EntityAnchorArgument.Anchor.EYES, bearing.worldCenter(1.0F));
        this.syncLook();
    }

    /**
     * Drops all editor state; afterwards camera() is null, so every input method returns early
     * until start runs again.
     */
    void close() {
        this.camera = null;
        this.projection = null;
        this.handles = null;
        this.rings = null;
        this.drawnMode = null;
        this.drag = null;
        this.cameraButton = -1;
        this.velocity = Vec3.ZERO;
        this.movement.clear();
    }

    void capture(RenderLevelStageEvent event, CustomBearingEntity bearing, int width, int height) {
        if (bearing == null || this.camera() == null) {
            return;
        }

        // The partial tick is kept for previewAngle and for freezing the camera when a drag
        // starts.
        float tick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // When the bearing sits on a client sub-level, its render pose maps bearing-local
        // positions into the world; otherwise, positions are already world positions.
        var parent = bearing.parent() instanceof ClientSubLevel body ? new Pose3d(body.renderPose(tick)) : null;
        // Projection times model-view gives one clip matrix; its inverse lets the drags turn a
        // screen point back into a ray.
        var clip = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        // Positions later passed to Projection are relative to the center of the bearing's cell.
        this.projection = new Projection(clip, new Matrix4f(clip).invert(), event.getCamera().getPosition(),
                bearing.cell().getCenter(), parent, width, height, tick);
    }

    void draw(GuiGraphics graphics, CustomBearingEntity bearing, CustomBearingSettings settings,
              @Nullable BearingEditControls.HandleMode mode) {
        // Hit data is cleared first, so a frame that draws nothing also leaves nothing clickable.
        this.handles = null;
        this.rings = null;
        this.drawnMode = null;
        if (bearing == null || !bearing.assembled() || this.projection == null || mode == null) {
            return;
        }

        var facing = bearing.facing();
        var pivot = settings.pivot(facing);
        // Flushes pending GUI batches so this custom triangle buffer draws after them under its
        // own render state.
        graphics.flush();
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        var matrix = graphics.pose().last().pose();
        this.drawBearingAxis(buffer, matrix, settings, facing);
        var pivotScreen = this.projection.project(pivot);
        if (pivotScreen != null) {
            diamond(buffer, matrix, pivotScreen);
        }

        var origin = pivot;
        if (mode == BearingEditControls.HandleMode.OFFSET) {
            // In OFFSET mode the handles sit on the assembly root rather than the pivot: its cell
            // offset from the bearing goes through the settings transform with the structure
            // rotation at the previewed angle, so the gizmo follows the structure as shown.
            var root = Vec3.atLowerCornerOf(bearing.assemblyRoot().subtract(bearing.cell()));
            double angle = this.previewAngle(bearing, settings);
            origin = settings.transform(root, facing, settings.structureRotation(facing, angle));
        }

        // Projected with depth, so z holds the clip w of the handle origin, the reference
        // HandleMesh measures other handle depths from.
        var projectedOrigin = this.projection.project(origin, true);
        if (projectedOrigin != null) {
            // z is zeroed because handleScale compares only screen x and y.
            double scale = this.handleScale(origin, new Vec3(projectedOrigin.x, projectedOrigin.y, 0.0D));
            var mesh = new HandleMesh(buffer, matrix, this.projection, projectedOrigin.z, scale);
            if (mode.translation) {
                this.drawArrows(mesh, origin, scale);
            } else {
                this.drawRings(mesh, origin, scale);
            }

            // drawnMode is set only when the origin was on screen and arrows or rings were built.
            this.drawnMode = mode;
        }

        // build gives null when no triangle was added, for example when every projection failed.
        var mesh = buffer.build();
        if (mesh != null) {
            // Depth test and depth writes let handle triangles hide one another by the z
            // HandleMesh assigns; culling is off because not all triangles are wound the same way,
            // and it is restored even if drawing throws.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            try {
                BufferUploader.drawWithShader(mesh);
            } finally {
                RenderSystem.enableCull();
            }
        }

        // Labels each arrow tip kept by drawArrows with its axis letter, 4 pixels right of the tip
        // and 7 up, in the axis color.
        if (this.handles != null) {
            for (int axis = 0; axis < 3; axis++) {
                var tip = this.handles.tips[axis];
                if (tip != null) {
                    graphics.drawString(Minecraft.getInstance().font, "XYZ".substring(axis, axis + 1),
                            (int) tip.x + 4, (int) tip.y - 7, AXIS_COLORS[axis], true);
                }
            }
        }
    }

    /**
     * While the draft angle still equals the bearing's saved angle, the preview follows the
     * bearing's live interpolated angle; once the draft angle is edited, the draft value is shown
     * instead.
     */
    private double previewAngle(CustomBearingEntity bearing, CustomBearingSettings settings) {
        return settings.angle() == bearing.settings().angle()
                ? bearing.renderAngle(this.projection.partialTick)
                : settings.angle();
    }

    private void drawBearingAxis(BufferBuilder buffer, Matrix4f matrix, CustomBearingSettings settings,
                                 Direction facing) {
        var pivot = settings.pivot(facing);
        var frame = settings.axisRotation(facing);
        var axis = CustomBearingSettings.rotate(AXES[1], frame);
        // Dashes along the rotated Y axis of the settings frame: eight 0.22-block dashes with
        // 0.22-block gaps, from -1.76 to 1.54 blocks around the pivot; a dash is dropped if either
        // end fails to project.
        for (int i = -8; i < 8; i += 2) {
            var from = this.projection.project(pivot.add(axis.scale(i * 0.22D)));
            var to = this.projection.project(pivot.add(axis.scale((i + 1) * 0.22D)));
            if (from != null && to != null) {
                line(buffer, matrix, from, to, AXIS_COLOR, 2.0D);
            }
        }

        // A short stroke 0.6 blocks up the axis, pointing along the frame's X axis, shows how the
        // frame is rolled about the bearing axis.
        var front = pivot.add(axis.scale(0.6D));
        var strokeStart = this.projection.project(front);
        var strokeEnd = this.projection.project(
                front.add(CustomBearingSettings.rotate(AXES[0], frame).scale(0.42D)));
        if (strokeStart != null && strokeEnd != null) {
            line(buffer, matrix, strokeStart, strokeEnd, AXIS_COLOR, 2.5D);
        }
    }

    /**
     * Finds blocks per screen pixel at the origin by sampling 0.1 blocks along each axis; the
     * largest on-screen stretch wins. Example: 0.1 blocks spanning 5 pixels gives 50 pixels per
     * block and a scale of 0.02, so a 49-unit arrow is about one block long and 49 pixels on
     * screen. The upper clamp of 0.078 makes distant handles shrink on screen.
     */
    private double handleScale(Vec3 origin, Vec3 screen) {
        double pixelsPerBlock = 1.0D;
        for (var axis : AXES) {
            var sample = this.projection.project(origin.add(axis.scale(0.1D)));
            if (sample != null) {
                pixelsPerBlock = Math.max(pixelsPerBlock, sample.distanceTo(screen) / 0.1D);
            }
        }

        return Mth.clamp(1.0D / pixelsPerBlock, 0.001D, 0.078D);
    }

    /**
     * Handle sizes are multiples of scale, so they read as pixels: the shaft runs from the origin
     * to 35, the tip is at 49, the shaft radius is 2.35 and the head radius 6.1.
     */
    private void drawArrows(HandleMesh mesh, Vec3 origin, double scale) {
        var center = this.projection.project(origin);
        var tips = new Vec3[3];
        for (int axis = 0; axis < AXES.length; axis++) {
            var direction = AXES[axis];
            var shoulder = origin.add(direction.scale(35.0D * scale));
            var tip = origin.add(direction.scale(49.0D * scale));
            var aim = this.projection.project(tip);
            // An axis pointing almost straight at or away from the camera puts its tip within 5
            // pixels of the center; it is skipped, so it gets no tip, no label and no hit. This
            // also keeps arrowAt from dividing by a zero-length direction.
            if (aim == null || aim.distanceToSqr(center) < 25.0D) {
                continue;
            }

            tips[axis] = aim;
            int color = this.handleColor(axis);
            // u is the next axis and v completes a perpendicular frame, spanning the tube's
            // cross-section plane.
            var u = AXES[(axis + 1) % AXES.length];
            var v = direction.cross(u);
            var base = mesh.rim(origin, u, v, 2.35D * scale, color);
            var neck = mesh.rim(shoulder, u, v, 2.35D * scale, color);
            mesh.connect(base, neck);
            // The base cap faces backwards along the axis, so it is shaded with the reversed
            // direction.
            mesh.cap(base, origin, shade(color, direction.scale(-1.0D)));
            mesh.arrowhead(shoulder, tip, u, v, 6.1D * scale, color);
        }

        // Stored even when every tip was skipped; arrowAt then finds nothing.
        this.handles = new Handles(origin, center, tips);
    }

    private void drawRings(HandleMesh mesh, Vec3 pivot, double scale) {
        // Ring radius is 54 pixels at the origin's scale; the tube radius of 1.8 and head radius
        // of 5.1 scale the same way.
        double radius = 54.0D * scale;
        var values = new ArrayList<Ring>(AXES.length);
        for (int axis = 0; axis < AXES.length; axis++) {
            var normal = AXES[axis];
            var u = AXES[(axis + 1) % AXES.length];
            var v = normal.cross(u);
            int color = this.handleColor(axis);
            var points = new Vec3[RING_SEGMENTS];
            Rim previous = null;
            Vec3 tip = null;
            // Points 0 to 58 carry tube rims; the arrowhead then runs from point 58 back to the
            // ring's starting point, so the ring reads as one circular arrow.
            int shoulderIndex = RING_SEGMENTS - 2;
            for (int i = 0; i <= shoulderIndex; i++) {
                // Each ring starts (axis + 0.4) times 60 degrees around, so the three arrowheads
                // sit at different angles instead of overlapping.
                double radians = Math.PI * 2.0D * i / RING_SEGMENTS + (axis + 0.4D) * Math.PI / 3.0D;
                var radial = u.scale(Math.cos(radians)).add(v.scale(Math.sin(radians)));
                var center = pivot.add(radial.scale(radius));
                points[i] = this.projection.project(center);
                var rim = mesh.rim(center, radial, normal, 1.8D * scale, color);
                if (previous != null) {
                    mesh.connect(previous, rim);
                } else {
                    // The first rim marks the point the arrow aims at and gets a flat end cap.
                    tip = center;
                    mesh.cap(rim, center, shade(color, radial.cross(normal)));
                }

                if (i == shoulderIndex) {
                    // Aims the head from the last rim back to the start point; its cross-section
                    // frame uses the ring normal and the in-plane perpendicular to the head
                    // direction.
                    var direction = tip.subtract(center).normalize();
                    mesh.arrowhead(center, tip, normal.cross(direction), normal, 5.1D * scale, color);
                }

                previous = rim;
            }

            // The arrowhead occupies the last segment; close the hit outline across it.
            if (points[shoulderIndex] != null && points[0] != null) {
                // Example: with points[58] at (100, 50) and points[0] at (110, 52), points[59]
                // becomes (105, 51). If either is off screen, points[59] stays null and ringAt
                // skips both segments that touch it.
                points[shoulderIndex + 1] = points[shoulderIndex].lerp(points[0], 0.5D);
            }

            values.add(new Ring(axis, points));
        }

        this.rings = new Rings(pivot, values);
    }

    boolean mousePressed(double x, double y, int button, CustomBearingEntity bearing,
                         CustomBearingSettings draft, @Nullable BearingEditControls.HandleMode mode, boolean fine) {
        if (this.camera() == null || this.drag != null) {
            return false;
        }

        // Right and middle buttons start camera control and consume the click, even without a
        // bearing.
        if (button == 1 || button == 2) {
            this.cameraButton = button;
            return true;
        }

        // A left click only counts when no camera button is held and the handles on screen were
        // drawn for the same mode.
        if (button != 0 || this.cameraButton >= 0 || bearing == null || !bearing.assembled()
                || this.projection == null || mode == null || mode != this.drawnMode) {
            return false;
        }

        if (mode.translation && this.handles != null) {
            int axis = this.arrowAt(x, y);
            if (axis < 0) {
                return false;
            }

            // Records where along the axis the pointer ray lands at press; the drag later uses the
            // difference from this value, so grabbing the arrow anywhere does not make the value
            // jump.
            double start = this.projection.axisCoordinate(x, y, this.handles.origin, AXES[axis]);
            // NaN means the view looks almost along the axis; then no drag starts.
            if (!Double.isFinite(start)) {
                return false;
            }

            boolean pivot = mode == BearingEditControls.HandleMode.PIVOT;
            // The snap is seeded with this axis's current component of either the pivot offset or
            // the offset, depending on mode.
            var position = pivot ? draft.pivotOffset() : draft.offset();
            this.drag = new LinearDrag(axis, this.projection, this.handles.origin, start,
                    new BearingEditControls.DragSnap(BearingEditControls.component(position, axis), true, fine),
                    draft, pivot);
        } else if (!mode.translation && this.rings != null) {
            var hit = this.ringAt(x, y);
            if (hit == null) {
                return false;
            }

            // The angular drag starts from the angle the user currently sees, as previewAngle
            // gives it.
            this.drag = new AngularDrag(hit, this.projection, this.rings.origin, bearing.facing(),
                    this.previewAngle(bearing, draft), draft, mode, x, y, fine);
        } else {
            return false;
        }

        // Freezes the camera where it was last rendered: the position becomes the interpolated
        // one, and the previous position is set to match. tick does not move the camera during a
        // drag, so the view stays aligned with the Projection the drag keeps from this press.
        var from = new Vec3(this.camera.xo, this.camera.yo, this.camera.zo);
        this.camera.setPos(from.lerp(this.camera.position(), this.projection.partialTick));
        this.camera.setOldPosAndRot();
        this.velocity = Vec3.ZERO;
        return true;
    }

    /**
     * Treats each arrow as a screen segment from the gizmo center to its tip. t is the pointer's
     * place along it: under 0.2 is near the shared center where arrows crowd, and up to 1.18
     * allows a little past the tip. The closest arrow within 8 pixels wins. Example: center (100,
     * 100), tip (150, 100) and pointer (130, 104) give t 0.6 and distance 4, a hit.
     */
    private int arrowAt(double x, double y) {
        int axis = -1;
        double best = 8.0D;
        for (int i = 0; i < this.handles.tips.length; i++) {
            var tip = this.handles.tips[i];
            if (tip == null) {
                continue;
            }

            var offset = new Vec3(x - this.handles.screen.x, y - this.handles.screen.y, 0.0D);
            var direction = tip.subtract(this.handles.screen);
            double t = offset.dot(direction) / direction.lengthSqr();
            if (t < 0.2D || t > 1.18D) {
                continue;
            }

            double distance = offset.subtract(direction.scale(t)).length();
            if (distance < best) {
                axis = i;
                best = distance;
            }
        }

        return axis;
    }

    private RingHit ringAt(double x, double y) {
        var pointer = new Vec3(x, y, 0.0D);
        RingHit result = null;
        // 49 is a squared distance, so a ring is hit within 7 pixels; the closest segment over all
        // rings wins.
        double best = 49.0D;
        for (var ring : this.rings.values) {
            for (int i = 0; i < ring.points.length; i++) {
                var a = ring.points[i];
                // The index wraps, so the segment from the last point back to point 0 is tested
                // too.
                var b = ring.points[(i + 1) % ring.points.length];
                if (a == null || b == null) {
                    continue;
                }

                var direction = b.subtract(a);
                double length = direction.length();
                // Segments under half a pixel are skipped, which also keeps the division below
                // away from zero.
                if (length < 0.5D) {
                    continue;
                }

                double t = Mth.clamp(pointer.subtract(a).dot(direction) / (length * length), 0.0D, 1.0D);
                double distance = a.add(direction.scale(t)).distanceToSqr(pointer);
                if (distance < best) {
                    best = distance;
                    // tangent converts pointer motion along the segment into degrees: a segment
                    // spans 360/n degrees over its length in pixels, capped at 1.5 degrees per
                    // pixel. Example: 60 points and a 5-pixel segment give 1.2 degrees per pixel.
                    var tangent = direction.scale(Math.min(1.5D,
                            360.0D / (ring.points.length * length)) / length);
                    result = new RingHit(ring, tangent);
                }
            }
        }

        return result;
    }

    boolean mouseDragged(double x, double y, int button, double dx, double dy, boolean fine,
                         Consumer<CustomBearingSettings> update) {
        if (button == 0 && this.drag != null) {
            // A null result means the pointer ray gave no usable value this time; the drag is kept
            // and the event is still consumed.
            var settings = this.drag.update(x, y, fine);
            if (settings != null) {
                update.accept(settings);
            }
            return true;
        }

        // Camera drags respond only to the button that started them.
        if (this.camera() == null || button != this.cameraButton) {
            return false;
        }

        if (button == 1) {
            // Turns 0.35 degrees per pixel; pitch is clamped to plus or minus 89 degrees.
            this.camera.setYRot(this.camera.getYRot() + (float) dx * 0.35F);
            this.camera.setXRot(Mth.clamp(this.camera.getXRot() + (float) dy * 0.35F, -89.0F, 89.0F));
            this.syncLook();
        } else if (button == 2) {
            // Pans 0.016 blocks per pixel along the camera's horizontal side axis and its up axis;
            // dy is negated because screen y grows downward.
            var right = Vec3.directionFromRotation(0.0F, this.camera.getYRot() + 90.0F);
            var up = right.cross(this.camera.getLookAngle()).normalize();
            this.moveCamera(right.scale(dx * 0.016D).add(up.scale(-dy * 0.016D)));
        }
        return true;
    }

    /**
     * Only ends camera control; a left-button drag ends through endDrag.
     */
    boolean mouseReleased(int button) {
        if (button != this.cameraButton) {
            return false;
        }

        this.cameraButton = -1;
        return true;
    }

    @Nullable
    CustomBearingSettings endDrag() {
        if (this.drag == null) {
            return null;
        }

        // Returns the settings from before the drag began, or null when no drag was active, and
        // clears the drag.
        var initial = this.drag.initial();
        this.drag = null;
        return initial;
    }

    boolean mouseScrolled(double delta) {
        if (this.camera() == null) {
            return false;
        }

        // Scroll moves 0.7 blocks per unit along the view direction, but during a drag it is
        // consumed without moving, so the frozen view stays put.
        if (this.drag == null) {
            this.moveCamera(this.camera.getLookAngle().scale(delta * 0.7D));
        }
        return true;
    }

    /**
     * Copies the current rotation into the previous-tick rotation, so rendering shows a turn at
     * once instead of interpolating it.
     */
    private void syncLook() {
        this.camera.yRotO = this.camera.getYRot();
        this.camera.xRotO = this.camera.getXRot();
    }

    /**
     * Shifts the previous position too, so the interpolated render position moves by the full
     * delta at once instead of easing in over the tick.
     */
    private void moveCamera(Vec3 delta) {
        this.camera.setPos(this.camera.position().add(delta));
        this.camera.xo += delta.x;
        this.camera.yo += delta.y;
        this.camera.zo += delta.z;
    }

    private static KeyMapping[] movementKeys() {
        var options = Minecraft.getInstance().options;
        return new KeyMapping[]{options.keyUp, options.keyDown, options.keyLeft, options.keyRight,
                options.keyJump, options.keyShift, options.keySprint};
    }

    /**
     * Returns true when the key matched any movement binding, so the caller can consume it;
     * presses and releases keep the held set current.
     */
    boolean key(int key, int scanCode, boolean pressed) {
        for (var mapping : movementKeys()) {
            if (!mapping.matches(key, scanCode)) {
                continue;
            }

            if (pressed) {
                this.movement.add(mapping);
            } else {
                this.movement.remove(mapping);
            }
            return true;
        }
        return false;
    }

    void tick(boolean keyboard) {
        if (this.camera() == null) {
            return;
        }

        // Each tick first saves the current pose as previous, so render interpolation runs from
        // here to the position set below.
        this.camera.setOldPosAndRot();
        // Without keyboard input, or with the window inactive, held keys and velocity are dropped,
        // since key releases may never arrive.
        if (!keyboard || !Minecraft.getInstance().isWindowActive()) {
            this.movement.clear();
            this.velocity = Vec3.ZERO;
            return;
        }

        // No keyboard movement happens during a drag.
        if (this.drag != null) {
            return;
        }

        var options = Minecraft.getInstance().options;
        int forward = this.motion(options.keyUp, options.keyDown);
        int sideways = this.motion(options.keyRight, options.keyLeft);
        int vertical = this.motion(options.keyJump, options.keyShift);
        // Forward follows the full look direction including pitch, sideways stays horizontal, and
        // vertical is world up.
        var step = this.camera.getLookAngle().scale(forward)
                .add(Vec3.directionFromRotation(0.0F, this.camera.getYRot() + 90.0F).scale(sideways))
                .add(0.0D, vertical, 0.0D);
        // Normalized so diagonals are no faster; the target speed is 0.24 blocks per tick, or 0.8
        // while sprint is held.
        var target = step.normalize().scale(this.movement.contains(options.keySprint) ? 0.8D : 0.24D);
        // Velocity moves 48% of the way to the target each tick. Example, from rest toward 0.24:
        // about 0.115, then 0.175, then 0.206.
        this.velocity = this.velocity.lerp(target, 0.48D);
        // Below about 0.0003 blocks per tick the velocity snaps to zero, so the decay ends.
        if (this.velocity.lengthSqr() < 1.0E-7D) {
            this.velocity = Vec3.ZERO;
        }

        this.camera.setPos(this.camera.position().add(this.velocity));
    }

    /**
     * Gives +1, -1 or 0; holding both keys cancels out.
     */
    private int motion(KeyMapping positive, KeyMapping negative) {
        return (this.movement.contains(positive) ? 1 : 0)
                - (this.movement.contains(negative) ? 1 : 0);
    }

    /**
     * The axis being dragged is drawn in a pale highlight instead of its own color.
     */
    private int handleColor(int axis) {
        return this.drag != null && this.drag.axis() == axis ? 0xFFFFECD0 : AXIS_COLORS[axis];
    }

    private static int shade(int color, Vec3 normal) {
        // Brightness runs from 0.62 for normals facing away from HANDLE_LIGHT to 1.08 facing it;
        // channels are clamped at 255 and the result is always opaque. Example: a normal at right
        // angles to the light gives 0.85, so red 0xFF becomes 216.
        double light = 0.62D + 0.46D * (normal.dot(HANDLE_LIGHT) + 1.0D) * 0.5D;
        int red = Math.min(255, (int) (((color >> 16) & 0xFF) * light));
        int green = Math.min(255, (int) (((color >> 8) & 0xFF) * light));
        int blue = Math.min(255, (int) ((color & 0xFF) * light));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Handle origin in bearing-local space, its screen position, and each axis tip on screen, or
     * null for a skipped axis.
     */
    private record Handles(Vec3 origin, Vec3 screen, Vec3[] tips) {
    }

    /**
     * points are screen positions with depth 0, any of which may be null.
     */
    private record Ring(int axis, Vec3[] points) {
    }

    private record Rings(Vec3 origin, List<Ring> values) {
    }

    /**
     * tangent is a screen direction scaled in degrees per pixel.
     */
    private record RingHit(Ring ring, Vec3 tangent) {
    }

    /**
     * axis drives the highlight color; update returns settings built from initial, or null when no
     * value can be computed.
     */
    private interface Drag {
        int axis();

        CustomBearingSettings initial();

        CustomBearingSettings update(double x, double y, boolean fine);
    }

    private record LinearDrag(int axis, Projection projection, Vec3 origin, double start,
                              BearingEditControls.DragSnap snap, CustomBearingSettings initial,
                              boolean pivot) implements Drag {
        /**
         * Each update rebuilds from the initial settings, so only the total displacement since the
         * press matters and nothing accumulates.
         */
        @Override
        public CustomBearingSettings update(double x, double y, boolean fine) {
            double coordinate = this.projection.axisCoordinate(x, y, this.origin, AXES[this.axis]);
            if (!Double.isFinite(coordinate)) {
                return null;
            }

            // The displacement is the ray's axis coordinate now minus at press, in blocks; the
            // snap, seeded with the component's starting value, gives the new component.
            double value = this.snap.sample(coordinate - this.start, fine);
            return this.pivot
                    ? this.initial.withPosition(this.initial.offset(),
                    BearingEditControls.withComponent(this.initial.pivotOffset(), this.axis, value))
                    : this.initial.withPosition(
                    BearingEditControls.withComponent(this.initial.offset(), this.axis, value),
                    this.initial.pivotOffset());
        }
    }

    /**
     * Unlike LinearDrag, it keeps mutable state: the running total of degrees and the last pointer
     * and plane direction, each update adding the step since the previous one.
     */
    private static final class AngularDrag implements Drag {
        private final int axis;
        private final Direction facing;
        private final CustomBearingSettings initial;
        private final BearingEditControls.HandleMode mode;
        private final double motorAngle;
        private final Projection projection;
        private final Vec3 center;
        private final Vec3 tangent;
        private final BearingEditControls.DragSnap snap;
        /**
         * Fixed at press: true when the pointer ray met the ring plane then; otherwise every
         * update uses the screen tangent.
         */
        private final boolean usePlane;
        private Vec3 lastRadial;
        private Vec3 lastPointer;
        private double degrees;

        AngularDrag(RingHit hit, Projection projection, Vec3 center, Direction facing, double motorAngle,
                    CustomBearingSettings initial, BearingEditControls.HandleMode mode,
                    double x, double y, boolean fine) {
            this.axis = hit.ring.axis;
            this.projection = projection;
            this.center = center;
            this.facing = facing;
            this.motorAngle = motorAngle;
            this.initial = initial;
            this.mode = mode;
            this.tangent = hit.tangent;
            // The snap starts from zero because it measures the change in degrees, not an absolute
            // angle.
            this.snap = new BearingEditControls.DragSnap(0.0D, false, fine);
            this.lastPointer = new Vec3(x, y, 0.0D);
            this.lastRadial = projection.radial(x, y, center, AXES[this.axis]);
            this.usePlane = this.lastRadial != null;
        }

        @Override
        public int axis() {
            return this.axis;
        }

        @Override
        public CustomBearingSettings initial() {
            return this.initial;
        }

        @Override
        public CustomBearingSettings update(double x, double y, boolean fine) {
            var pointer = new Vec3(x, y, 0.0D);
            var radial = this.usePlane ? this.projection.radial(x, y, this.center, AXES[this.axis]) : null;
            // With plane hits now and last time, the step comes from the change of direction
            // around the ring normal; otherwise, pointer motion along the grabbed segment's
            // tangent is converted to degrees.
            if (radial != null && this.lastRadial != null) {
                this.degrees = BearingEditControls.accumulatedAngle(this.degrees, this.lastRadial, radial,
                        AXES[this.axis]);
            } else {
                this.degrees += pointer.subtract(this.lastPointer).dot(this.tangent);
            }

            this.lastPointer = pointer;
            // A missed plane hit stores null, so the next update also falls back to the tangent
            // before plane tracking resumes.
            this.lastRadial = radial;
            double change = this.snap.sample(this.degrees, fine);
            // A zero change returns the initial settings unchanged.
            if (change == 0.0D) {
                return this.initial;
            }

            var normal = AXES[this.axis];
            // Builds the rotation about the grabbed world axis. ROTATION mode rotates the
            // structure at the current motor angle; other modes premultiply it onto the axis
            // rotation, applying it after the existing rotation, in world axes.
            var delta = new Quaterniond().rotationAxis(Math.toRadians(change), normal.x, normal.y, normal.z);
            return this.mode == BearingEditControls.HandleMode.ROTATION
                    ? this.initial.rotateStructure(this.facing, this.motorAngle, delta)
                    : this.initial.withAxisRotation(this.facing,
                    this.initial.axisRotation(this.facing).premul(delta));
        }
    }

    /**
     * Positions handed in are relative to plotCenter and, when parent is set, in the parent
     * sub-level's frame; project and unproject apply those transforms in opposite orders.
     */
    private record Projection(Matrix4f clip, Matrix4f inverse, Vec3 camera, Vec3 plotCenter,
                              Pose3d parent, int width, int height, float partialTick) {

        Vec3 project(Vec3 local) {
            return this.project(local, false);
        }

        Vec3 project(Vec3 local, boolean includeDepth) {
            var point = CustomBearingSettings.vector(local.add(this.plotCenter));
            if (this.parent != null) {
                this.parent.transformPosition(point);
            }

            // The clip matrix is applied to camera-relative coordinates.
            var relative = CustomBearingSettings.vec(point).subtract(this.camera);
            var projected = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0F)
                    .mul(this.clip);
            // Rejects points at or behind the camera, and points whose z lies beyond plus or minus
            // w, outside the clip volume's depth range.
            if (projected.w <= 0.01D || Math.abs(projected.z) > projected.w) {
                return null;
            }

            // Maps normalized coordinates from -1..1 to GUI pixels, with y flipped. Example: with
            // width 400, an x/w of 0.5 becomes 300.
            double x = (1.0F + projected.x / projected.w) * 0.5D * this.width;
            double y = (1.0F - projected.y / projected.w) * 0.5D * this.height;
            // Points more than sixteen screen widths or heights away count as not projectable.
            if (Math.abs(x) > this.width * 16.0D || Math.abs(y) > this.height * 16.0D) {
                return null;
            }
            // With includeDepth, z carries the clip w, which grows with distance in front of the
            // camera.
            return new Vec3(x, y, includeDepth ? projected.w : 0.0D);
        }

        Vec3 unproject(double x, double y, float depth) {
            // depth is a normalized device z; the result goes back through the camera offset, the
            // inverse parent pose and plotCenter into local coordinates.
            var vertex = new Vector4f((float) (2.0D * x / this.width - 1.0D),
                    (float) (1.0D - 2.0D * y / this.height), depth, 1.0F).mul(this.inverse);
            var world = this.camera.add(vertex.x / vertex.w, vertex.y / vertex.w, vertex.z / vertex.w);
            return (this.parent == null ? world
                    : CustomBearingSettings.vec(this.parent.transformPositionInverse(
                    CustomBearingSettings.vector(world))))
                    .subtract(this.plotCenter);
        }

        double axisCoordinate(double x, double y, Vec3 origin, Vec3 axis) {
            // Builds the pointer ray from the near plane (-1) through a deeper point (0.9), then
            // finds the point on the axis line through origin nearest that ray, returned as a
            // signed distance along the axis. Example: the X axis through the origin and a ray
            // straight down from (3, 5, 0) give alignment 0, denominator 1 and a result of 3.
            var near = this.unproject(x, y, -1.0F);
            var ray = this.unproject(x, y, 0.9F).subtract(near).normalize();
            var displacement = near.subtract(origin);
            double alignment = ray.dot(axis);
            double denominator = 1.0D - alignment * alignment;
            // A denominator under 1e-5 means the ray is nearly parallel to the axis, so NaN is
            // returned.
            return denominator < 1.0E-5D ? Double.NaN
                    : (axis.dot(displacement) - alignment * ray.dot(displacement)) / denominator;
        }

        Vec3 radial(double x, double y, Vec3 center, Vec3 normal) {
            var origin = this.unproject(x, y, -1.0F);
            var ray = this.unproject(x, y, 0.9F).subtract(origin).normalize();
            double alignment = ray.dot(normal);
            // Grazing rays, whose direction is within about 7 degrees of the ring plane, are
            // rejected.
            if (Math.abs(alignment) < 0.12D) {
                return null;
            }

            double distance = center.subtract(origin).dot(normal) / alignment;
            // The plane must lie ahead of the near point along the ray.
            if (distance <= 0.0D) {
                return null;
            }

            var radial = origin.add(ray.scale(distance)).subtract(center);
            // Returns the unit direction from center to the hit, or null when the hit lands on the
            // center.
            return radial.lengthSqr() > 1.0E-6D ? radial.normalize() : null;
        }
    }

    /**
     * One ring of tube vertices already on screen, with shaded per-vertex colors; a vertex is null
     * where projection failed.
     */
    private record Rim(Vec3[] vertices, int[] colors) {
    }

    private record HandleMesh(BufferBuilder buffer, Matrix4f matrix, Projection projection,
                              double depth, double scale) {

        @Nullable
        Vec3 project(Vec3 world) {
            var screen = this.projection.project(world, true);
            if (screen == null) {
                return null;
            }

            // Turns clip depth into a GUI z: depth relative to the handle origin, divided by scale
            // to get pixels, times 0.45, around -40, clamped to -80..-4. Nearer points get a
            // larger z and are drawn in front. Example: at scale 0.02, a point 0.2 blocks nearer
            // than the origin gets -35.5.
            double z = Mth.clamp(-40.0D + (this.depth - screen.z) * 0.45D / this.scale, -80.0D, -4.0D);
            return new Vec3(screen.x, screen.y, z);
        }

        Rim rim(Vec3 center, Vec3 u, Vec3 v, double radius, int color) {
            var vertices = new Vec3[TUBE_SIDES];
            var colors = new int[TUBE_SIDES];
            for (int i = 0; i < TUBE_SIDES; i++) {
                // Eight points around center in the u-v plane at the given radius, each shaded by
                // its outward direction so the tube reads as round.
                double angle = Math.PI * 2.0D * i / TUBE_SIDES;
                var normal = u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
                vertices[i] = this.project(center.add(normal.scale(radius)));
                colors[i] = shade(color, normal);
            }

            return new Rim(vertices, colors);
        }

        void connect(Rim start, Rim end) {
            // Joins matching vertices of two rims with two triangles per side.
            for (int i = 0; i < TUBE_SIDES; i++) {
                int next = (i + 1) % TUBE_SIDES;
                this.face(start.vertices[i], start.colors[i], start.vertices[next],
                        start.colors[next], end.vertices[i], end.colors[i]);
                this.face(end.vertices[i], end.colors[i], start.vertices[next], start.colors[next],
                        end.vertices[next], end.colors[next]);
            }
        }

        void cap(Rim rim, Vec3 center, int color) {
            // Fans a flat, single-color disc from the projected center to the rim.
            var point = this.project(center);
            for (int i = 0; i < TUBE_SIDES; i++) {
                this.face(point, color, rim.vertices[i], color,
                        rim.vertices[(i + 1) % TUBE_SIDES], color);
            }
        }

        void arrowhead(Vec3 shoulder, Vec3 tip, Vec3 u, Vec3 v, double radius, int color) {
            // A cone with its base rim at shoulder and its point at tip; a cap closes the base,
            // shaded as facing back from the tip.
            var rim = this.rim(shoulder, u, v, radius, color);
            var point = this.project(tip);
            for (int i = 0; i < TUBE_SIDES; i++) {
                int next = (i + 1) % TUBE_SIDES;
                this.face(point, color, rim.vertices[i], rim.colors[i], rim.vertices[next],
                        rim.colors[next]);
            }

            this.cap(rim, shoulder, shade(color, shoulder.subtract(tip).normalize()));
        }

        private void face(@Nullable Vec3 a, int colorA, @Nullable Vec3 b, int colorB, @Nullable Vec3 c,
                          int colorC) {
            // Drops any triangle with an unprojected corner, so partly off-screen handles lose
            // triangles instead of drawing stretched ones.
            if (a == null || b == null || c == null) {
                return;
            }

            this.buffer.addVertex(this.matrix, (float) a.x, (float) a.y, (float) a.z).setColor(colorA);
            this.buffer.addVertex(this.matrix, (float) b.x, (float) b.y, (float) b.z).setColor(colorB);
            this.buffer.addVertex(this.matrix, (float) c.x, (float) c.y, (float) c.z).setColor(colorC);
        }
    }

    private static void diamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center) {
        // An 8-pixel diamond made of two triangles that share the horizontal diagonal.
        var left = center.add(-4.0D, 0.0D, 0.0D);
        var right = center.add(4.0D, 0.0D, 0.0D);
        triangle(buffer, matrix, left, right, center.add(0.0D, -4.0D, 0.0D), AXIS_COLOR);
        triangle(buffer, matrix, right, left, center.add(0.0D, 4.0D, 0.0D), AXIS_COLOR);
    }

    private static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, int color,
                             double width) {
        // Offsets both ends by half the width along the screen perpendicular and fills the quad
        // with two triangles.
        var normal = new Vec3(a.y - b.y, b.x - a.x, 0.0D).normalize().scale(width / 2.0D);
        triangle(buffer, matrix, a.add(normal), a.subtract(normal), b.add(normal), color);
        triangle(buffer, matrix, b.add(normal), a.subtract(normal), b.subtract(normal), color);
    }

    private static void triangle(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                                 int color) {
        // Every flat overlay triangle uses z -90, below the -80..-4 range HandleMesh gives the
        // handles.
        buffer.addVertex(matrix, (float) a.x, (float) a.y, -90.0F).setColor(color);
        buffer.addVertex(matrix, (float) b.x, (float) b.y, -90.0F).setColor(color);
        buffer.addVertex(matrix, (float) c.x, (float) c.y, -90.0F).setColor(color);
    }

    /**
     * A Marker entity serves as the camera, with standing dimensions but the player's eye height,
     * so the view sits where the player's eyes would.
     */
    private static final class EditorCamera extends Marker {
        private final EntityDimensions dimensions;

        EditorCamera(Level level, float eyeHeight) {
            super(EntityType.MARKER, level);
            this.dimensions = super.getDimensions(Pose.STANDING).withEyeHeight(eyeHeight);
            // Recomputes the entity's dimensions now that the field is set, so the new eye height
            // takes effect.
            this.refreshDimensions();
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            // Called from the superclass constructor before the field is set.
            return this.dimensions == null ? super.getDimensions(pose) : this.dimensions;
        }
    }
}
