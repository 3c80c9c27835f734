// Stand-in for net.minecraft.client.renderer.block.model.ItemOverrides (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Picks the model for an item stack; with no overrides the base model is used. */
public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return model;
    }
}
