/*
 * Lets the player drag the radar, missile-defense and proximity range sliders on a connected
 * display by holding the right mouse button over them. On every client tick it resolves the
 * targeted block, including blocks inside a Sable sublevel, maps the cursor's canvas X to a range
 * and sends an AutoDefenseSettingsPayload to the server. The static last-sent fields throttle
 * repeated sends while the slider is held and reset whenever the drag stops.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayLayout;
import com.ralnevan.stabilizedturret.network.AutoDefenseSettingsPayload;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ConnectedDisplayInteractionHandler {
    /**
     * Last range sent for each slider; NaN means nothing has been sent since the drag stopped, so
     * the next qualifying tick always sends.
     */
    private static double lastSentRange = Double.NaN;
    private static double lastSentDefenseRange = Double.NaN;
    private static double lastSentProximityRange = Double.NaN;
    private static boolean lastSliderWasDefense;
    private static boolean lastSliderWasProximity;
    /**
     * Game time of the last send, used for the 4-tick throttle.
     */
    private static long lastSentAt = Long.MIN_VALUE;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // Any failed condition, such as an open screen, sneaking, a wrench in either hand,
        // wireless-controller input or the right button not held, ends the drag, and the next
        // press sends at once.
        if (minecraft.level == null
                || minecraft.player == null
                || minecraft.screen != null
                || minecraft.player.isShiftKeyDown()
                || AllItems.WRENCH.isIn(minecraft.player.getMainHandItem())
                || AllItems.WRENCH.isIn(minecraft.player.getOffhandItem())
                || WirelessControllerClient.blocks(true, 1)
                || org.lwjgl.glfw.GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), 1)
                != org.lwjgl.glfw.GLFW.GLFW_PRESS
                || !(minecraft.hitResult instanceof BlockHitResult hit)) {
            lastSentRange = Double.NaN;
            lastSentDefenseRange = Double.NaN;
            lastSentProximityRange = Double.NaN;
            return;
        }
        Level hitLevel = minecraft.level;
        try {
            // Hits inside a live sublevel read block state from that sublevel's level, and a
            // failed lookup leaves the main level.
            SubLevel containing = Sable.HELPER.getContaining(minecraft.level, hit.getLocation());
            if (containing != null && !containing.isRemoved()) hitLevel = containing.getLevel();
        } catch (RuntimeException | LinkageError ignored) {
            // Falls back to the main level when the sublevel lookup fails.
        }
        if (!(hitLevel.getBlockState(hit.getBlockPos()).getBlock() instanceof ConnectedDisplayBlock)) return;
        ConnectedDisplayLayout.ScreenHit screen = ConnectedDisplayLayout.locate(hitLevel, hit.getBlockPos(), hit.getLocation());
        if (screen == null) return;
        // Slider hit boxes in canvas pixels, all spanning x 1065 to 1635: radar at y 291 to 311,
        // defense at y 367 to 387 and proximity at y 443 to 463.
        boolean defenseSlider = ConnectedDisplayLayout.inside(screen.canvasX(), screen.canvasY(), 1065, 367, 1635, 387);
        boolean radarSlider = ConnectedDisplayLayout.inside(screen.canvasX(), screen.canvasY(), 1065, 291, 1635, 311);
        boolean proximitySlider = ConnectedDisplayLayout.inside(screen.canvasX(), screen.canvasY(), 1065, 443, 1635, 463);
        if (!defenseSlider && !radarSlider && !proximitySlider) {
            lastSentRange = Double.NaN;
            lastSentDefenseRange = Double.NaN;
            lastSentProximityRange = Double.NaN;
            return;
        }
        // Only the slider under the cursor takes its value from the cursor; the other two ranges
        // repeat the display's stored values, so the payload leaves them unchanged.
        double range = radarSlider ? ConnectedDisplayLayout.sliderRange(screen.canvasX()) :
                screen.controller().getRadarRange();
        double defenseRange = defenseSlider
                ? ConnectedDisplayLayout.defenseSliderRange(screen.canvasX())
                : screen.controller().getAutomaticMissileDefenseRange();
        double proximityRange = proximitySlider
                ? ConnectedDisplayLayout.proximitySliderRange(screen.canvasX())
                : screen.controller().getMissileProximityRange();
        long now = minecraft.level.getGameTime();
        double previous = proximitySlider ? lastSentProximityRange
                : defenseSlider ? lastSentDefenseRange : lastSentRange;
        double current = proximitySlider ? proximityRange : defenseSlider ? defenseRange : range;
        // A send is skipped only when the same slider is held, a finite value was already sent,
        // the change is below 0.49 for proximity or 9.9 otherwise, and fewer than 4 game ticks
        // have passed. For example, 300 to 305 after 2 ticks is skipped, but 300 to 315 is sent at
        // once.
        if (lastSliderWasDefense == defenseSlider
                && lastSliderWasProximity == proximitySlider
                && Double.isFinite(previous)
                && Math.abs(current - previous) < (proximitySlider ? .49D : 9.9D)
                && now - lastSentAt < 4L) return;
        ConnectedDisplayBlockEntity display = screen.controller();
        BindingRef reference = BindingRef.capture(hitLevel, display.getBlockPos());
        // The payload repeats every other setting from the display's current state, so the server
        // receives the complete configuration along with the new range.
        PacketDistributor.sendToServer(new AutoDefenseSettingsPayload(display.getBlockPos(),
                reference.subLevelId(), display.isAutomaticAttack(), display.isScanningStructures(),
                display.isScanningLiving(), display.isScanningMissiles(),
                display.isAutomaticMissileDefense(), defenseRange, proximityRange, range,
                display.getYawSpeed(), display.getPitchSpeed(),
                display.getDepressionLimit(), display.getElevationLimit(),
                display.isYawReversed(), display.isPitchReversed(),
                display.getCannonFireRange(), display.getCannonFirePower(),
                display.getMapUpdateIntervalSeconds(), display.getMapResolution()));
        // Only the dragged slider's record is updated; the slider flags and timestamp let the next
        // tick's throttle compare against this send.
        if (defenseSlider) lastSentDefenseRange = defenseRange;
        else if (proximitySlider) lastSentProximityRange = proximityRange;
        else lastSentRange = range;
        lastSliderWasDefense = defenseSlider;
        lastSliderWasProximity = proximitySlider;
        lastSentAt = now;
    }

    private ConnectedDisplayInteractionHandler() {
    }
}
