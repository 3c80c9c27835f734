// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags (not served by any registry): only the tags this mod names.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class Tags {
    private Tags() {
    }

    public static class Items {
        public static final TagKey<Item> TOOLS_WRENCH = TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));

        private Items() {
        }
    }
}
