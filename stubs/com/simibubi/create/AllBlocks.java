// Stand-in for Create's AllBlocks (not served by any registry): only the members this mod calls.
package com.simibubi.create;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Create's blocks used by this mod; each is made on first use. */
public class AllBlocks {
    public static final BlockEntry<Block> COPYCAT_BASE = new BlockEntry<>("copycat_base", () -> new Block(BlockBehaviour.Properties.of()));
    /**
     * This stub makes a plain block with no block entity. Create's creative motor is a kinetic
     * source block with its own block entity.
     */
    public static final BlockEntry<Block> CREATIVE_MOTOR = new BlockEntry<>("creative_motor", () -> new Block(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> MECHANICAL_BEARING = new BlockEntry<>("mechanical_bearing", BearingBlock::new);
    public static final DyedBlockList<SeatBlock> SEATS =
            new DyedBlockList<>(color -> new BlockEntry<>(color.getSerializedName() + "_seat", () -> new SeatBlock(BlockBehaviour.Properties.of(), color)));

    /** The mechanical bearing: a block carrying its bearing block entity. */
    private static final class BearingBlock extends Block implements EntityBlock {
        private static final BlockEntityType<MechanicalBearingBlockEntity> TYPE = new BlockEntityType<>(
                (pos, state) -> new MechanicalBearingBlockEntity(BearingBlock.TYPE, pos, state), Set.of(), null);

        BearingBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return TYPE.create(pos, state);
        }
    }

    /** A block made once, on first use, and registered under Create's id. */
    public static final class BlockEntry<T extends Block> implements Supplier<T> {
        private final String id;
        private final Supplier<T> factory;
        private T block;

        BlockEntry(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        /**
         * Here the block is made and registered on the first get(). Create's registration library
         * registers its entries during mod loading.
         */
        @Override
        public synchronized T get() {
            if (block == null) {
                block = factory.get();
                BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("create", id), block);
            }
            return block;
        }

        public BlockState getDefaultState() {
            return get().defaultBlockState();
        }
    }

    /** One block entry per dye colour. */
    public static final class DyedBlockList<T extends Block> {
        private final Map<DyeColor, BlockEntry<T>> entries = new EnumMap<>(DyeColor.class);

        DyedBlockList(Function<DyeColor, BlockEntry<T>> factory) {
            for (DyeColor color : DyeColor.values()) entries.put(color, factory.apply(color));
        }

        public BlockEntry<T> get(DyeColor color) {
            return entries.get(color);
        }
    }
}
