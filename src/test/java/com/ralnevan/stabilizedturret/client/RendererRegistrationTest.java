/*
 * Verifies the client renderer registrations captured from the loading events. Each registered
 * entity type, and each block entity whose block has a state rendered as ENTITYBLOCK_ANIMATED,
 * must have a renderer provider, and every provider must build a non-null renderer. The folding
 * magazine's custom item renderer must also emit vertices. Missing registrations are gathered into
 * one list so a single failure names all of them, and CountingBuffers takes the place of the
 * buffer source to count the item renderer's output.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.ralnevan.stabilizedturret.registry.ModItems;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.junit.jupiter.api.Test;

class RendererRegistrationTest {
    @Test
    void everyEntityAndEveryBlockEntityDrawnByItsRendererHasOneRegistered() {
        Launcher.Instance game = Launcher.start();
        var renderers = (EntityRenderersEvent.RegisterRenderers) game.loadingEvents.get(EntityRenderersEvent.RegisterRenderers.class);
        Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = renderers.getEntityRenderers();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = renderers.getBlockEntityRenderers();

        // The game needs a renderer for every entity type; a missing one fails the first time such an entity shows up.
        List<String> missing = new ArrayList<>();
        // getOrDefault lets the check pass with nothing to compare when the harness recorded no
        // entity types.
        game.registered.getOrDefault(Registries.ENTITY_TYPE, Map.of()).forEach((id, type) -> {
            if (!entityRenderers.containsKey(type)) missing.add("entity " + id);
        });
        // A block that is not drawn as a model is drawn by its block entity's renderer only.
        game.registered.get(Registries.BLOCK_ENTITY_TYPE).forEach((id, type) -> {
            // A block entity type can serve several blocks, and each is checked, so one type may
            // add its name to missing more than once.
            for (Block block : ((BlockEntityType<?>) type).getValidBlocks()) {
                // A block counts as renderer-drawn if any of its possible states uses
                // ENTITYBLOCK_ANIMATED, not only the default state.
                boolean drawnByRenderer = block.getStateDefinition().getPossibleStates().stream()
                        .anyMatch(state -> state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED);
                if (drawnByRenderer && !blockEntityRenderers.containsKey(type)) missing.add("block entity " + id);
            }
        });
        // Comparing against an empty list prints every missing name on failure.
        assertEquals(List.of(), missing);

        // Each registered provider builds its renderer.
        blockEntityRenderers.forEach((type, provider) ->
                assertNotNull(provider.create(new BlockEntityRendererProvider.Context()), BlockEntityType.getKey(type).toString()));
        entityRenderers.forEach((type, provider) ->
                assertNotNull(provider.create(new EntityRendererProvider.Context()), type.toString()));
        // At least ten block entity renderers must be registered, a floor that catches
        // registrations going missing as a group.
        assertTrue(blockEntityRenderers.size() >= 10, blockEntityRenderers.size() + " block entity renderers");

        // Items drawn by a custom renderer: the folding magazine draws its geometry into the buffers.
        var extensions = ((RegisterClientExtensionsEvent) game.loadingEvents.get(RegisterClientExtensionsEvent.class)).getItemExtensions();
        // The magazine is looked up by its id in the harness's record of registered items.
        Item magazine = (Item) game.registered.get(Registries.ITEM)
                .get(ResourceLocation.fromNamespaceAndPath("create_fire_control", "folding_magazine"));
        IClientItemExtensions magazineExtensions = extensions.get(magazine);
        assertNotNull(magazineExtensions, "folding magazine item extensions");
        // The wireless controller only needs its extensions present; its renderer is not run.
        assertNotNull(extensions.get(ModItems.WIRELESS_CONTROLLER.get()), "wireless controller item extensions");
        CountingBuffers buffers = new CountingBuffers();
        // Renders in the GUI display context with a fresh pose stack; any vertex reaching the
        // buffers shows that geometry was emitted.
        magazineExtensions.getCustomRenderer().renderByItem(new ItemStack(magazine), ItemDisplayContext.GUI, new PoseStack(),
                buffers, 0xF000F0, 0);
        assertTrue(buffers.vertices > 0, "the magazine item drew nothing");
    }

    /** Buffers that count the vertices drawn into them. */
    static final class CountingBuffers implements MultiBufferSource, VertexConsumer {
        /**
         * Counts addVertex calls only; the colour, UV, light and normal setters return the
         * consumer without recording anything.
         */
        int vertices;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Every render type maps to this same consumer, so all layers add to one count.
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
