/*
 * Registers client-side rendering for the controller content on the mod event bus. This covers a
 * block entity renderer for the wireless lectern controller, additional keyboard models with their
 * reload listener, and item extensions for the wireless controller. The item extensions create one
 * KeyboardControllerRenderer on first request and reuse it. They also move the held item while
 * WirelessControllerClient reports a positive centering progress for that stack.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ControllerClientRegistration {
    @SubscribeEvent
    public static void lecternRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.WIRELESS_LECTERN_CONTROLLER.get(), WirelessLecternControllerRenderer::new);
    }

    @SubscribeEvent
    public static void keyboardModels(ModelEvent.RegisterAdditional event) {
        KeyboardControllerModel.register(event);
    }

    @SubscribeEvent
    public static void keyboardReload(RegisterClientReloadListenersEvent event) {
        KeyboardControllerModel.reloadListener(event);
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Created on the first getCustomRenderer call rather than during registration, then
            // reused for every later render.
            private BlockEntityWithoutLevelRenderer renderer;

            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new KeyboardControllerRenderer();
                }
                return this.renderer;
            }

            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack, float partialTick, float equipProgress, float swingProgress) {
                double progress = WirelessControllerClient.modelCenterProgress(stack);
                // Returning false keeps the normal hand placement, so nothing is shifted at zero
                // or negative progress.
                if (progress <= 0) {
                    return false;
                } else {
                    // Slide the held controller from the hand side toward the view center as progress grows
                    double side = arm == HumanoidArm.RIGHT ? 1 : -1;
                    // At progress 0 a right hand is offset by (0.56, -0.52, -0.72). At progress 1
                    // the sideways part is 0 and the item sits at (0, -0.63, -1.0). Returning true
                    // replaces the default hand transform.
                    pose.translate(side * 0.56 * (1 - progress), -0.52 - 0.11 * progress, -0.72 - 0.28 * progress);
                    return true;
                }
            }
        }, ModItems.WIRELESS_CONTROLLER.get());
    }
}
