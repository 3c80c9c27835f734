// Stand-in for Create's CopycatBlock (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A block that takes on the look of a material block held by its {@link CopycatBlockEntity}.
 * A block item used on it without a material becomes the material; wrenching it removes the material and
 * gives the consumed item back.
 */
public abstract class CopycatBlock extends Block implements IBE<CopycatBlockEntity>, IWrenchable {
    public CopycatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Class<CopycatBlockEntity> getBlockEntityClass() {
        return CopycatBlockEntity.class;
    }

    /**
     * The held block item becomes the material of a copycat that has none; one item is used up unless in creative.
     * The same block used on a copycat that already wears it cycles the material's look.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof BlockItem item) || item.getBlock() instanceof CopycatBlock
                || !(level.getBlockEntity(pos) instanceof CopycatBlockEntity be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (be.hasCustomMaterial())
            return be.getMaterial().is(item.getBlock()) && be.cycleMaterial() ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        be.setMaterial(item.getBlock().defaultBlockState());
        be.setConsumedItem(stack);
        if (!player.isCreative()) stack.shrink(1);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof CopycatBlockEntity be)
                || !be.hasCustomMaterial())
            return IWrenchable.super.onWrenched(state, context);
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        ItemStack consumed = be.getConsumedItem();
        if (player != null && !player.isCreative() && !consumed.isEmpty())
            player.getInventory().placeItemBackInInventory(consumed.copy());
        be.setMaterial(AllBlocks.COPYCAT_BASE.getDefaultState());
        be.setConsumedItem(ItemStack.EMPTY);
        return InteractionResult.SUCCESS;
    }

    /** Whether connected textures may join from this block towards the other position. */
    public boolean canConnectTexturesToward(BlockAndTintGetter reader, BlockPos fromPos, BlockPos toPos,
            BlockState state) {
        return false;
    }

    public boolean isIgnoredConnectivitySide(BlockAndTintGetter reader, BlockState state, Direction face,
            BlockPos fromPos, BlockPos toPos) {
        return false;
    }

    /** The material's look on the queried face, or the block itself without a material. */
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side,
            @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
        return level.getBlockEntity(pos) instanceof CopycatBlockEntity be && be.hasCustomMaterial()
                ? be.getMaterial() : state;
    }

    /** Colours a copycat with the colour of its material; the stand-in leaves every tint white. */
    public static BlockColor wrappedColor() {
        return (state, level, pos, tintIndex) -> -1;
    }
}
