/*
 * Decides occlusion by casting a ray from the main camera to the point against visual block shapes
 * in the loaded client level, ignoring fluids.
 */
package com.ralnevan.stabilizedturret.content.missile.client.depth;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client ray query from the camera against the loaded client level. */
public final class VanillaSceneDepthProvider implements SceneDepthProvider {
    @Override
    public boolean isAvailable() {
        return Minecraft.getInstance().level != null;
    }

    @Override
    public boolean isOccluded(Vec3 point) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return false;
        final Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        final BlockHitResult hit = minecraft.level.clip(new ClipContext(
                camera, point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, minecraft.player));
        // A block hit only counts when the point is more than 2 blocks (squared 4.0) from the
        // camera, so points at the camera are never reported hidden.
        return hit.getType() == HitResult.Type.BLOCK && camera.distanceToSqr(point) > 4.0;
    }
}
