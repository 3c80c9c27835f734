/*
 * Registers the client side of the polyhedron block on the mod event bus: its baked model wrapper,
 * block colour handler and menu screen, and the handler PolyPackets calls with results.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyPackets;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "create_fire_control", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PolyClient {
    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // Wrap the armor block's baked model so it renders through PolyModel.
        event.getModels().replaceAll((id, model) ->
                id.id().equals(Copypoly.ARMOR_ID) ? new PolyModel(model) : model);
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Block event) {
        // Reuses Create's copycat colour handler for the polyhedron block.
        event.register(CopycatBlock.wrappedColor(), Copypoly.POLY.get());
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Each opened menu of this type gets a new PolyScreen.
        event.register(Copypoly.MENU.get(),
                (menu, inventory, title) -> new PolyScreen(menu, inventory, title));
        // A result reaches the open screen only if it is a PolyScreen for the same menu id;
        // otherwise it is dropped.
        PolyPackets.clientResult = r -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof PolyScreen s && s.getMenu().containerId == r.menu()) {
                s.result(r.error());
            }
        };
    }

}
