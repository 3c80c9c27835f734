// Stand-in for Create's ContraptionMatrices (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The matrices a contraption is drawn with: model, world (for light) and view-projection. */
public class ContraptionMatrices {
    private final PoseStack modelViewProjection = new PoseStack();
    private final PoseStack model = new PoseStack();
    private final Matrix4f world = new Matrix4f();

    public PoseStack getModel() {
        return model;
    }

    public Matrix4f getWorld() {
        return world;
    }

    public PoseStack getViewProjection() {
        return modelViewProjection;
    }

    /** Moves the matrix to the entity's position interpolated at partialTicks. */
    public static void translateToEntity(Matrix4f matrix, Entity entity, float partialTicks) {
        Vec3 pos = new Vec3(entity.xOld, entity.yOld, entity.zOld).lerp(entity.position(), partialTicks);
        matrix.translate((float) pos.x, (float) pos.y, (float) pos.z);
    }
}
