/*
 * Applies the same zero-scale hiding to Flywheel's own EmbeddedEnvironment. At the head of
 * transforms, the first Matrix4fc argument is swapped for a zero-scaled copy whenever
 * VirtualScopeVisibility.hidesEmbedding accepts the environment's render origin.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;

import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = EmbeddedEnvironment.class, remap = false)
public abstract class VirtualScopeEmbeddingMixin {
    /**
     * The environment's render origin, which is the value VirtualScopeVisibility tests to decide
     * whether to hide it.
     */
    @Shadow @Final private Vec3i renderOrigin;

    /**
     * Scales the embedding's pose to zero when its render origin should be
     * hidden.
     */
    @ModifyVariable(method = "transforms", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Matrix4fc createFireControl$hideTurretInstances(final Matrix4fc pose) {
        // A fresh Matrix4f is scaled, so the pose object the caller passed in is never modified.
        return VirtualScopeVisibility.hidesEmbedding(renderOrigin)
                ? new Matrix4f(pose).scale(0.0F)
                : pose;
    }
}
