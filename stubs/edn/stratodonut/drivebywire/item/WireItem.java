// Stand-in for Drive By Wire's wire item (not served by any registry): registered under drivebywire:wire; a click with it
// selects a wire source on the client. The wiring of sinks that follows is not stood in.
package edn.stratodonut.drivebywire.item;

import edn.stratodonut.drivebywire.client.ClientWireNetworkHandler;
import edn.stratodonut.drivebywire.wire.MultiChannelWireSource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class WireItem extends Item {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("drivebywire", "wire");

    public WireItem(Properties properties) {
        super(properties);
    }

    /** Registers the wire, as Drive By Wire does when it loads. */
    public static void register() {
        BuiltInRegistries.ITEM.register(ID, new WireItem(new Item.Properties()));
    }

    /** A click on a wire source selects it on the client; a sneaking click drops the selection. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        boolean clear = player != null && player.isShiftKeyDown();
        if (!clear && !(level.getBlockState(context.getClickedPos()).getBlock() instanceof MultiChannelWireSource))
            return InteractionResult.PASS;
        if (level.isClientSide) {
            if (clear) ClientWireNetworkHandler.clearSource();
            else ClientWireNetworkHandler.selectSource(context.getClickedPos());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
