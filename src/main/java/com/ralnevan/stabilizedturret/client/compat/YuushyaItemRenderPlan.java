/*
 * Splits an item model's render passes into those that can be baked into a cached mesh and
 * custom-renderer passes that must be drawn live on every call.
 */
package com.ralnevan.stabilizedturret.client.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

record YuushyaItemRenderPlan(List<BakedModel> cached, List<BakedModel> live) {
    static YuushyaItemRenderPlan resolve(BakedModel root, ItemStack stack) {
        // A custom-renderer root makes the whole item live, without asking it for passes.
        if (root.isCustomRenderer()) {
            return new YuushyaItemRenderPlan(List.of(), List.of(root));
        }
        List<BakedModel> cached = new ArrayList<>();
        List<BakedModel> live = new ArrayList<>();
        for (BakedModel model : root.getRenderPasses(stack, true)) {
            (model.isCustomRenderer() ? live : cached).add(model);
        }
        return new YuushyaItemRenderPlan(List.copyOf(cached), List.copyOf(live));
    }
}
