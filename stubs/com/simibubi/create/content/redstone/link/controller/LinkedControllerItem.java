// Stand-in for Create's linked controller item (not served by any registry): registered under create:linked_controller;
// used in the air on the client, it turns the controller on or off there.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LinkedControllerItem extends Item {
    public LinkedControllerItem(Properties properties) {
        super(properties);
    }

    /** Registers the item, as Create does when it loads. */
    public static void register() {
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("create", "linked_controller"),
                new LinkedControllerItem(new Item.Properties()));
    }

    /** On the client a use switches the controller between active and idle. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) LinkedControllerClientHandler.MODE =
                LinkedControllerClientHandler.MODE == LinkedControllerClientHandler.Mode.ACTIVE
                        ? LinkedControllerClientHandler.Mode.IDLE : LinkedControllerClientHandler.Mode.ACTIVE;
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
