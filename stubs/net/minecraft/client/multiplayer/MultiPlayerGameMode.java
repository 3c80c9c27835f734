// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Client-side interaction requests; block right-clicks and menu button clicks reach the server, other interactions report PASS. */
public class MultiPlayerGameMode {
    public void stopDestroyBlock() {
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * A right-click on a block: the client runs it on its own level first (the right-click event, the block's use
     * unless sneaking with an item, then the held item's), then the click goes to the server, which runs it there.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useOnClient(player, hand, hit);
        ServerPlayer server = NetworkRegistry.connectedPlayer();
        NetworkRegistry.sendHostPacket(server, PacketFlow.SERVERBOUND,
                () -> server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit));
        return result;
    }

    private static InteractionResult useOnClient(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemInteractionResult used = state.useItemOn(stack, player.level(), player, hand, hit);
            if (used.consumesAction()) return used.result();
            if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(player.level(), player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Sends the click to the server, as the host's button-click packet does. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = NetworkRegistry.connectedPlayer();
        NetworkRegistry.sendHostPacket(player, PacketFlow.SERVERBOUND,
                () -> player.connection.handleContainerButtonClick(containerId, buttonId));
    }
}
