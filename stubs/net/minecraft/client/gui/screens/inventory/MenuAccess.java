// Stand-in for net.minecraft.client.gui.screens.inventory.MenuAccess (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
