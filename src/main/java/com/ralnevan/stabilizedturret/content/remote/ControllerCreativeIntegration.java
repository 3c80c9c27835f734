/*
 * Adds the wireless signal processor item to each creative tab whose registry id has the
 * drivebywire namespace. Nothing is added to any tab unless ControllerWireBridge reports that it
 * is available.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "create_fire_control", bus = EventBusSubscriber.Bus.MOD)
public final class ControllerCreativeIntegration {
    @SubscribeEvent
    public static void tab(BuildCreativeModeTabContentsEvent event) {
        if (!ControllerWireBridge.available()) {
            return;
        }
        // A tab with no registry id is skipped by the null check below.
        ResourceLocation id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(event.getTab());
        if (id != null && id.getNamespace().equals("drivebywire")) {
            event.accept(ModItems.WIRELESS_SIGNAL_PROCESSOR.get());
        }
    }
}
