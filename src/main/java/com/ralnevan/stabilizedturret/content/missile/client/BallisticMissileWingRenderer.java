/*
 * Draws a replacement engine for a ballistic missile from a body model and four hinged wing
 * models, all registered as standalone models. Callers use isOriginalEngineModel to spot the
 * engine model by identity, then call render with the missile entity and partial tick. The wings
 * fold in or swing out by an angle from launch telemetry, eased for smooth motion between ticks.
 */
package com.ralnevan.stabilizedturret.content.missile.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Client-side visual replacement for the optional MianbaoModernWarfare ballistic-missile engine.
 */
public final class BallisticMissileWingRenderer {
    /**
     * The other mod's engine model, used only for identity comparison against the baked model
     * being drawn.
     */
    private static final ResourceLocation ORIGINAL_ENGINE = ResourceLocation.fromNamespaceAndPath(
            "mianbaos_modernwarfare", "block/ballistic_missile_engine");
    private static final ResourceLocation BODY = model("ballistic_missile_engine_body");
    private static final ResourceLocation NORTH_WING = model("ballistic_missile_engine_wing_north");
    private static final ResourceLocation WEST_WING = model("ballistic_missile_engine_wing_west");
    private static final ResourceLocation SOUTH_WING = model("ballistic_missile_engine_wing_south");
    private static final ResourceLocation EAST_WING = model("ballistic_missile_engine_wing_east");
    private static final ResourceLocation[] MODELS = {
            BODY, NORTH_WING, WEST_WING, SOUTH_WING, EAST_WING
    };
    private static final String REMOTE_VISUAL_TAG = "CreateFireControlRemoteVisual";
    private static final float DEPLOY_TICKS = 16.0F;
    /**
     * Wings start opening 84 launch ticks in and, over DEPLOY_TICKS, are fully open at 100.
     */
    private static final int DETACH_LAUNCH_AGE = 84;

    public static void register(IEventBus modBus) {
        modBus.addListener(BallisticMissileWingRenderer::registerModels);
    }

    private static void registerModels(ModelEvent.RegisterAdditional event) {
        // Standalone registration is what lets getModel later find these five models by location.
        for (ResourceLocation model : MODELS) event.register(ModelResourceLocation.standalone(model));
    }

    public static boolean isOriginalEngineModel(BakedModel model) {
        if (model == null) return false;
        // Compares by reference against the baked instance held by the model manager, not by
        // location.
        BakedModel original = Minecraft.getInstance().getModelManager()
                .getModel(ModelResourceLocation.standalone(ORIGINAL_ENGINE));
        // Only the original engine model is replaced; any other model is left alone.
        return model == original;
    }

    public static void render(PoseStack poseStack, MultiBufferSource buffer, BlockRenderDispatcher blockRenderer,
                              int light, Entity missile, float partialTick) {
        renderModel(poseStack, buffer, blockRenderer, BODY, light);
        // Stow is 1 when folded and 0 when deployed, so each wing's fold angle shrinks to zero as
        // it opens.
        float stow = 1.0F - deploymentProgress(missile, partialTick);
        // Pivots are in model pixels (1/16 block) at the middle of each block edge. North and
        // south fold about X and west and east about Z, with opposite signs on opposite sides.
        renderWing(poseStack, buffer, blockRenderer, NORTH_WING, light, 8F, 8.5F, -1F, Axis.XP, 90F * stow);
        renderWing(poseStack, buffer, blockRenderer, WEST_WING, light, -1F, 8.5F, 8F, Axis.ZP, -90F * stow);
        renderWing(poseStack, buffer, blockRenderer, SOUTH_WING, light, 8F, 8.5F, 17F, Axis.XP, -90F * stow);
        renderWing(poseStack, buffer, blockRenderer, EAST_WING, light, 17F, 8.5F, 8F, Axis.ZP, 90F * stow);
    }

    /// Wings stay folded while docked and until DETACH_LAUNCH_AGE ticks after launch, then unfold
    /// over DEPLOY_TICKS. Remote visuals are always shown fully deployed.
    private static float deploymentProgress(Entity missile, float partialTick) {
        if (missile == null || missile.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)) return 1F;
        MianbaoBallisticMissileCompat.Telemetry telemetry = MianbaoBallisticMissileCompat.telemetry(missile);
        if (telemetry != null && telemetry.docked()) return 0F;
        int launchAge = MianbaoBallisticMissileCompat.launchAge(missile);
        // With no launch age, missing telemetry shows folded wings and present, undocked telemetry
        // shows them open.
        if (launchAge < 0) return telemetry == null ? 0F : 1F;
        // Launch age 90 with partial tick 0.5 gives 90.5, linear 6.5/16 ≈ 0.41, eased to about
        // 0.36.
        float age = launchAge + Mth.clamp(partialTick, 0F, 1F);
        float linear = Mth.clamp((age - DETACH_LAUNCH_AGE) / DEPLOY_TICKS, 0F, 1F);
        return linear * linear * (3F - 2F * linear); // smoothstep easing.
    }

    private static void renderWing(PoseStack poseStack, MultiBufferSource buffer, BlockRenderDispatcher blockRenderer,
                                   ResourceLocation model, int light, float pivotX, float pivotY, float pivotZ,
                                   Axis axis, float angle) {
        poseStack.pushPose();
        // Translate to the hinge, rotate, and translate back so the wing swings about its edge
        // rather than the block origin.
        poseStack.translate(pivotX / 16F, pivotY / 16F, pivotZ / 16F);
        poseStack.mulPose(axis.rotationDegrees(angle));
        poseStack.translate(-pivotX / 16F, -pivotY / 16F, -pivotZ / 16F);
        renderModel(poseStack, buffer, blockRenderer, model, light);
        poseStack.popPose();
    }

    private static void renderModel(PoseStack poseStack, MultiBufferSource buffer,
                                    BlockRenderDispatcher blockRenderer, ResourceLocation model, int light) {
        BakedModel bakedModel = Minecraft.getInstance().getModelManager()
                .getModel(ModelResourceLocation.standalone(model));
        // Drawn with the cutout layer, no block state, white tint and overlay 0.
        blockRenderer.getModelRenderer().renderModel(poseStack.last(),
                buffer.getBuffer(RenderType.cutout()), null, bakedModel, 1F, 1F, 1F, light, 0);
    }

    private static ResourceLocation model(String path) {
        return ResourceLocation.fromNamespaceAndPath(
                "create_fire_control", "block/" + path);
    }

    private BallisticMissileWingRenderer() {}
}
