/*
 * Registers the client renderers on the mod event bus: each connected-display, engine, loader and
 * missile block entity type gets its renderer constructor. The create_fire_control block/df_26
 * model is also registered as a standalone additional model, so it is loaded and baked even though
 * it is not tied to a block state.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.renderer.AzLoaderRenderer;
import com.ralnevan.stabilizedturret.client.renderer.Df26BallisticMissileRenderer;
import com.ralnevan.stabilizedturret.client.renderer.GasTurbineRenderer;
import com.ralnevan.stabilizedturret.client.renderer.MzLoaderRenderer;
import com.ralnevan.stabilizedturret.client.renderer.TigerIEngineRenderer;
import com.ralnevan.stabilizedturret.client.renderer.Type10LoaderRenderer;
import com.ralnevan.stabilizedturret.client.renderer.Ztz99aDieselEngineRenderer;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ConnectedDisplayClientRegistration {
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Each .get() resolves the registered block entity type when the event fires, after
        // registration; the constructor reference is called with the renderer provider context.
        event.registerBlockEntityRenderer(ModBlockEntities.CONNECTED_DISPLAY.get(), ConnectedDisplayRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.IFF_TRANSPONDER.get(), IffTransponderRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GAS_TURBINE.get(), GasTurbineRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ZTZ99A_DIESEL_ENGINE.get(), Ztz99aDieselEngineRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TIGER_I_ENGINE.get(), TigerIEngineRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.MZ_LOADER.get(), MzLoaderRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.AZ_LOADER.get(), AzLoaderRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TYPE_10_LOADER.get(), Type10LoaderRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DF_26_BALLISTIC_MISSILE.get(), Df26BallisticMissileRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional event) {
        event.register(net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "create_fire_control", "block/df_26")));
    }

    private ConnectedDisplayClientRegistration() { }
}
