// Stand-in for Drive By Wire's controller hub (not served by any registry): registered under drivebywire:controller_hub;
// Create's linked controller used on it is bound to it, the hub's position kept in the item's DriveByWireHub tag.
package edn.stratodonut.drivebywire.block;

import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ControllerHubBlock extends Block {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("drivebywire", "controller_hub");

    public ControllerHubBlock(Properties properties) {
        super(properties);
    }

    /** Registers the hub, as Drive By Wire does when it loads. */
    public static void register() {
        BuiltInRegistries.BLOCK.register(ID, new ControllerHubBlock(Properties.of()));
    }

    /** A linked controller used on the hub is bound to it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof LinkedControllerItem))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong("DriveByWireHub", pos.asLong()));
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
