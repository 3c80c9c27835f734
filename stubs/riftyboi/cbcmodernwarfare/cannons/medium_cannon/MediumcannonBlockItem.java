// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockItem (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class MediumcannonBlockItem<T extends Block> extends BlockItem {
    public MediumcannonBlockItem(T block, Item.Properties properties) {
        super(block, properties);
    }
}
