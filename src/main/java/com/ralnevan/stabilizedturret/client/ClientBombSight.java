/*
 * Client-side bomb sight that stores the latest server bomb-sight payload, shows the selected bomb
 * and its ammo as a HUD line, and draws a ground-following ring at the predicted impact point.
 * When the server sends a flight but no impact, accept fills the impact with a client LOD raycast.
 * selectedBomb checks that aiming is active and the payload is fresh, and the two event handlers
 * read the shared static state only through it. A changed impact point is blended from
 * previousImpact over two ticks. The ring mesh is cached per tick and rescaled between rebuilds;
 * clear resets everything.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.compat.VoxyLodRaycaster;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;
import com.ralnevan.stabilizedturret.network.BombSightPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientBombSight {
    private static BombSightPayload state = BombSightPayload.inactive();
    /**
     * Start point of the blend towards state.impact(); null means the current impact is drawn
     * directly.
     */
    private static Vec3 previousImpact;
    /**
     * Long.MIN_VALUE in these tick fields means nothing has been received or built yet.
     */
    private static long receivedTick = Long.MIN_VALUE;
    private static long impactTick = Long.MIN_VALUE;
    private static ClientLevel receivedLevel;
    /**
     * Mesh cache: the tick it was built in, plus the impact anchor and radius it was built for.
     */
    private static long meshTick = Long.MIN_VALUE;
    private static Vec3 meshAnchor;
    private static double meshRadius;
    private static List<BombSightGeometry.Segment> mesh = List.of();

    public static void clear() {
        state = BombSightPayload.inactive();
        previousImpact = null;
        impactTick = Long.MIN_VALUE;
        receivedTick = Long.MIN_VALUE;
        receivedLevel = null;
        meshTick = Long.MIN_VALUE;
        meshAnchor = null;
        meshRadius = 0;
        mesh = List.of();
    }

    public static void accept(BombSightPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // If the flight is unchanged, the earlier impact (possibly an earlier LOD result) is
        // reused instead of raycasting again on every packet.
        if (payload.flight() != null && payload.impact() == null && minecraft.level != null) {
            Vec3 lod = payload.flight().equals(state.flight())
                    ? state.impact()
                    : VoxyLodRaycaster.clipBombBallistic(minecraft.level, payload.flight());
            if (lod != null) {
                payload = new BombSightPayload(
                        payload.selectedWeapon(), payload.selectedAmmo(), payload.totalAmmo(),
                        payload.flight(), lod);
            }
        }
        long now = minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
        boolean changed = state.selectedWeapon() != payload.selectedWeapon()
                || !Objects.equals(state.impact(), payload.impact());
        if (changed) {
            // A new selection or a large retarget snaps immediately; small corrections are interpolated.
            previousImpact = state.selectedWeapon() == payload.selectedWeapon()
                    && state.impact() != null && payload.impact() != null
                    && state.impact().distanceToSqr(payload.impact()) < 16384.0
                    ? state.impact() : payload.impact();
            // With no level, now is Long.MIN_VALUE, like the other "never" markers.
            impactTick = now;
        }
        // The receiving level is kept so that selectedBomb ignores a payload left over from a
        // different level.
        state = payload; receivedLevel = minecraft.level;
        receivedTick = receivedLevel == null ? Long.MIN_VALUE : receivedLevel.getGameTime();
    }

    /**
     * Returns the selected bomb type while the aim state is active and the last payload is at most
     * 10 ticks old, otherwise null.
     */
    @Nullable
    public static MianbaoAircraftCompat.WeaponType selectedBomb() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientAimState.isActive()
                || minecraft.level == null
                || minecraft.level != receivedLevel
                || minecraft.level.getGameTime() < receivedTick
                || minecraft.level.getGameTime() - receivedTick > 10L) {
            return null;
        }
        int selected = state.selectedWeapon();
        // Negative or out-of-range indices, such as -1, mean no usable selection.
        if (selected < 0 || selected >= MianbaoAircraftCompat.WeaponType.values().length) {
            return null;
        }
        var type = MianbaoAircraftCompat.WeaponType.values()[selected];
        // Non-bomb weapons return null, so the sight only appears for bombs.
        return MianbaoBombCompat.isBomb(type) ? type : null;
    }

    /**
     * With no bomb selected, the line is just the indented category name. Otherwise it is
     * formatted with the weapon name, selected ammo and total ammo.
     */
    static String weaponLine() {
        var type = selectedBomb();
        String category = Component.translatable("hud.create_fire_control.aircraft.bombs").getString();
        return type == null
                ? "  " + category
                : Component.translatable("hud.create_fire_control.aircraft.weapon_selected",
                        category, type.displayName(), state.selectedAmmo(), state.totalAmmo()).getString();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientVisualConfig.showAircraftHud()
                || selectedBomb() == null
                || minecraft.options.hideGui || minecraft.screen != null
                || ClientTelevisionGuidanceState.isActive()) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // The line is drawn only while the radar display is inactive.
        if (!ClientRadarState.isActive()) {
            graphics.drawString(minecraft.font, weaponLine(), 8, 50,
                    ClientVisualConfig.hudTextColor(0xEEF2F2F2), true);
        }
    }

    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws, so the ring is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!ClientVisualConfig.showBombIndicator()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Drawing also needs ammo above zero and a known impact point.
        if (selectedBomb() == null || state.selectedAmmo() <= 0 || state.impact() == null
                || minecraft.options.hideGui || minecraft.screen != null
                || ClientTelevisionGuidanceState.isActive()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Elapsed ticks since the impact changed, plus the partial tick, halved: impactTick 100 at
        // game time 100 with partial 0.5 gives 0.25, and from tick 102 on the value is 1.
        float interpolation = Mth.clamp((minecraft.level.getGameTime() - impactTick + partial) / 2.0f,
                0.0f, 1.0f);
        Vec3 impact = previousImpact == null
                ? state.impact()
                : previousImpact.lerp(state.impact(), interpolation);
        Vec3 camera = event.getCamera().getPosition();
        // Raised 0.08 above the impact and made relative to the camera, to match the matrices
        // passed in.
        Vec3 center = impact.add(0.0, 0.08, 0.0).subtract(camera);
        // The ring radius is half of the value BombSightScale.worldRadius gives for this centre,
        // view, projection and window aspect ratio.
        double pixelRadius = 0.5 * BombSightScale.worldRadius(
                center,
                event.getModelViewMatrix(),
                event.getProjectionMatrix(),
                (double) minecraft.getWindow().getWidth() / (double) minecraft.getWindow().getHeight());
        // Zero, negative, NaN or infinite radii skip drawing.
        if (pixelRadius <= 0 || !Double.isFinite(pixelRadius)) return;

        // Rebuild the ground-following mesh once per tick or when the impact moves or the radius changes;
        // in between it is scaled around its anchor.
        long now = minecraft.level.getGameTime();
        // Besides the existing per-tick rule, a rebuild also happens when the anchor moves more
        // than 1 block or the radius drifts over 1%. For meshRadius 2.0, a new radius of 2.03
        // rebuilds, while 2.01 reuses the mesh with scale 1.005.
        if (meshAnchor == null || meshTick != now || meshAnchor.distanceToSqr(impact) > 1.0
                || Math.abs(pixelRadius - meshRadius) > meshRadius * 0.01) {
            meshAnchor = impact;
            meshRadius = pixelRadius;
            meshTick = now;
            mesh = BombSightGeometry.create(impact, pixelRadius,
                    ClientBombSight::groundPoint);
        }
        double scale = pixelRadius / meshRadius;
        PoseStack pose;
        // The global model-view is set to identity because the event's model-view matrix is
        // applied through the PoseStack instead. The finally block restores it even if drawing
        // throws.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (var segment : mesh) {
                // Each endpoint is taken relative to the mesh anchor, scaled, moved onto the
                // current impact, then made camera-relative.
                Vec3 from = impact.add(segment.from().subtract(meshAnchor).scale(scale)).subtract(camera);
                Vec3 to = impact.add(segment.to().subtract(meshAnchor).scale(scale)).subtract(camera);
                // Each vertex carries the segment direction as its normal, which the lines render
                // type uses to build the line.
                Vec3 normal = to.subtract(from).normalize();
                lines.addVertex(pose.last().pose(), (float)from.x, (float)from.y, (float)from.z)
                        .setColor(245, 245, 245, 240)
                        .setNormal(pose.last(), (float)normal.x, (float)normal.y, (float)normal.z);
                lines.addVertex(pose.last().pose(), (float)to.x, (float)to.y, (float)to.z)
                        .setColor(245, 245, 245, 240)
                        .setNormal(pose.last(), (float)normal.x, (float)normal.y, (float)normal.z);
            }
            // Flushes the lines now, while the identity model-view is still in place.
            buffers.endBatch(RenderType.lines());
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Adapter used by BombSightGeometry that works against the current client level.
     */
    private static Vec3 groundPoint(Vec3 point) {
        return groundPoint(Minecraft.getInstance().level, point);
    }

    /**
     * Casts from 8 blocks above to 8 below against block colliders, ignoring fluids, and returns
     * the hit raised 0.08. With a null level, an unloaded chunk or no hit within that span, the
     * point itself is raised 0.08.
     */
    static Vec3 groundPoint(@Nullable Level level, Vec3 point) {
        if (level != null && level.hasChunkAt(BlockPos.containing(point))) {
            var clip = new ClipContext(point.add(0.0, 8.0, 0.0), point.add(0.0, -8.0, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
            ((ClipContextExtension) clip).sable$setDoNotProject(true);
            BlockHitResult hit = level.clip(clip);
            if (hit.getType() != HitResult.Type.MISS) return hit.getLocation().add(0.0, 0.08, 0.0);
        }
        return point.add(0.0, 0.08, 0.0);
    }

    private ClientBombSight() {}
}
