// Stand-in for net.minecraft.client.renderer.LevelRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The world renderer: nothing is meshed, and light reads as full brightness. */
public class LevelRenderer {
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private SectionRenderDispatcher sectionRenderDispatcher;

    public void needsUpdate() {
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
    }
}
