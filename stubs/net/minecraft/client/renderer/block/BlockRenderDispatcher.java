// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Looks block models up in the model manager and writes their quads through the model renderer. */
public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BakedModel getBlockModel(BlockState state) {
        return Minecraft.getInstance().getModelManager().getModel(BlockModelShaper.stateToModelLocation(state));
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay, ModelData data, RenderType renderType) {
        BakedModel model = getBlockModel(state);
        RenderType type = renderType != null ? renderType : RenderType.solid();
        modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, model, 1.0F, 1.0F, 1.0F,
                packedLight, packedOverlay, data, type);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data, RenderType renderType) {
        // Position, level, side checks and random are ignored: the model is written with a fixed
        // full-bright light and fixed overlay, unlike Minecraft, which tessellates with the
        // level's lighting and face culling.
        modelRenderer.renderModel(pose.last(), consumer, state, getBlockModel(state), 1.0F, 1.0F, 1.0F,
                0xF000F0, 10 << 16, data, renderType);
    }
}
