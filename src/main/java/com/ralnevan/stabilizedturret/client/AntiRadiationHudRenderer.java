/*
 * Draws the anti-radiation seeker HUD from the latest state payload and sends the player's view
 * frame back to the server. accept stores each payload, resets the search timer and the
 * once-per-tick send guard on selection, enablement, level or target changes, and picks a start
 * point for smoothing the target marker. State counts only within 10 game ticks of receipt, in the
 * same level, while the player rides something. render then sends the frame and draws corner
 * brackets projected from the search aperture plus a box at the target. renderBasis turns the
 * aperture's local axes into world axes using the carrying body's interpolated pose.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AntiRadiationGeometry;
import com.ralnevan.stabilizedturret.content.controller.AntiRadiationSearchFrame;
import com.ralnevan.stabilizedturret.content.controller.AntiRadiationTargeting;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;
import com.ralnevan.stabilizedturret.network.AntiRadiationFramePayload;
import com.ralnevan.stabilizedturret.network.AntiRadiationStatePayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/// Mianbao's acquisition frame plus the project's matching target wireframe.
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class AntiRadiationHudRenderer {
    /**
     * Replaced as a whole by each accept call.
     */
    private static AntiRadiationStatePayload state = AntiRadiationStatePayload.inactive();
    private static Vec3 previousTarget;
    private static ClientLevel receivedLevel;
    /**
     * Long.MIN_VALUE makes fresh() fail until a payload arrives in a level.
     */
    private static long receivedTick = Long.MIN_VALUE;
    /**
     * Game time the current search began; render passes the elapsed ticks to the search frame
     * visibility check.
     */
    private static long searchStartedAt;
    /**
     * Game tick of the last frame sent; Long.MIN_VALUE forces a send on the next render.
     */
    private static long sentFrameAt = Long.MIN_VALUE;

    /**
     * Compares the incoming payload with the old state before overwriting it, so the order of
     * assignments matters.
     */
    public static void accept(AntiRadiationStatePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Forces an immediate frame send after a level change or when selection turns on or off.
        if (mc.level != receivedLevel || !state.selected() || !payload.selected()) sentFrameAt = Long.MIN_VALUE;
        // The search timer restarts on a level change, when the old state was disabled, or when a
        // held target is lost.
        if (mc.level != receivedLevel || !state.enabled()
                || state.target() != null && payload.target() == null) {
            searchStartedAt = mc.level == null ? 0L : mc.level.getGameTime();
        }
        // Interpolate from the previous target only when the jump is under 128 blocks.
        previousTarget = mc.level == receivedLevel && state.target() != null && payload.target() != null
                && state.target().distanceToSqr(payload.target()) < 16_384.0D
                ? state.target() : payload.target();
        // Must come after previousTarget is computed, since that reads the old target.
        state = payload;
        receivedLevel = mc.level;
        receivedTick = mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime();
    }

    /**
     * Stale after 10 ticks without an update, in another level, or when the player is not riding
     * anything; game time behind receivedTick also counts as stale.
     */
    private static boolean fresh() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level == receivedLevel && mc.player != null
                && mc.player.isPassenger()
                && mc.level.getGameTime() >= receivedTick && mc.level.getGameTime() - receivedTick <= 10L;
    }

    public static boolean selected() { return fresh() && state.selected(); }
    /**
     * Zero when stale, so the HUD never shows outdated ammo.
     */
    public static int ammo() { return fresh() ? state.ammo() : 0; }

    /**
     * Right is the negated left vector. FOV is clamped to 0.01..179 degrees before taking the
     * tangent of half of it, so 90 degrees gives 1. Window height is floored at 1, so a zero
     * height cannot divide by zero.
     */
    private static AntiRadiationTargeting.Frame cameraFrame(Minecraft mc, float partial) {
        Camera camera = mc.gameRenderer.getMainCamera();
        double fov = ((GameRendererAccessor) mc.gameRenderer).stabilizedTurret$getFov(camera, partial, true);
        return new AntiRadiationTargeting.Frame(camera.getPosition(), new net.minecraft.world.phys.Vec3(camera.getLookVector()),
                new net.minecraft.world.phys.Vec3(camera.getLeftVector()).scale(-1.0D),
                new net.minecraft.world.phys.Vec3(camera.getUpVector()),
                Math.tan(Math.toRadians(Math.clamp(fov, 0.01D, 179.0D)) * 0.5D),
                (double) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight()));
    }

    /**
     * Does nothing while a weapon view, a screen or TV guidance is active, or when the state is
     * stale or unselected. The frame may be replaced by the mouse-flight seeker's frame, and that
     * same frame is both sent and drawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGuiEvent.Post event) {
        if (ClientWeaponViewState.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!selected() || mc.screen != null || ClientTelevisionGuidanceState.isActive()) return;
        GuiGraphics g = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        AntiRadiationTargeting.Frame frame = MouseFlightSeekerCompat.frame(event, cameraFrame(mc, partial));
        long now = mc.level.getGameTime();
        if (sentFrameAt != now) {
            // HUD rendering can occur several times in one game tick; send the frame at most once per tick.
            PacketDistributor.sendToServer(new AntiRadiationFramePayload(frame, false));
            sentFrameAt = now;
        }
        // The frame is sent before this check, so hiding the GUI stops drawing but not server
        // updates.
        if (mc.options.hideGui) return;
        // Across the partial tick the marker moves from previousTarget toward the current target.
        var target = state.target() == null ? null
                : previousTarget == null ? state.target() : previousTarget.lerp(state.target(), partial);
        renderFrames(g, frame, renderBasis(state.searchFrame(), partial), target, state.enabled(),
                (now - searchStartedAt) + partial);
        // Text yields to the radar display; ammo is passed for both count arguments.
        if (!ClientRadarState.isActive()) {
            g.drawString(mc.font, Component.translatable("hud.create_fire_control.aircraft.weapon_selected",
                            Component.translatable("hud.create_fire_control.aircraft.air_to_ground"),
                            MianbaoAircraftCompat.WeaponType.ANTI_RADIATION.displayName(), ammo(), ammo()),
                    8, 50, 0xEEDDE5E8, false);
        }
    }

    /**
     * Returns null without a mount. It returns the stored basis when there is no level or body id,
     * or the body is missing or removed. Otherwise local forward and up are rotated by the body's
     * render pose at this partial tick, so the aperture follows the body between ticks.
     */
    static AntiRadiationGeometry.Basis renderBasis(AntiRadiationSearchFrame mount, float partial) {
        if (mount == null) return null;
        var level = Minecraft.getInstance().level;
        if (level == null || mount.bodyId() == null) return mount.basis();
        var container = SubLevelContainer.getContainer(level);
        if (!(container.getSubLevel(mount.bodyId()) instanceof ClientSubLevel body)
                || body.isRemoved()) return mount.basis();
        Pose3dc pose = body.renderPose(partial);
        var forward = mount.localForward();
        var up = mount.localUp();
        Vector3d worldForward = pose.transformNormal(new Vector3d(forward.x, forward.y, forward.z));
        Vector3d worldUp = pose.transformNormal(new Vector3d(up.x, up.y, up.z));
        return AntiRadiationGeometry.Basis.of(
                new net.minecraft.world.phys.Vec3(worldForward.x, worldForward.y, worldForward.z),
                new net.minecraft.world.phys.Vec3(worldUp.x, worldUp.y, worldUp.z));
    }

    static void renderFrames(GuiGraphics g, AntiRadiationTargeting.Frame frame,
                             AntiRadiationGeometry.Basis aperture, net.minecraft.world.phys.Vec3 target,
                             boolean enabled, double elapsedTicks) {
        if (!enabled) return;
        // Relative to a 1440-unit height: a 720-high GUI draws the target box at half size.
        float scale = g.guiHeight() / 1440.0F;
        if (aperture != null && AntiRadiationGeometry.searchFrameVisible(enabled, target != null,
                elapsedTicks)) drawAcquisitionFrame(g, frame, aperture);
        if (target != null) {
            var screen = frame.project(target);
            // Drawn only when the projection exists and lies inside the unit screen square;
            // otherwise nothing is drawn for the target.
            if (screen != null && screen.x >= 0 && screen.x <= 1 && screen.y >= 0 && screen.y <= 1) {
                g.pose().pushPose();
                g.pose().translate(screen.x * g.guiWidth(), screen.y * g.guiHeight(), 0);
                g.pose().scale(scale, scale, 1.0F);
                drawTargetFrame(g);
                g.pose().popPose();
            }
        }
    }

    /**
     * Four brackets at the corners of x 1041..1519 and y 470..970 in aperture.ray's coordinates;
     * the dx and dy signs point each bracket's arms inward.
     */
    static void drawAcquisitionFrame(GuiGraphics g, AntiRadiationTargeting.Frame camera,
                                     AntiRadiationGeometry.Basis aperture) {
        corner(g, camera, aperture, 1041, 470, 1, 1);
        corner(g, camera, aperture, 1519, 470, -1, 1);
        corner(g, camera, aperture, 1041, 970, 1, -1);
        corner(g, camera, aperture, 1519, 970, -1, -1);
    }

    /**
     * The horizontal arm runs 30 units from the corner. The vertical arm runs from 3 to 30 units
     * in. side flips with the corner's signs and chooses which side of each arm its thickness
     * falls on.
     */
    private static void corner(GuiGraphics g, AntiRadiationTargeting.Frame camera,
                               AntiRadiationGeometry.Basis aperture, int x, int y, int dx, int dy) {
        var corner = aperture.ray(x, y);
        segment(g, camera, corner, aperture.ray(x + dx * 30, y), dx * dy);
        segment(g, camera, aperture.ray(x, y + dy * 3), aperture.ray(x, y + dy * 30), -dx * dy);
    }

    /**
     * Clips a 3D direction segment at the near depth and projects both ends. It then clips the 2D
     * segment to the unit screen square with the Liang–Barsky method and draws it as a rotated
     * filled strip.
     */
    private static void segment(GuiGraphics g, AntiRadiationTargeting.Frame camera,
                                net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                                int side) {
        // Depth is measured along the camera's forward vector; a segment wholly behind 0.0001 is
        // dropped. An end behind it is moved along the segment to that depth, so with za = -1 and
        // zb = 1, a moves to about the midpoint.
        double za = a.dot(camera.forward()), zb = b.dot(camera.forward());
        double near = 0.0001;
        if (za <= near && zb <= near) return;
        if (za < near) a = a.lerp(b, (near - za) / (zb - za));
        if (zb < near) b = b.lerp(a, (near - zb) / (a.dot(camera.forward()) - zb));
        var start = camera.projectDirection(a);
        var end = camera.projectDirection(b);
        if (start == null || end == null) return;
        // For the left, right, top and bottom edges, p holds the rate of change and q the distance
        // inside the edge; lo and hi narrow the visible part of t in 0..1.
        double x = start.x, y = start.y, dx = end.x - x, dy = end.y - y, lo = 0, hi = 1;
        double[] p = {-dx, dx, -dy, dy}, q = {x, 1 - x, y, 1 - y};
        for (int i = 0; i < 4; i++) {
            // Parallel to an edge: being outside it (q < 0) makes the whole segment invisible.
            if (Math.abs(p[i]) < 1.0e-12) {
                if (q[i] < 0) return;
            } else {
                double r = q[i] / p[i];
                // Entering edges raise lo and leaving edges lower hi; lo greater than hi leaves
                // nothing visible.
                if (p[i] < 0) lo = Math.max(lo, r);
                else hi = Math.min(hi, r);
                if (lo > hi) return;
            }
        }
        float x1 = (float) ((x + lo * dx) * g.guiWidth());
        float y1 = (float) ((y + lo * dy) * g.guiHeight());
        float x2 = (float) ((x + hi * dx) * g.guiWidth());
        float y2 = (float) ((y + hi * dy) * g.guiHeight());
        // 3 units thick at 1440 GUI height, 1.5 at 720.
        float thickness = (float) (3 * g.guiHeight() / 1440.0);
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length < 1.0e-5) return;
        // A unit square is moved to the start, rotated to the segment angle and scaled to length
        // by thickness, so one fill draws a line at any angle.
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0.0F);
        g.pose().mulPose(new Quaternionf().rotationZ((float) Math.atan2(y2 - y1, x2 - x1)));
        g.pose().scale(length, thickness, 1);
        // side picks a strip over local y -1..0 or 0..1, i.e. which side of the line the thickness
        // lies.
        g.fill(0, side < 0 ? -1 : 0, 1, side < 0 ? 0 : 1, 0x99000000);
        g.pose().popPose();
    }

    /**
     * Hollow box 34 wide and 36 tall centred on the origin, drawn as four 1-unit edges; the side
     * edges run between the top and bottom edges, so corners are not filled twice.
     */
    static void drawTargetFrame(GuiGraphics g) {
        int x = 17, y = 18, c = 0x66000000;
        g.fill(-x, -y, x, -y + 1, c); g.fill(-x, y - 1, x, y, c);
        g.fill(-x, -y + 1, -x + 1, y - 1, c); g.fill(x - 1, -y + 1, x, y - 1, c);
    }

    private AntiRadiationHudRenderer() {}
}
