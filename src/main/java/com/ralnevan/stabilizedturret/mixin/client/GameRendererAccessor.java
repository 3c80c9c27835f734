/*
 * Invoker interface. Casting a GameRenderer to it lets other code call getFov with a camera, a
 * partial tick and whether the FOV setting applies.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * 调用 GameRenderer 受保护的 getFov 方法。
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {

    @Invoker("getFov")
    double stabilizedTurret$getFov(Camera camera, float partialTick, boolean useFovSetting);
}
