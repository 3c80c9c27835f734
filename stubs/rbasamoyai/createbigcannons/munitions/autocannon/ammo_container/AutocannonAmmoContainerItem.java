// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon.ammo_container;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AutocannonAmmoContainerItem extends Item {
    public AutocannonAmmoContainerItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Each lookup here gives an empty stack or 0, unlike the mod, which reads the ammunition held
     * in the container.
     */
    public static ItemStack getMainAmmoStack(ItemStack container) {
        return ItemStack.EMPTY;
    }

    public static ItemStack getTracerAmmoStack(ItemStack container) {
        return ItemStack.EMPTY;
    }

    public static int getTotalAmmoCount(ItemStack container) {
        return 0;
    }

    public static ItemStack pollItemFromContainer(ItemStack container) {
        return ItemStack.EMPTY;
    }
}
