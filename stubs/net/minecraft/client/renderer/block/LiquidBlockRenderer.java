// Stand-in for net.minecraft.client.renderer.block.LiquidBlockRenderer (host/library code not served by any registry): only the members this mod calls.
// Rendering is a plain stand-in: a fluid block is meshed as the flat top face of its block, with no textures.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlockRenderer {
    /** Writes the top face of the fluid at pos, in section-local coordinates, to the buffer. */
    public void tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer buffer, BlockState blockState, FluidState fluidState) {
        if (fluidState.isEmpty()) return;
        float x = pos.getX() & 15, y = (pos.getY() & 15) + 0.875F, z = pos.getZ() & 15;
        int light = LevelRenderer.getLightColor(level, pos);
        vertex(buffer, x, y, z, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, light);
        vertex(buffer, x, y, z + 1, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, light);
        vertex(buffer, x + 1, y, z + 1, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, light);
        vertex(buffer, x + 1, y, z, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, light);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float red, float green, float blue, float alpha,
            float u, float v, int packedLight) {
        buffer.addVertex(x, y, z).setColor(red, green, blue, alpha).setUv(u, v).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
    }
}
