// Stand-in for net.minecraft.client.renderer.LevelRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** The world renderer: nothing is meshed, and light reads as full brightness. */
public class LevelRenderer {
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private SectionRenderDispatcher sectionRenderDispatcher;

    public void needsUpdate() {
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** Collects the sections to draw this frame; the stand-in meshes none, so none are visible. */
    private void setupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean spectator) {
        visibleSections.clear();
    }

    /** Draws the sky after its fog is set up; the stand-in draws nothing. */
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera, boolean isFoggy,
            Runnable skyFogSetup) {
        skyFogSetup.run();
    }

    public void renderClouds(PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
            double cameraX, double cameraY, double cameraZ) {
    }

    /** Whether the section at the origin has its mesh; the stand-in compiles none. */
    public boolean isSectionCompiled(BlockPos sectionOrigin) {
        return false;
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
