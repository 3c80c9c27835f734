// Stand-in for Create's SeatBlock (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A seat of one colour; entities sit on it through a {@link SeatEntity}, players by right-clicking it. */
public class SeatBlock extends Block {
    protected final DyeColor color;

    public SeatBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    /** A right-click that is not sneaking sits the player down. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        sitDown(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Spawns a seat entity at pos and makes the entity ride it. */
    public static void sitDown(Level world, BlockPos pos, Entity entity) {
        if (world.isClientSide) return;
        SeatEntity seat = new SeatEntity(world);
        seat.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        world.addFreshEntity(seat);
        entity.startRiding(seat, true);
    }
}
