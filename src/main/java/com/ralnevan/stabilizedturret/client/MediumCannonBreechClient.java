/*
 * Registers client renderers for the medium cannon breech block entity and for two medium-cannon
 * projectile entity types. It also holds the partial models for the breech's recoiling and moving
 * parts. register must be given the mod event bus so registerRenderers receives
 * EntityRenderersEvent.RegisterRenderers.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.renderer.MediumCannonBreechRenderer;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonProjectileRenderer;

public final class MediumCannonBreechClient {
    /**
     * Partial models loaded from the create_fire_control namespace for the breech's recoil body
     * and moving block.
     */
    public static final PartialModel RECOIL_BODY = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_fire_control",
            "block/medium_cannon_breech/recoil"));
    public static final PartialModel MOVING_BREECH = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_fire_control",
            "block/medium_cannon_breech/moving"));

    public static void register(IEventBus modBus) {
        modBus.addListener(MediumCannonBreechClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw casts drop the registered types' generic parameters so the renderer constructor
        // references fit; both projectile types share MediumcannonProjectileRenderer.
        event.registerBlockEntityRenderer((BlockEntityType) ModCbcContent.MEDIUM_CANNON_BREECH_BLOCK_ENTITY.get(),
                MediumCannonBreechRenderer::new);
        event.registerEntityRenderer((EntityType) ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get(),
                MediumcannonProjectileRenderer::new);
        event.registerEntityRenderer((EntityType) ModCbcContent.ANNIHILATION_MEDIUM_CANNON_PROJECTILE.get(),
                MediumcannonProjectileRenderer::new);
    }

    /**
     * Holds only static members, so it cannot be instantiated.
     */
    private MediumCannonBreechClient() {}
}
