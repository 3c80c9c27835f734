// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Writes a model's quads (every side, then the unculled ones) to a vertex consumer, unlit. */
public class ModelBlockRenderer {
    private static final Direction[] SIDES_THEN_NONE = {Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay) {
        renderModel(pose, consumer, state, model, red, green, blue, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (Direction side : SIDES_THEN_NONE) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
                // A tinted quad takes red, green and blue as given here, while Minecraft first
                // clamps each to 0..1, so values outside that range reach the consumer only in
                // this stub.
                float r = quad.isTinted() ? red : 1.0F;
                float g = quad.isTinted() ? green : 1.0F;
                float b = quad.isTinted() ? blue : 1.0F;
                consumer.putBulkData(pose, quad, r, g, b, 1.0F, packedLight, packedOverlay);
            }
        }
    }
}
