/*
 * Adds the fire-control ponder plugin to the ponder index during client setup, inside enqueueWork.
 * The static flag keeps the plugin from being added twice if the handler runs more than once.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import net.createmod.ponder.foundation.PonderIndex;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "create_fire_control", bus = EventBusSubscriber.Bus.MOD)
public final class FireControlPonderRegistration {
    private static boolean registered;

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Set inside the queued task, just before the plugin is added, so any later run
            // returns at once.
            if (registered) return;
            registered = true;
            PonderIndex.addPlugin(new FireControlPonderPlugin());
        });
    }

    /**
     * Only holds static members and is never instantiated.
     */
    private FireControlPonderRegistration() {
    }
}
