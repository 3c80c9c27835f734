/*
 * Registers a client reload listener that clears the structure hull cache and increments a
 * generation counter on each resource reload, so holders of preview data can compare generation()
 * values to detect changed models.
 */
package com.ralnevan.stabilizedturret.client.preview;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PreviewModelResources {
    /**
     * Starts at 0 and rises by one per reload.
     */
    private static int generation;

    public static int generation() { return generation; }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            StructureHullCache.clear();
            generation++;
        });
    }

    private PreviewModelResources() {}
}
