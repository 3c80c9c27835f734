// Stand-in for com.yuushya.modelling.registries.BlockRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.yuushya.modelling.block.blockstate.YuushyaBlockStates;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Each supplier builds one TransformBlock only once and reuses it; the block carries horizontal
 * facing and the lit property, and makes its block entity through the factory passed in.
 */
public final class BlockRegistry {
    public static final Supplier<Block> ITEM_BLOCK = Suppliers.memoize(() -> new TransformBlock(ItemBlockEntity::new));
    public static final Supplier<Block> SHOW_BLOCK = Suppliers.memoize(() -> new TransformBlock(ShowBlockEntity::new));

    private BlockRegistry() {
    }

    /** A Yuushya block: it faces a horizontal direction, has a light level and holds its block entity. */
    private static final class TransformBlock extends Block implements EntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> blockEntity;

        TransformBlock(BlockEntityType.BlockEntitySupplier<?> blockEntity) {
            super(BlockBehaviour.Properties.of());
            this.blockEntity = blockEntity;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, YuushyaBlockStates.LIT);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return blockEntity.create(pos, state);
        }
    }
}
