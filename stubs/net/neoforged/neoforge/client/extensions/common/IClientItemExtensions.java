// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (not served by any registry): client-side item behaviour.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** The renderer for items drawn with a custom model; null without one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** Moves the held item in first person; false leaves the default hand transform in place. */
    default boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
            float partialTick, float equipProgress, float swingProgress) {
        return false;
    }
}
