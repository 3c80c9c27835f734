/*
 * Client setup for the Type 10 cannon breech: register adds a listener that binds the breech block
 * entity type to its renderer, and the two partial models are loaded from the create_fire_control
 * namespace.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.renderer.Type10CannonBreechRenderer;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class Type10CannonBreechClient {
    public static final PartialModel BODY = partial("body"), SLIDING_BLOCK = partial("sliding_block");

    public static void register(IEventBus bus) {
        bus.addListener(Type10CannonBreechClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Casting to the raw type drops the type argument from the registered block entity type.
        event.registerBlockEntityRenderer((BlockEntityType) ModCbcContent.TYPE_10_CANNON_BREECH_BLOCK_ENTITY.get(),
                Type10CannonBreechRenderer::new);
    }

    private static PartialModel partial(String name) {
        // This resolves to block/type_10_cannon_breech/ followed by the name, such as body or
        // sliding_block.
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                "block/type_10_cannon_breech/" + name));
    }

    private Type10CannonBreechClient() {
    }
}
