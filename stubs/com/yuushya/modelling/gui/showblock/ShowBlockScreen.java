// Stand-in for com.yuushya.modelling.gui.showblock.ShowBlockScreen (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.gui.showblock;

import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShowBlockScreen extends Screen {
    private final ShowBlockEntity blockEntity;

    public ShowBlockScreen(ShowBlockEntity blockEntity) {
        super(Component.empty());
        this.blockEntity = blockEntity;
    }

    @Override
    protected void init() {
    }
}
