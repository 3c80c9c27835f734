// Stand-in for com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.itemblock;

import java.util.ArrayList;
import java.util.List;

import com.yuushya.modelling.blockentity.transformData.TransformItemData;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockEntity extends BlockEntity {
    private final List<TransformItemData> transformData = new ArrayList<>();

    public ItemBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.ITEM_BLOCK_ENTITY.get(), pos, state);
    }

    public List<TransformItemData> getTransformData() {
        return this.transformData;
    }
}
