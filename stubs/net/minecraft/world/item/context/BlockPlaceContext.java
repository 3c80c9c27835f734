// Stand-in for Minecraft's BlockPlaceContext (not served by any registry): where a block would be placed by a use.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    /** A context for placing at the given position as if clicking the face opposite the direction. */
    public static BlockPlaceContext at(BlockPlaceContext context, BlockPos pos, Direction direction) {
        return new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(new net.minecraft.world.phys.Vec3(pos.getX() + 0.5 + direction.getStepX() * 0.5,
                        pos.getY() + 0.5 + direction.getStepY() * 0.5, pos.getZ() + 0.5 + direction.getStepZ() * 0.5),
                        direction, pos, false));
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    public Direction getNearestLookingDirection() {
        // Takes the reordered array, so it can give the opposite of the clicked face. Minecraft's
        // version returns the player's nearest looking direction without that reordering.
        return getNearestLookingDirections()[0];
    }

    /** Directions ordered by how closely the player looks along them. */
    public Direction[] getNearestLookingDirections() {
        Player player = getPlayer();
        if (player == null) return new Direction[]{Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP};
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        Direction[] directions = Direction.values().clone();
        java.util.Arrays.sort(directions, java.util.Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        if (!replaceClicked) {
            Direction face = getClickedFace();
            int index = 0;
            while (index < directions.length && directions[index] != face.getOpposite()) index++;
            if (index > 0 && index < directions.length) {
                System.arraycopy(directions, 0, directions, 1, index);
                directions[0] = face.getOpposite();
            }
        }
        return directions;
    }
}
