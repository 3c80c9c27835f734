// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent (not served by any registry): posted on the game bus as an item's tooltip is built.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /** The player may be null, e.g. while tooltips are built during loading. */
    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = list;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The mutable lines of the tooltip. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
