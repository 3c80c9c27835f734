// Stand-in for Create's SeatBlock (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A seat of one colour; entities sit on it through a {@link SeatEntity}. */
public class SeatBlock extends Block {
    protected final DyeColor color;

    public SeatBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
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
