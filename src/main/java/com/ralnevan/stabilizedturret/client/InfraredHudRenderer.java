/*
 * Keeps the latest infrared state from the server and, on each GUI render, turns it into seeker
 * rings and a weapon line over the HUD. accept records the payload, its arrival tick and the
 * previous aircraft pose. selected gates the other steps on that state being fresh, and
 * cameraFrame blends the two poses by partial tick. render sends the seeker-adjusted frame back to
 * the server once per game tick, then draws through InfraredHudMesh. All state is static and
 * shared by these methods.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.InfraredGeometry;
import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;
import com.ralnevan.stabilizedturret.network.InfraredFramePayload;
import com.ralnevan.stabilizedturret.network.InfraredStatePayload;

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
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/** Draws the infrared seeker HUD while the infrared weapon is selected. */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class InfraredHudRenderer {
    /**
     * Starts inactive, so selected() is false until the first payload arrives.
     */
    private static InfraredStatePayload state = InfraredStatePayload.inactive();
    private static ClientLevel receivedLevel;
    private static long receivedTick = Long.MIN_VALUE;
    private static long selectedAt;
    private static long sentFrameAt = Long.MIN_VALUE;
    private static Vec3 previousAircraftOrigin = Vec3.ZERO;
    private static Vec3 previousAircraftForward = new Vec3(0.0, 0.0, -1.0);

    public static void accept(InfraredStatePayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Within one selected session the outgoing pose becomes the interpolation start. Otherwise
        // both ends equal the new pose, so cameraFrame does not sweep from a stale pose.
        boolean sameSession = client.level == receivedLevel
                && state.selected() && payload.selected();
        previousAircraftOrigin = sameSession ? state.aircraftOrigin() : payload.aircraftOrigin();
        previousAircraftForward = sameSession ? state.aircraftForward() : payload.aircraftForward();
        // A new or changed session (deselected, newly selected, new epoch or new level) restarts
        // the pulse phase, forces a frame send on the next render and clears any Mouse Flight
        // seeker aim.
        if (!payload.selected() || !state.selected()
                || state.epoch() != payload.epoch() || receivedLevel != client.level) {
            selectedAt = client.level == null ? 0L : client.level.getGameTime();
            sentFrameAt = Long.MIN_VALUE;
            MouseFlightSeekerCompat.clearInfraredAim();
        }
        state = payload;
        receivedLevel = client.level;
        // Arrival time, used by selected() to judge staleness and by render to extrapolate the
        // target.
        receivedTick = client.level == null ? Long.MIN_VALUE : client.level.getGameTime();
    }

    public static boolean selected() {
        Minecraft client = Minecraft.getInstance();
        // The HUD needs ammo, a riding player in the same level and a payload 0 to 10 game ticks
        // old. At tick 111, a payload received at tick 100 is stale and everything turns off.
        return state.selected() && state.ammo() > 0
                && client.level != null && client.level == receivedLevel
                && client.player != null && client.player.isPassenger()
                && client.level.getGameTime() >= receivedTick
                && client.level.getGameTime() - receivedTick <= 10;
    }

    /// Builds the camera frame, aligned to the interpolated aircraft pose while selected.
    private static InfraredTargeting.Frame cameraFrame(Minecraft client, float partial) {
        var camera = client.gameRenderer.getMainCamera();
        double fov = ((GameRendererAccessor) client.gameRenderer)
                .stabilizedTurret$getFov(camera, partial, true);
        // Right is the negated left vector. The field of view is clamped to 0.01–179 degrees
        // before the half-angle tangent is taken, and the height is floored at 1 to avoid dividing
        // by zero.
        InfraredTargeting.Frame base = new InfraredTargeting.Frame(camera.getPosition(),
                new Vec3(camera.getLookVector()), new Vec3(camera.getLeftVector()).scale(-1.0),
                new Vec3(camera.getUpVector()), Math.tan(Math.toRadians(Math.clamp(fov, 0.01, 179.0)) * 0.5),
                (double) client.getWindow().getGuiScaledWidth()
                        / Math.max(1, client.getWindow().getGuiScaledHeight()));
        if (!state.selected() || receivedLevel != client.level) {
            return base;
        }
        // Lerping between opposite directions can reach zero length, as (0,0,−1) to (0,0,1) does
        // at partial 0.5, so the current forward is used rather than normalising a zero vector.
        Vec3 forward = previousAircraftForward.lerp(state.aircraftForward(), partial);
        if (forward.lengthSqr() < 1.0e-8) {
            forward = state.aircraftForward();
        }
        return base.withAircraft(
                previousAircraftOrigin.lerp(state.aircraftOrigin(), partial), forward.normalize());
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiLayerEvent.Pre event) {
        // Hides only the vanilla crosshair layer, and only while the seeker HUD is up.
        if (selected() && VanillaGuiLayers.CROSSHAIR.equals(event.getName())) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority makes this run after the other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGuiEvent.Post event) {
        if (ClientWeaponViewState.isActive()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (!selected() || client.screen != null || ClientTelevisionGuidanceState.isActive()) {
            return;
        }
        var graphics = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        long now = client.level.getGameTime();
        InfraredTargeting.Frame frame = MouseFlightSeekerCompat.frame(
                event, cameraFrame(client, partial));
        // Send the seeker-adjusted frame to the server once per tick.
        if (sentFrameAt != now) {
            PacketDistributor.sendToServer(new InfraredFramePayload(frame, state.epoch()));
            sentFrameAt = now;
        }
        // The frame is still sent while the GUI is hidden; only the drawing stops.
        if (client.options.hideGui) {
            return;
        }
        boolean blinking = InfraredGeometry.blinking(now, state.lostAt());
        // The pulse phase counts from the loss time while blinking and from selection otherwise.
        boolean visible = InfraredGeometry.pulseVisible(
                now + partial - (blinking ? state.lostAt() : selectedAt));
        // NaN means no seeker position; the frame's seeker or a projected target replaces it.
        double seekerX = Double.NaN;
        double seekerY = Double.NaN;
        if (visible) {
            double aspect = frame.aspect();
            if (frame.seekerActive()) {
                seekerX = frame.seekerX();
                seekerY = frame.seekerY();
            }
            // A target overrides the frame seeker when locked or blinking. Its position is
            // extrapolated by velocity over at most 2 ticks, so a payload received at tick 100 and
            // drawn at tick 101 with partial 0.5 moves 1.5 ticks of velocity.
            if (state.target() != null && (state.locked() || blinking)) {
                Vec3 target = state.target().add(state.velocity()
                        .scale(Math.min(2.0F, now - receivedTick + partial)));
                Vec3 projected = frame.project(target);
                if (projected != null) {
                    seekerX = InfraredGeometry.referenceX(projected.x, aspect);
                    // Projected y is scaled by 1440 into reference units, while x goes through
                    // referenceX with the aspect.
                    seekerY = projected.y * 1440.0;
                } else {
                    // When the target cannot be projected, the frame seeker is discarded as well.
                    seekerX = Double.NaN;
                    seekerY = Double.NaN;
                }
            }
        }
        // One color when locked or blinking, another otherwise.
        int ringColor = state.locked() || blinking ? -55008 : -15608064;
        // visible is passed as the rings flag, so nothing is drawn during the pulse's off phase.
        InfraredHudMesh.render(graphics, frame, ringColor, seekerX, seekerY, visible, false);
        // The weapon line is left out while the radar display is active; ammo fills both format
        // arguments.
        if (!ClientRadarState.isActive()) {
            graphics.drawString(client.font, Component.translatable(
                    "hud.create_fire_control.aircraft.weapon_selected",
                    Component.translatable("hud.create_fire_control.aircraft.air_to_air"),
                    MianbaoAircraftCompat.WeaponType.CLOSE.displayName(),
                    state.ammo(), state.ammo()), 8, 50, -287447576, false);
        }
    }

    public static void renderRings(GuiGraphics graphics, int color,
            double seekerX, double seekerY, InfraredTargeting.Frame frame) {
        InfraredHudMesh.render(graphics, frame, color, seekerX, seekerY, true, false);
    }

    /** Draws the seeker rings in place of Mouse Flight's view circle, centred on that circle. */
    public static void renderFlightViewCircle(GuiGraphics graphics, int centerX, int centerY) {
        Minecraft client = Minecraft.getInstance();
        InfraredTargeting.Frame frame = cameraFrame(client, client.getTimer().getGameTimeDeltaPartialTick(true));
        // GUI coordinates go to the 2560x1440 reference basis that the rings are drawn in.
        double seekerX = 1280.0 + (centerX - graphics.guiWidth() / 2.0) * 1440.0 / Math.max(1, graphics.guiHeight());
        // With a 480x270 GUI, a centre of (240, 135) maps to (1280, 720).
        double seekerY = centerY * 1440.0 / Math.max(1, graphics.guiHeight());
        // The color here depends only on locked; the blink state that render uses is not applied.
        renderRings(graphics, state.locked() ? -55008 : -15608064, seekerX, seekerY, frame);
    }

    private InfraredHudRenderer() {
    }
}
