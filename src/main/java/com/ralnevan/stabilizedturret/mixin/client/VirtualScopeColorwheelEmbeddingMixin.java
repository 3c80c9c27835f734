/*
 * Hooks the transforms method of Colorwheel's embedded environment. When
 * VirtualScopeVisibility.hidesEmbedding reports this render origin as hidden, the incoming pose is
 * replaced with a copy scaled to zero, which collapses everything drawn through the embedding to a
 * point. @Pseudo and remap = false allow the target to be named only by string.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.engine.embed.EmbeddedEnvironment", remap = false)
public abstract class VirtualScopeColorwheelEmbeddingMixin {
    @Shadow @Final private Vec3i renderOrigin;

    @ModifyVariable(method = "transforms", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Matrix4fc createFireControl$hideShaderTurretInstances(final Matrix4fc pose) {
        // Scaling a copy leaves the caller's matrix untouched, and when nothing is hidden the
        // original pose passes through as is.
        return VirtualScopeVisibility.hidesEmbedding(renderOrigin)
                ? new Matrix4f(pose).scale(0.0F)
                : pose;
    }
}
