// Stand-in for com.yuushya.modelling.gui.itemblock.ItemBlockScreen (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.gui.itemblock;

import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ItemBlockScreen extends Screen {
    private final ItemBlockEntity blockEntity;

    public ItemBlockScreen(ItemBlockEntity blockEntity) {
        super(Component.empty());
        this.blockEntity = blockEntity;
    }

    @Override
    protected void init() {
    }
}
