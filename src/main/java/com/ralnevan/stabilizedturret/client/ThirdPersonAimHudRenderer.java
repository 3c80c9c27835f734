/*
 * Draws the aiming HUD after the GUI renders each frame: view and cannon reticles, scope reticles,
 * optical and air-to-ground lock frames, and a predicted rocket impact marker. The event handler
 * first checks whether another HUD mode owns the screen, then sends first person to the lock
 * markers only and other camera types to renderAimMarkers plus the rocket marker. World positions
 * read from ClientAimState are turned into GUI pixels by projectToScreen, which uses the live
 * camera basis and field of view and yields null for points behind the camera. Every shape is
 * built from pixel-sized fills (midpoint circles, Bresenham lines, seven-segment digits), and
 * several are scaled by GUI height against a 1440 reference.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;

import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * Holds only static handlers and constants; all per-frame state is read from ClientAimState and
 * the other client singletons at draw time.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ThirdPersonAimHudRenderer {
    /**
     * Colours are packed ARGB ints with alpha in the top byte, the layout multiplyAlpha reads.
     */
    private static final int VIEW_RETICLE = 0xE8E8ECEF;
    private static final int CANNON_RETICLE = 0xEEF2DF9E;
    private static final int RETICLE_SHADOW_OUTER = 0x5C111820;
    private static final int RETICLE_SHADOW_INNER = 0x82111820;
    /**
     * GUI height at which the view and cannon reticles draw at scale 1; a 720-high GUI gives 720 /
     * 1440 = 0.5, and the scale never drops below 0.1.
     */
    private static final float HEAD_AIM_REFERENCE_HEIGHT = 1440.0F;
    private static final int SCOPE_RETICLE_BLACK = 0xEE000000;
    private static final int SCOPE_RETICLE_RING = 0xEED8D8D8;
    private static final int OPTICAL_LOCK = 0xEE5DFF78;
    /**
     * Fully opaque, so the multiplier in multiplyAlpha sets the lock alpha directly: 255 * 0.5 =
     * 127.5 rounds to 128.
     */
    private static final int LOCK_FRAME_GREEN = 0xFF00FF00;
    private static final int ROCKET_IMPACT = 0xFF58FF72;
    /**
     * Drives both the rocket reticle scale and the screen margin that hides the marker near the
     * edges.
     */
    private static final float ROCKET_REFERENCE_HEIGHT = 1440.0F;

    /**
     * Any one of the checks below returns before drawing, so this HUD stays off while the infrared
     * HUD, optical view or television guidance is in use, when aim is inactive, when the GUI is
     * hidden, or when a screen is open.
     */
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (InfraredHudRenderer.selected()
                || !ClientAimState.isActive()
                || ClientAimState.isOpticalView()
                || ClientTelevisionGuidanceState.isActive()
                || minecraft.options.hideGui
                || minecraft.screen != null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // This interpolation fraction goes to every projection and ClientAimState getter so
        // markers follow interpolated positions rather than tick positions.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        if (minecraft.options.getCameraType() == CameraType.FIRST_PERSON) {
            // First person draws only the lock markers, using the screen centre as the fallback
            // aim position.
            renderOpticalMarkers(graphics, minecraft, width, height, partialTick, width / 2, height / 2);
        } else {
            // Passing scoped false makes the view reticle use the configured percentage offsets
            // instead of the screen centre.
            renderAimMarkers(graphics, minecraft, width, height, partialTick, false);
            // The rocket impact marker is only drawn in the unlocked sub-level camera.
            if (minecraft.options.getCameraType() == SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED) {
                renderRocketImpactMarker(graphics, minecraft, width, height, partialTick);
            }
        }
    }

    /**
     * Package-visible so a scoped caller can reuse it: scoped true pins the view point to screen
     * centre and switches to scope reticles, false uses the offset view reticle and plain cannon
     * rings.
     */
    static void renderAimMarkers(
            GuiGraphics graphics,
            Minecraft minecraft,
            int width,
            int height,
            float partialTick,
            boolean scoped
    ) {
        // Offsets are percentages of the GUI size: width 960 with offset 10 puts the view reticle
        // at 480 + 96 = 576.
        int viewX = scoped
                ? width / 2
                : width / 2 + (int) Math.round(width * ClientAimState.getViewAimOffsetX() / 100.0);
        int viewY = scoped
                ? height / 2
                : height / 2 + (int) Math.round(height * ClientAimState.getViewAimOffsetY() / 100.0);
        // Head-aim follow projects a point 4096 blocks along the head direction from the camera so
        // the reticle sits where the head points; if that point is behind the camera, the offset
        // position is kept.
        if (!scoped && ClientAimState.shouldUseHeadAimThirdPersonFollow()) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            ScreenPoint mouseTarget = projectToScreen(
                    minecraft,
                    camera.getPosition().add(ClientAimState.getHeadAimTargetDirection().scale(4096.0)),
                    width,
                    height,
                    partialTick
            );
            if (mouseTarget != null) {
                viewX = mouseTarget.x;
                viewY = mouseTarget.y;
            }
        }
        // Collects only cannon points that project in front of the camera and inside the margin;
        // an empty list just draws no cannon reticles.
        List<ScreenPoint> cannons = new ArrayList<>();
        // Each aim group gets its own cannon reticle when it is on screen (4px margin).
        List<Vec3> groupPoints = ClientAimState.getCannonAimGroupPoints(partialTick);
        if (!groupPoints.isEmpty()) {
            for (Vec3 point : groupPoints) {
                ScreenPoint projected = projectToScreen(minecraft, point, width, height, partialTick);
                if (projected != null
                        && projected.x >= 4 && projected.x < width - 4
                        && projected.y >= 4 && projected.y < height - 4) {
                    cannons.add(projected);
                }
            }
        // The single aim point is only used as a fallback when no aim groups exist at all.
        } else if (!ClientAimState.hasAimGroups() && ClientAimState.hasCannonAimPoint()) {
            ScreenPoint projected = projectToScreen(minecraft, ClientAimState.getCannonAimPoint(partialTick), width, height, partialTick);
            if (projected != null && projected.x >= 4 && projected.x < width - 4 && projected.y >= 4 && projected.y < height - 4) {
                cannons.add(projected);
            }
        }

        if (scoped) {
            // The default preset draws the full scope reticle per cannon point; other presets
            // draw their own preset reticle per cannon point plus a plain player ring.
            if (ClientAimState.getScopePreset() == ScopePreset.DEFAULT) {
                for (ScreenPoint cannon : cannons) {
                    drawScopeCannonReticle(graphics, cannon.x, cannon.y, width, height);
                }
                drawScopePlayerReticle(graphics, viewX, viewY, width, height);
            } else {
                for (ScreenPoint cannon : cannons) {
                    ScopeHudRenderer.drawPresetReticle(graphics, width, height, ClientAimState.getScopePreset(), cannon.x, cannon.y);
                }
                drawScopePlayerRing(graphics, viewX, viewY, height);
            }
        } else {
            // The view reticle is hidden while aircraft equipment is fitted; cannon reticles always draw.
            if (!ClientAimState.hasAircraftEquipment() && ClientAimState.isHeadAimEnabled()) drawViewReticle(graphics, viewX, viewY);
            for (ScreenPoint cannon : cannons) {
                drawCannonReticle(graphics, cannon.x, cannon.y);
            }
        }
        // The lock markers use the final view position, so the head-aim override above also moves
        // the search frame when no cannon point is available.
        renderOpticalMarkers(graphics, minecraft, width, height, partialTick, viewX, viewY);
        // The pod view also shows the air-to-ground search and lock frames.
        if (scoped && ClientAimState.isPodView()) {
            renderAirToGroundMarkers(graphics, minecraft, width, height, partialTick);
        }
    }

    /**
     * Public entry for the pod view. The search frame and the lock frame are checked
     * independently, so both can appear in the same frame, unlike the optical path, which returns
     * after the search frame.
     */
    public static void renderAirToGroundMarkers(
            GuiGraphics graphics,
            Minecraft minecraft,
            int width,
            int height,
            float partialTick
    ) {
        if (ClientAimState.isAirToGroundLockSearching()) {
            int cx = width / 2;
            int cy = height / 2;
            // Search frame stays centred on screen and scales with GUI height.
            int half = TargetLockFrame.halfSide(height);
            drawCornerFrame(graphics, cx - half, cy - half, cx + half, cy + half);
        }
        // Each missing piece (inactive lock, no bounds, centre behind the camera) ends drawing
        // silently.
        if (!ClientAimState.isAirToGroundLockActive()) return;
        AABB bounds = ClientAimState.getAirToGroundLockBounds(partialTick);
        if (bounds == null) return;
        // Only the box centre is projected; the frame size comes from TargetLockFrame using the
        // GUI height, not from the box extents.
        ScreenPoint center = projectToScreen(minecraft, bounds.getCenter(), width, height, partialTick);
        if (center == null) return;
        TargetLockFrame.render(
                graphics, minecraft, center.x, center.y, height,
                TargetLockFrame.Style.AIR_TO_GROUND, LOCK_FRAME_GREEN, bounds.getCenter(),
                ClientAimState.getAirToGroundLockTelemetry());
    }

    /**
     * Draws a marker where the rocket is predicted to land: a hollow cross with a centre gap
     * and a centre dot, scaled with GUI height like the reticle.
     */
    private static void renderRocketImpactMarker(
            GuiGraphics graphics,
            Minecraft minecraft,
            int width,
            int height,
            float partialTick
    ) {
        // Needs both the client config toggle and a current impact point; either missing draws
        // nothing.
        if (!ClientVisualConfig.showRocketImpact() || !ClientAimState.hasRocketImpactPoint()) return;
        Vec3 world = ClientAimState.getRocketImpactPoint(partialTick);
        ScreenPoint projected = projectToScreen(minecraft, world, width, height, partialTick);
        // Skip when behind the camera or inside the scaled screen margin.
        int margin = Math.max(4, Mth.ceil(18.0F * height / ROCKET_REFERENCE_HEIGHT));
        // The margin grows with GUI height: height 480 gives ceil(18 * 480 / 1440) = 6 pixels,
        // while heights below 320 fall back to the 4-pixel floor.
        if (projected == null
                || projected.x < margin || projected.x >= width - margin
                || projected.y < margin || projected.y >= height - margin) return;
        drawRocketImpactReticle(graphics, projected.x, projected.y, height);
    }

    /**
     * Hollow cross with a centre gap + centre dot, drawn in a fixed base unit (gap to ±7,
     * arms to ±16) scaled by GUI height. All strokes are 45° so the fill()-based line is clean.
     */
    private static void drawRocketImpactReticle(GuiGraphics graphics, int centreX, int centreY, int guiHeight) {
        // Height 720 gives scale 0.5, so the arms reach about ±8 GUI pixels; the 0.15 floor keeps
        // tiny windows readable.
        float scale = Math.max(0.15F, guiHeight / ROCKET_REFERENCE_HEIGHT);
        // Push and pop keep the translate and scale from leaking into later HUD draws.
        graphics.pose().pushPose();
        graphics.pose().translate(centreX, centreY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        int w = 3; // fixed stroke width
        drawThickLine(graphics, -16, -16, -7, -7, w, ROCKET_IMPACT); // top-left diagonal
        drawThickLine(graphics, 7, -7, 16, -16, w, ROCKET_IMPACT);   // top-right diagonal
        drawThickLine(graphics, -7, 7, -16, 16, w, ROCKET_IMPACT);   // bottom-left diagonal
        drawThickLine(graphics, 7, 7, 16, 16, w, ROCKET_IMPACT);     // bottom-right diagonal
        graphics.fill(-2, -2, 3, 3, ROCKET_IMPACT); // 5×5 centre dot
        graphics.pose().popPose();
    }

    /** Bresenham line stamped with a square of the given thickness at each step. */
    private static void drawThickLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int thickness, int color) {
        // The error term combines dx and negative dy so one loop covers every octant, and both
        // endpoints are stamped.
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // Thickness 3 gives half 1 and a 3×3 stamp; an even thickness such as 4 gives half 2 and a
        // 5×5 stamp, so stamps are always odd-sized.
        int half = Math.max(0, thickness / 2);
        while (true) {
            graphics.fill(x0 - half, y0 - half, x0 + half + 1, y0 + half + 1, color);
            if (x0 == x1 && y0 == y1) break;
            // For (-16,-16) to (-7,-7): dx 9, dy -9, err 0, so e2 0 passes both tests, x and y
            // both step each pass, and 10 stamps are drawn.
            int e2 = err * 2;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * While a search is running, only the corner frame is drawn and the method returns; the lead
     * marker and lock frame appear only once the lock is active.
     */
    private static void renderOpticalMarkers(
            GuiGraphics graphics,
            Minecraft minecraft,
            int width,
            int height,
            float partialTick,
            int aimX,
            int aimY
    ) {
        if (ClientAimState.isOpticalLockSearching()) {
            // While searching, the frame sits on the cannon aim point, else on the given aim position.
            ScreenPoint cannon = ClientAimState.hasCannonAimPoint()
                    ? projectToScreen(minecraft, ClientAimState.getCannonAimPoint(partialTick), width, height, partialTick) : null;
            int centreX = cannon == null ? aimX : cannon.x;
            int centreY = cannon == null ? aimY : cannon.y;
            int half = TargetLockFrame.halfSide(height);
            drawCornerFrame(graphics, centreX - half, centreY - half, centreX + half, centreY + half);
            return;
        }
        if (!ClientAimState.isOpticalLockActive()) return;
        Vec3 targetPosition = ClientAimState.getOpticalLockDisplayPoint(partialTick);
        ScreenPoint target = projectToScreen(minecraft, targetPosition, width, height, partialTick);
        if (target == null) { return; }
        // Lead marker and lock frame share the lock colour, faded by the frame alpha.
        int lockColor = multiplyAlpha(LOCK_FRAME_GREEN, ClientAimState.getOpticalLockFrameAlpha());
        // The lead marker is drawn before the lock frame, so the frame paints over it where they
        // overlap.
        CannonLeadHud.render(
                graphics, minecraft, target.x, target.y,
                ClientCannonLockLead.opticalAimPoint(targetPosition, partialTick),
                ClientCannonLockLead.opticalStatus(), partialTick, lockColor);
        TargetLockFrame.render(
                graphics, minecraft, target.x, target.y, height,
                TargetLockFrame.Style.OPTICAL, lockColor, targetPosition,
                ClientAimState.getOpticalLockTelemetry());
    }

    /**
     * Pinhole projection onto the GUI: depth along the look vector, lateral offsets along the
     * camera's left and up vectors, scaled by a focal length taken from the vertical field of
     * view.
     */
    private static ScreenPoint projectToScreen(Minecraft minecraft, Vec3 world, int width, int height, float partialTick) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 relative = world.subtract(camera.getPosition());
        Vector3f forwardVector = camera.getLookVector();
        Vector3f leftVector = camera.getLeftVector();
        Vector3f upVector = camera.getUpVector();
        Vec3 forward = new Vec3(forwardVector.x, forwardVector.y, forwardVector.z);
        Vec3 left = new Vec3(leftVector.x, leftVector.y, leftVector.z);
        Vec3 up = new Vec3(upVector.x, upVector.y, upVector.z);
        double depth = relative.dot(forward);
        // Points at or behind 0.05 blocks of depth return null, which also avoids dividing by a
        // near-zero depth and mirroring points that lie behind the camera.
        if (depth <= 0.05) { return null; }
        double fov = ((GameRendererAccessor) minecraft.gameRenderer).stabilizedTurret$getFov(camera, partialTick, true);
        // With fov 70 and height 480, tan(35°) ≈ 0.700 gives focal ≈ 342.8 pixels; a point 10
        // blocks ahead and 1 block left lands about 34 pixels left of centre.
        double focal = height * 0.5 / Math.tan(Mth.DEG_TO_RAD * fov * 0.5);
        // Both dot products are negated because GUI x grows rightward, away from the left vector,
        // and GUI y grows downward, away from the up vector.
        int x = width / 2 + (int) Math.round(-relative.dot(left) * focal / depth);
        int y = height / 2 + (int) Math.round(-relative.dot(up) * focal / depth);
        return new ScreenPoint(x, y);
    }

    /**
     * Four L-shaped corners around the view point plus the player ring; each size follows the
     * screen but keeps a pixel minimum.
     */
    private static void drawScopePlayerReticle(GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight) {
        int halfWidth = Math.max(12, (int) Math.round(screenWidth * 0.11337209302325581));
        int halfHeight = Math.max(8, (int) Math.round(screenHeight * 0.11319444444444444));
        int arm = Math.max(4, (int) Math.round(screenHeight * 0.0375));
        int minX = x - halfWidth;
        int maxX = x + halfWidth;
        int minY = y - halfHeight;
        int maxY = y + halfHeight;

        // Direction signs point each corner's arms inward: the top-left corner gets (1, 1), so its
        // arms run right and down.
        drawScopeCorner(graphics, minX, minY, arm, 1, 1);
        drawScopeCorner(graphics, maxX, minY, arm, -1, 1);
        drawScopeCorner(graphics, minX, maxY, arm, 1, -1);
        drawScopeCorner(graphics, maxX, maxY, arm, -1, -1);
        drawScopePlayerRing(graphics, x, y, screenHeight);
    }

    /**
     * Same radius formula as the view ring inside drawScopeCannonReticle, so the dots there start
     * just outside this ring.
     */
    private static void drawScopePlayerRing(GuiGraphics graphics, int x, int y, int screenHeight) {
        int radius = Math.max(4, (int) Math.round(screenHeight * 0.020833333333333332));
        drawCircle(graphics, x, y, radius, SCOPE_RETICLE_RING);
    }

    /**
     * Draws the cross, a dotted horizontal line, two chevron pairs on each side, and a range
     * ladder, all in the colour returned by sightLineColor.
     */
    private static void drawScopeCannonReticle(GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        int crossHalf = Math.max(5, (int) Math.round(screenHeight * 0.018055555555555554));
        graphics.fill(x - crossHalf, y, x + crossHalf + 1, y + 1, color);
        graphics.fill(x, y - crossHalf, x + 1, y + crossHalf + 1, color);

        int viewRingRadius = Math.max(4, (int) Math.round(screenHeight * 0.020833333333333332));
        int dotSpacing = Math.max(3, (int) Math.round(screenHeight * 0.008333333333333333));
        int dotSize = Math.max(1, (int) Math.round(screenHeight * 0.0020833333333333333));
        // The max guards keep the parts ordered outward on small screens: at least one dot pair,
        // inner chevrons at least 4 pixels past the dots, outer chevrons at least 6 past the inner
        // ones.
        int dottedHalf = Math.max(viewRingRadius + dotSpacing, (int) Math.round(screenWidth * 0.03255813953488372));
        for (int offset = viewRingRadius + dotSpacing; offset <= dottedHalf; offset += dotSpacing) {
            // With dotSize 1 the half is 0, so each dot sits exactly on its offset.
            int halfDot = dotSize / 2;
            graphics.fill(x - offset - halfDot, y - halfDot, x - offset - halfDot + dotSize, y - halfDot + dotSize, color);
            graphics.fill(x + offset - halfDot, y - halfDot, x + offset - halfDot + dotSize, y - halfDot + dotSize, color);
        }

        int innerChevron = Math.max(dottedHalf + 4, (int) Math.round(screenWidth * 0.035465116279069765));
        int outerChevron = Math.max(innerChevron + 6, (int) Math.round(screenWidth * 0.05494186046511628));
        int chevronHalfHeight = Math.max(1, (int) Math.round(screenHeight * 0.002777777777777778));
        drawScopeChevron(graphics, x - innerChevron, y, -1, chevronHalfHeight);
        drawScopeChevron(graphics, x - outerChevron, y, -1, chevronHalfHeight);
        drawScopeChevron(graphics, x + innerChevron, y, 1, chevronHalfHeight);
        drawScopeChevron(graphics, x + outerChevron, y, 1, chevronHalfHeight);

        int ladderX = x - Math.max(18, (int) Math.round(screenWidth * 0.029651162790697676));
        int firstRowY = y + Math.max(3, (int) Math.round(screenHeight * 0.00625));
        int rowSpacing = Math.max(5, (int) Math.round(screenHeight * 0.006944444444444444));
        // Ladder labels run top to bottom, one row each, drawn at half scale by
        // drawThinRangeScale.
        int[] labels = {8, 16, 24, 32, 40, 48, 56};
        int zeroX = x + Math.max(20, (int) Math.round(screenWidth * 0.03604651162790698));
        int zeroY = y + Math.max(16, (int) Math.round(screenHeight * 0.0798611111111111));
        drawThinRangeScale(graphics, ladderX, firstRowY, rowSpacing, labels, zeroX, zeroY);
    }

    /**
     * Three concentric one-pixel circles, two darker rings just inside the bright one, drawn in a
     * 1440-high reference space and scaled down.
     */
    static void drawViewReticle(GuiGraphics graphics, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        float scale = Math.max(0.1F, graphics.guiHeight() / HEAD_AIM_REFERENCE_HEIGHT);
        graphics.pose().scale(scale, scale, 1.0F);
        drawCircle(graphics, 0, 0, 27, RETICLE_SHADOW_OUTER);
        drawCircle(graphics, 0, 0, 28, RETICLE_SHADOW_INNER);
        drawCircle(graphics, 0, 0, 29, VIEW_RETICLE);
        graphics.pose().popPose();
    }

    /**
     * Same layering as the view reticle at a smaller radius, so cannon rings read as distinct from
     * the view ring.
     */
    static void drawCannonReticle(GuiGraphics graphics, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        float scale = Math.max(0.1F, graphics.guiHeight() / HEAD_AIM_REFERENCE_HEIGHT);
        graphics.pose().scale(scale, scale, 1.0F);
        drawCircle(graphics, 0, 0, 11, RETICLE_SHADOW_OUTER);
        drawCircle(graphics, 0, 0, 12, RETICLE_SHADOW_INNER);
        drawCircle(graphics, 0, 0, 13, CANNON_RETICLE);
        graphics.pose().popPose();
    }

    /**
     * Min and max give fill an ordered rectangle whatever the direction, and the +1 makes each arm
     * arm + 1 pixels long including the corner pixel.
     */
    private static void drawScopeCorner(GuiGraphics graphics, int x, int y, int arm, int horizontalDirection, int verticalDirection) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        int horizontalEnd = x + horizontalDirection * arm;
        int verticalEnd = y + verticalDirection * arm;
        graphics.fill(Math.min(x, horizontalEnd), y, Math.max(x, horizontalEnd) + 1, y + 1, color);
        graphics.fill(x, Math.min(y, verticalEnd), x + 1, Math.max(y, verticalEnd) + 1, color);
    }

    /**
     * Plots a 2*halfHeight+1 pixel V; with direction -1, pixels move right as |dy| grows, so the
     * tip points outward on the left side and the mirror image holds on the right.
     */
    private static void drawScopeChevron(GuiGraphics graphics, int tipX, int centreY, int direction, int halfHeight) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        for (int dy = -halfHeight; dy <= halfHeight; dy++) {
            int px = tipX - direction * Math.abs(dy);
            plot(graphics, px, centreY + dy, color);
        }
    }

    /**
     * Draws at half scale, so every GUI coordinate is doubled and strokes are half a GUI pixel
     * thick.
     */
    private static void drawThinRangeScale(
            GuiGraphics graphics,
            int ladderX,
            int firstRowY,
            int rowSpacing,
            int[] labels,
            int zeroX,
            int zeroY
    ) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        graphics.pose().pushPose();
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
        for (int row = 0; row < labels.length; row++) {
            int rowY = firstRowY + row * rowSpacing;
            // Odd rows get 8-unit ticks and even rows 6-unit ticks, before the doubling.
            int tickLength = row % 2 == 1 ? 8 : 6;
            drawThinNumberRightAligned(graphics, labels[row], (ladderX - 3) * 2, (rowY - 2) * 2);
            graphics.fill(ladderX * 2, rowY * 2, (ladderX + tickLength) * 2, rowY * 2 + 1, color);
        }
        drawThinSevenSegmentZero(graphics, zeroX * 2, zeroY * 2);
        graphics.pose().popPose();
    }

    /**
     * Lays out glyphs 5 wide with 3 gaps: "16" is 2*5 + 1*3 = 13 wide, so it starts at right - 13.
     */
    private static void drawThinNumberRightAligned(GuiGraphics graphics, int value, int right, int top) {
        String text = Integer.toString(value);
        int glyphWidth = 5;
        int spacing = 3;
        int totalWidth = text.length() * glyphWidth + (text.length() - 1) * spacing;
        int x = right - totalWidth;
        for (int i = 0; i < text.length(); i++) {
            // Subtracting '0' maps each character to its digit; a non-digit such as '-' falls to
            // the default case and draws blank.
            drawThinDigit(graphics, text.charAt(i) - '0', x + i * (glyphWidth + spacing), top);
        }
    }

    /**
     * Glyphs are 5×9: bit 0 top bar, bit 1 upper right, bit 2 lower right, bit 3 bottom bar, bit 4
     * lower left, bit 5 upper left, bit 6 middle bar; vertical strokes overlap the bars at y + 4.
     */
    private static void drawThinDigit(GuiGraphics graphics, int digit, int x, int y) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        int segments = switch (digit) {
            case 0 -> 0b0111111;
            case 1 -> 0b0000110;
            case 2 -> 0b1011011;
            case 3 -> 0b1001111;
            case 4 -> 0b1100110;
            case 5 -> 0b1101101;
            case 6 -> 0b1111101;
            case 7 -> 0b0000111;
            case 8 -> 0b1111111;
            case 9 -> 0b1101111;
            default -> 0;
        };
        if ((segments & 0b0000001) != 0) graphics.fill(x, y, x + 5, y + 1, color);
        if ((segments & 0b0000010) != 0) graphics.fill(x + 4, y, x + 5, y + 5, color);
        if ((segments & 0b0000100) != 0) graphics.fill(x + 4, y + 4, x + 5, y + 9, color);
        if ((segments & 0b0001000) != 0) graphics.fill(x, y + 8, x + 5, y + 9, color);
        if ((segments & 0b0010000) != 0) graphics.fill(x, y + 4, x + 1, y + 9, color);
        if ((segments & 0b0100000) != 0) graphics.fill(x, y, x + 1, y + 5, color);
        if ((segments & 0b1000000) != 0) graphics.fill(x, y + 4, x + 5, y + 5, color);
    }

    /**
     * A 12×24 outline whose four corner pixels are left out, drawn in the doubled half-scale
     * space.
     */
    private static void drawThinSevenSegmentZero(GuiGraphics graphics, int centreX, int centreY) {
        int color = ScopeHudRenderer.sightLineColor(SCOPE_RETICLE_BLACK);
        int halfWidth = 6;
        int halfHeight = 12;
        graphics.fill(centreX - halfWidth + 1, centreY - halfHeight, centreX + halfWidth - 1, centreY - halfHeight + 1, color);
        graphics.fill(centreX - halfWidth + 1, centreY + halfHeight - 1, centreX + halfWidth - 1, centreY + halfHeight, color);
        graphics.fill(centreX - halfWidth, centreY - halfHeight + 1, centreX - halfWidth + 1, centreY + halfHeight - 1, color);
        graphics.fill(centreX + halfWidth - 1, centreY - halfHeight + 1, centreX + halfWidth, centreY + halfHeight - 1, color);
    }

    /**
     * Midpoint circle: walks one octant from (radius, 0) until x falls below y and mirrors each
     * step into all eight octants.
     */
    private static void drawCircle(GuiGraphics graphics, int centreX, int centreY, int radius, int color) {
        int x = radius;
        int y = 0;
        int error = 1 - radius;
        // For radius 1, the loop plots (1,0), then moves to x 0, y 1, and stops, giving the four
        // axis pixels.
        while (x >= y) {
            plotCircleOctants(graphics, centreX, centreY, x, y, color);
            y++;
            if (error < 0) {
                error += 2 * y + 1;
            } else {
                x--;
                error += 2 * (y - x) + 1;
            }
        }
    }

    /**
     * On the axes and diagonals some mirrored points coincide and get filled twice, so translucent
     * colours look denser there.
     */
    private static void plotCircleOctants(GuiGraphics graphics, int centreX, int centreY, int x, int y, int color) {
        plot(graphics, centreX + x, centreY + y, color);
        plot(graphics, centreX + y, centreY + x, color);
        plot(graphics, centreX - y, centreY + x, color);
        plot(graphics, centreX - x, centreY + y, color);
        plot(graphics, centreX - x, centreY - y, color);
        plot(graphics, centreX - y, centreY - x, color);
        plot(graphics, centreX + y, centreY - x, color);
        plot(graphics, centreX + x, centreY - y, color);
    }

    private static void plot(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 1, y + 1, color);
    }

    /**
     * Scales only the alpha byte: 0xFF * 0.5 rounds to 128, multipliers above 1 clamp to 255, and
     * negative ones clamp to 0.
     */
    private static int multiplyAlpha(int color, float multiplier) {
        int alpha = Mth.clamp(Math.round(((color >>> 24) & 0xFF) * multiplier), 0, 255);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static void drawCornerFrame(GuiGraphics graphics, int minX, int minY, int maxX, int maxY) {
        // The arm is a third of the shorter side clamped to 5..12: a 60-pixel box gives 20,
        // clamped to 12.
        int arm = Math.max(5, Math.min(12, Math.min(maxX - minX, maxY - minY) / 3));
        // Max coordinates are exclusive in fill, so every stroke lies inside the given box.
        graphics.fill(minX, minY, minX + 1, minY + arm, OPTICAL_LOCK);
        graphics.fill(minX, minY, minX + arm, minY + 1, OPTICAL_LOCK);
        graphics.fill(maxX - 1, minY, maxX, minY + arm, OPTICAL_LOCK);
        graphics.fill(maxX - arm, minY, maxX, minY + 1, OPTICAL_LOCK);
        graphics.fill(minX, maxY - arm, minX + 1, maxY, OPTICAL_LOCK);
        graphics.fill(minX, maxY - 1, minX + arm, maxY, OPTICAL_LOCK);
        graphics.fill(maxX - 1, maxY - arm, maxX, maxY, OPTICAL_LOCK);
        graphics.fill(maxX - arm, maxY - 1, maxX, maxY, OPTICAL_LOCK);
    }

    /**
     * GUI pixel coordinates that may lie off screen; callers apply their own margin checks.
     */
    private record ScreenPoint(int x, int y) {
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private ThirdPersonAimHudRenderer() {
    }
}
