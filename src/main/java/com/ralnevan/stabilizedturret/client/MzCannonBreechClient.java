/*
 * Declares the breech's partial models and registers its block entity renderer. The models are
 * created in static initializers, and the renderer is hooked up only when register is given the
 * mod event bus. The two frame arrays hold the same number of entries, built from one naming
 * scheme.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.renderer.MzCannonBreechRenderer;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class MzCannonBreechClient {
    /**
     * Fixes both frame arrays' length and the two-digit suffixes 00 to 12.
     */
    public static final int FRAME_COUNT = 13;

    /** Recoiling part of the breech. */
    public static final PartialModel RECOIL_BODY = PartialModel.of(
            ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "block/mz_cannon_breech/recoil"));

    public static final PartialModel[] OPENING_FRAMES = createFrames("frame");

    public static final PartialModel[] CO_FRAMES = createFrames("co_frame");

    /**
     * Must receive the mod event bus, since RegisterRenderers is fired there.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(MzCannonBreechClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModCbcContent.MZ_CANNON_BREECH_BLOCK_ENTITY.get(),
                MzCannonBreechRenderer::new);
    }

    /**
     * Example: prefix "co_frame" and index 7 give block/mz_cannon_breech/co_frame_07 in the mod
     * namespace.
     */
    private static PartialModel[] createFrames(String prefix) {
        PartialModel[] frames = new PartialModel[FRAME_COUNT];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = PartialModel.of(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "block/mz_cannon_breech/%s_%02d".formatted(prefix, index)));
        }
        return frames;
    }

    private MzCannonBreechClient() {
    }
}
