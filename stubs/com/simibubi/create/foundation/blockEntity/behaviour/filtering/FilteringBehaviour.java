// Stand-in for Create's FilteringBehaviour (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.item.ItemStack;

/** An item filter slot; the stand-in's filter is empty and lets every stack through. */
public class FilteringBehaviour extends BlockEntityBehaviour {
    public FilteringBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public boolean test(ItemStack stack) {
        return true;
    }
}
