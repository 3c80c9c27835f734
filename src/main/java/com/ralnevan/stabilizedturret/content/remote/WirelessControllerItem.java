/*
 * Item form of the wireless controller: it shows three grey tooltip hints and passes both kinds of
 * use to ControllerSessions.use on the server. Use on a block passes the clicked position, while
 * use in the air passes null, so ControllerSessions can tell the two apart.
 */
package com.ralnevan.stabilizedturret.content.remote;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class WirelessControllerItem extends Item {
    public WirelessControllerItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("remote.create_fire_control.item_hint").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("remote.create_fire_control.item_hint_config").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("remote.create_fire_control.item_hint_lectern").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server side opens a session; the client still gets sidedSuccess, so the hand
        // swings without running the session logic twice.
        if (player instanceof ServerPlayer serverPlayer) ControllerSessions.use(serverPlayer, hand, null);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The clicked block is passed on so ControllerSessions can act on it, for example a
        // lectern or terminal; success is reported whatever the session does with it.
        if (context.getPlayer() instanceof ServerPlayer player)
            ControllerSessions.use(player, context.getHand(), context.getClickedPos());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
