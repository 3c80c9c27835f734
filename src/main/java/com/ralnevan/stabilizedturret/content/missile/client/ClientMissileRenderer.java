/*
 * Draws three kinds of distant ordnance after the level has rendered: the virtual missiles and
 * flares held by ClientMissileManager, and the detached ballistic entity visuals supplied by
 * MissileLongRangeEffects. Virtual missiles get a fading trail and a line glyph, plus a stacked
 * block model when close. Each entity visual is routed to exactly one of three renderers, by type.
 * One path redraws an entity with fog off and, when it is near the far plane, with a temporarily
 * extended projection and a depth-less render type. All drawing goes through a pose stack that
 * carries only the camera view matrix, with positions made camera-relative first.
 */
package com.ralnevan.stabilizedturret.content.missile.client;

import com.ralnevan.stabilizedturret.client.MissileLongRangeEffects;
import com.ralnevan.stabilizedturret.client.renderer.Df26BallisticMissileEntityVisualRenderer;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.ralnevan.stabilizedturret.content.missile.client.depth.SceneDepthProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientMissileRenderer {
    /**
     * Only the AFTER_LEVEL stage draws. The model-view stack is set to identity so the view matrix
     * in the pose stack is the only camera transform, and the finally block restores the stack
     * even if drawing throws.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            renderWorld(event, minecraft);
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    static PoseStack cameraPose(Matrix4f view) {
        // Only the camera-relative view matrix is applied; the projection is left untouched.
        PoseStack pose = new PoseStack(); pose.mulPose(view); return pose;
    }

    /**
     * Three passes share one buffer source: virtual missiles, then entity visuals, then flares.
     * The line and cutout batches are flushed at the end.
     */
    private static void renderWorld(RenderLevelStageEvent event, Minecraft minecraft) {
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = cameraPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        SceneDepthProvider depth = SceneDepthProvider.current();
        // Clamped to 0 to 1 because it serves as an interpolation factor for entity positions and
        // is handed to the model renderers.
        float partialTick = Mth.clamp(event.getPartialTick().getGameTimeDeltaPartialTick(false), 0.0F, 1.0F);
        for (ClientMissileManager.Missile missile : ClientMissileManager.missiles()) {
            Vec3 world = missile.position();
            double distance = world.distanceTo(camera);
            // Distance is checked before the depth test. Virtual missiles and flares consult the
            // scene depth, while entity visuals only use the distance check.
            if (distance > ClientMissileConfig.MAX_DISTANCE.get() || depth.isOccluded(world)) continue;
            int alpha = visualAlpha(minecraft, world);
            // Below LOD_NEAR the block model is drawn as well as the trail and glyph, not instead
            // of them.
            if (distance < ClientMissileConfig.LOD_NEAR.get()) {
                // Virtual missiles have no entity, so the model is rendered without an entity context.
                renderNativeModel(minecraft, buffers, poseStack, world.subtract(camera),
                        missile.direction().normalize(), null, partialTick);
            }
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            drawTrail(lines, poseStack, camera, missile.trail(), alpha);
            drawMissile(lines, poseStack, camera, world, missile.direction(), distance, alpha);
        }
        // Each position is interpolated between the previous and current tick coordinates so the
        // visual moves smoothly between ticks. A near-zero velocity falls back to pointing
        // straight up.
        for (Entity missile : MissileLongRangeEffects.detachedBallisticVisuals()) {
            Vec3 world = new Vec3(
                    Mth.lerp(partialTick, missile.xo, missile.getX()),
                    Mth.lerp(partialTick, missile.yo, missile.getY()),
                    Mth.lerp(partialTick, missile.zo, missile.getZ()));
            if (world.distanceTo(camera) > ClientMissileConfig.MAX_DISTANCE.get()) continue;
            Vec3 velocity = missile.getDeltaMovement();
            Vec3 direction = velocity.lengthSqr() < 1.0E-8
                    ? new Vec3(0.0, 1.0, 0.0) : velocity.normalize();
            Vec3 cameraRelative = world.subtract(camera);
            // Each entity takes exactly one path: its own entity renderer for ordinary types, a
            // dedicated renderer for visuals flagged by isDf26Visual, or otherwise the stacked
            // block model.
            if (OrdinaryAirDefenseGuidance.isOrdinaryType(missile.getType())) {
                renderOrdinaryAa(minecraft, missile, cameraRelative, poseStack,
                        buffers, partialTick);
                continue;
            }
            if (MissileLongRangeEffects.isDf26Visual(missile)) {
                Df26BallisticMissileEntityVisualRenderer.render(missile,
                        cameraRelative.x,
                        cameraRelative.y,
                        cameraRelative.z,
                        poseStack,
                        buffers,
                        15728880);
                continue;
            }
            // Passing the entity lets the compat layer supply the entity's own orientation.
            renderNativeModel(minecraft, buffers, poseStack,
                    cameraRelative,
                    direction, missile, partialTick);
        }

        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Flares are placed using the level game time, the same clock ClientMissileManager uses to
        // age them.
        long now = minecraft.level.getGameTime();
        for (ClientMissileManager.Flare flare : ClientMissileManager.flares()) {
            Vec3 world = flare.position(now);
            if (world.distanceTo(camera) > ClientMissileConfig.FLARE_DISTANCE.get() || depth.isOccluded(world)) continue;
            int alpha = visualAlpha(minecraft, world);
            drawFlare(lines, poseStack, camera, flare, world, now, alpha);
        }
        buffers.endBatch(RenderType.lines()); buffers.endBatch(RenderType.cutout());
    }

    /**
     * Redraws one entity through its normal renderer with fog pushed out of range. When the entity
     * is near or past the far plane, the projection gets a farther plane and all geometry goes
     * through a type without depth testing.
     */
    private static void renderOrdinaryAa(Minecraft minecraft, Entity missile, Vec3 relative, PoseStack pose,
                                         MultiBufferSource.BufferSource buffers, float partialTick) {
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        // For the standard OpenGL perspective matrix, m32/(m22+1) equals the far distance and
        // m32/(m22-1) the near distance, so both planes are recovered without knowing the field of
        // view.
        double farPlane = projection.m32() / (projection.m22() + 1.0);
        // A missile near or beyond the far plane would be clipped, so the projection's
        // far plane is pushed out past it for this draw.
        double distance = relative.length();
        // Extension applies once the missile is within 32 blocks of the far plane. A non-finite or
        // tiny far value turns it off.
        boolean extendProjection = Double.isFinite(farPlane) && farPlane > 1.0
                && distance + 32.0 > farPlane;
        if (extendProjection) {
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            // Depth testing will be off, so a ray is cast from the camera to the far plane, or to
            // the missile if it is nearer, and any block hit cancels the draw. With a far plane of
            // 256 and a distance of 400 the fraction is 0.64, giving a 256-block ray.
            Vec3 foregroundEnd = camera.add(relative.scale(Math.min(1.0,
                    farPlane / Math.max(1.0, distance))));
            if (minecraft.level.clip(new ClipContext(camera, foregroundEnd,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                    minecraft.player)).getType() == HitResult.Type.BLOCK) return;
        }
        // Flushes everything queued so far so it is drawn with the current projection and fog
        // before they change.
        buffers.endBatch();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        pose.pushPose();
        try {
            if (extendProjection) {
                double near = projection.m32() / (projection.m22() - 1.0);
                // The new far plane sits 64 blocks past the missile while near is kept, so a
                // distance of 400 gives a far plane of 464.
                double far = distance + 64.0;
                Matrix4f extended = new Matrix4f(projection)
                        .m22((float) (-(far + near) / (far - near)))
                        .m32((float) (-2.0 * far * near / (far - near)));
                RenderSystem.setProjectionMatrix(extended, RenderSystem.getVertexSorting());
            }
            // Push fog out of range for this single missile draw; restored in finally.
            RenderSystem.setShaderFogStart(1.0E6F);
            RenderSystem.setShaderFogEnd(2.0E6F);
            minecraft.getEntityRenderDispatcher().render(missile, relative.x, relative.y,
                    relative.z, missile.getYRot(), partialTick, pose,
                    extendProjection ? type -> buffers.getBuffer(DistantOrdinaryAaRenderType.TYPE) : buffers, 15728880);
            if (extendProjection) {
                // The streak runs backward from the missile along three quarters of its per-tick
                // velocity.
                Vec3 tail = relative.subtract(missile.getDeltaMovement().scale(0.75));
                line(buffers.getBuffer(RenderType.lines()), pose, relative, tail,
                        255, 175, 65, 220);
            }
            // Flushed inside try so the geometry is drawn while the changed projection and fog are
            // still active. The finally block then restores them.
            buffers.endBatch();
        } finally {
            if (extendProjection) {
                RenderSystem.setProjectionMatrix(projection, RenderSystem.getVertexSorting());
            }
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            pose.popPose();
        }
    }

    /**
     * Extends RenderType only to reach its protected create method and state shards. TYPE draws
     * entity geometry with the cutout shader, no depth test and color-only writes, so it shows
     * through terrain and leaves the depth buffer untouched.
     */
    private static final class DistantOrdinaryAaRenderType extends RenderType {
        private static final RenderType TYPE = create("create_fire_control_ordinary_aa_remote",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_CUTOUT_SHADER)
                        .setTextureState(new TextureStateShard(ResourceLocation.fromNamespaceAndPath(
                                "mianbaos_modernwarfare",
                                "textures/entities/dan_bing_fang_kong_dao_dan_shi_ti_.png"), false, false))
                        .setDepthTestState(NO_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(false));

        private DistantOrdinaryAaRenderType() {
            super("ordinary_aa_remote", DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
        }
    }

    /**
     * Returns 128 only when three conditions all hold: the fade option is on, the point is not at
     * or above LOW_ALTITUDE (a NaN y counts too, because the test is negated), and its chunk isn't
     * loaded. Otherwise it returns 255.
     */
    private static int visualAlpha(Minecraft minecraft, Vec3 world) {
        if (ClientMissileConfig.UNKNOWN_LOW_ALTITUDE_FADE.get()
                && !(world.y >= ClientMissileConfig.LOW_ALTITUDE.get())
                && minecraft.level != null
                && !minecraft.level.hasChunkAt(BlockPos.containing(world)))
            return 128;
        return 255;
    }

    /**
     * Segments brighten from the oldest point to the newest. With 5 points and alpha 255, segment
     * 1 gets alpha 63 and green 100, and segment 4 gets alpha 255 and green 190. Alpha never drops
     * below 12.
     */
    private static void drawTrail(VertexConsumer consumer, PoseStack poseStack, Vec3 camera, List<Vec3> trail, int alpha) {
        if (trail.size() < 2) return;
        poseStack.pushPose();
        int segments = trail.size() - 1;
        for (int index = 1; index < trail.size(); index++) {
            Vec3 from = trail.get(index - 1).subtract(camera);
            Vec3 to = trail.get(index).subtract(camera);
            int segmentAlpha = Math.max(12, alpha * index / Math.max(1, segments));
            line(consumer, poseStack, from, to, 255, 70 + 120 * index / Math.max(1, segments), 20, segmentAlpha);
        }
        poseStack.popPose();
    }

    /**
     * Draws a body line split 65/35 ahead of and behind the center, with a crossbar perpendicular
     * to it. The length comes from the distance band: 2.2 below LOD_NEAR, 1.2 below LOD_MID, 0.55
     * beyond. The crossbar half-width is 0.32 near and 0.12 otherwise.
     */
    private static void drawMissile(VertexConsumer consumer, PoseStack poseStack, Vec3 camera, Vec3 world, Vec3 direction, double distance, int alpha) {
        Vec3 center = world.subtract(camera);
        Vec3 normalized = direction.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
        double length = distance < ClientMissileConfig.LOD_NEAR.get() ? 2.2
                : distance < ClientMissileConfig.LOD_MID.get() ? 1.2 : 0.55;
        Vec3 nose = center.add(normalized.scale(length * 0.65));
        Vec3 tail = center.subtract(normalized.scale(length * 0.35));
        poseStack.pushPose();
        line(consumer, poseStack, tail, nose, 255, 210, 120, alpha);
        Vec3 side = normalized.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical direction makes the cross product with up zero, so the crossbar falls back to
        // the X axis.
        if (side.lengthSqr() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize().scale(distance < ClientMissileConfig.LOD_NEAR.get() ? 0.32 : 0.12);
        line(consumer, poseStack, center.subtract(side), center.add(side), 255, 90, 20, alpha);
        poseStack.popPose();
    }

    /**
     * Index 0 is listed but drawn by BallisticMissileWingRenderer. Only indices 1 to 4 are looked
     * up as baked models.
     */
    private static final ResourceLocation[] MIANBAO_MODELS = {
            mianbaoModel("ballistic_missile_engine"), mianbaoModel("ballistic_missile_tail"),
            mianbaoModel("ballistic_missile_middle"), mianbaoModel("ballistic_missile_upper"), mianbaoModel("ballistic_missile_head")
    };

    /**
     * Takes its rotation from remoteRenderRotation first, then, for a non-null entity, from
     * renderRotation, and finally from the shortest rotation turning +Y onto the direction. Five
     * parts are then stacked along the rotated Y axis.
     */
    private static void renderNativeModel(Minecraft minecraft, MultiBufferSource.BufferSource buffers,
                                          PoseStack poseStack, Vec3 center, Vec3 direction,
                                          Entity missile, float partialTick) {
        BlockRenderDispatcher blockRenderer = minecraft.getBlockRenderer();
        // Prefer the compat layer's rotation; otherwise align +Y with the direction.
        Quaternionf rotation = MianbaoBallisticMissileCompat
                .remoteRenderRotation(missile);
        if (rotation == null && missile != null) {
            rotation = MianbaoBallisticMissileCompat.renderRotation(missile);
        }
        if (rotation == null) {
            rotation = new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F),
                    new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
        }
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);
        poseStack.mulPose(rotation);
        for (int part = 0; part < MIANBAO_MODELS.length; part++) {
            poseStack.pushPose();
            // Each part sits one block above the previous one, so part 0 starts at y -0.5 and part
            // 4 at y 3.5. The X and Z offsets are the same for every part.
            poseStack.translate(-0.5, part - 0.5, -0.6875);
            if (part == 0) {
                BallisticMissileWingRenderer.render(poseStack, buffers, blockRenderer,
                        15728880, missile, partialTick);
            } else {
                BakedModel model = minecraft.getModelManager().getModel(ModelResourceLocation.standalone(MIANBAO_MODELS[part]));
                blockRenderer.getModelRenderer().renderModel(poseStack.last(), buffers.getBuffer(RenderType.cutout()), null, model, 1.0F, 1.0F, 1.0F, 15728880, 0);
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    private static ResourceLocation mianbaoModel(String name) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "block/" + name);
    }

    /**
     * Draws a short streak from the position two ticks earlier (never before birth) to now, with
     * half alpha but at least 32, plus a 0.32-block horizontal bar at the current point.
     */
    private static void drawFlare(VertexConsumer consumer, PoseStack poseStack, Vec3 camera, ClientMissileManager.Flare flare, Vec3 world, long now, int alpha) {
        Vec3 current = world.subtract(camera);
        Vec3 previous = flare.position(Math.max(flare.birth(), now - 2)).subtract(camera);
        poseStack.pushPose();
        line(consumer, poseStack, previous, current, 255, 70, 10, Math.max(32, alpha / 2));
        line(consumer, poseStack, current.add(-0.16, 0.0, 0.0), current.add(0.16, 0.0, 0.0), 255, 210, 80, alpha);
        poseStack.popPose();
    }

    /**
     * Emits one segment as two vertices carrying the segment direction as their normal, which
     * RenderType.lines uses. Segments shorter than 1e-5 are skipped because they can't be
     * normalized.
     */
    private static void line(VertexConsumer consumer, PoseStack poseStack, Vec3 from, Vec3 to, int red, int green, int blue, int alpha) {
        Vec3 normal = to.subtract(from);
        if (normal.lengthSqr() < 1.0E-10) return;
        normal = normal.normalize();
        consumer.addVertex(poseStack.last().pose(), (float) from.x, (float) from.y, (float) from.z).setColor(red, green, blue, alpha).setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(poseStack.last().pose(), (float) to.x, (float) to.y, (float) to.z).setColor(red, green, blue, alpha).setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private ClientMissileRenderer() {}
}
