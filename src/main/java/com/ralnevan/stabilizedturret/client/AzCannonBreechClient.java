/*
 * Client-side setup for the AZ cannon breech. It registers the breech's block entity renderer on
 * the mod event bus and defines partial models for a recoil body and two 13-frame animation
 * sequences.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.renderer.AzCannonBreechRenderer;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class AzCannonBreechClient {
    public static final int FRAME_COUNT = 13;

    public static final PartialModel RECOIL_BODY = partial("recoil");
    public static final PartialModel[] CO_FRAMES = frames("co_frame");
    public static final PartialModel[] OPENING_FRAMES = frames("opening_frame");

    /**
     * Needs the mod event bus so that the listener receives the RegisterRenderers event.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(AzCannonBreechClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModCbcContent.AZ_CANNON_BREECH_BLOCK_ENTITY.get(),
                AzCannonBreechRenderer::new);
    }

    private static PartialModel[] frames(String prefix) {
        PartialModel[] frames = new PartialModel[FRAME_COUNT];
        // Indices are zero-padded to two digits, for example co_frame_00 through co_frame_12.
        for (int index = 0; index < frames.length; index++)
            frames[index] = partial("%s_%02d".formatted(prefix, index));
        return frames;
    }

    private static PartialModel partial(String name) {
        // Every model resolves under the create_fire_control namespace in the
        // block/az_cannon_breech/ folder.
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath(
                "create_fire_control", "block/az_cannon_breech/" + name));
    }

    private AzCannonBreechClient() {}
}
