// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item models come from the model manager (all missing); rendering draws nothing. */
public class ItemRenderer {
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return Minecraft.getInstance().getModelManager().getMissingModel();
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
    }
}
