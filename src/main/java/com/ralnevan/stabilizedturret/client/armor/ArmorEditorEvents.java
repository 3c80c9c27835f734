/*
 * Routes client events to whichever ArmorMeshScreen is open. After each level render it passes
 * that frame's camera matrices, camera position, partial tick and screen size to the screen's
 * view. It forwards movement input to the view, and while the view is active it hides the held
 * hand and the local player's first-person body. The nested class registers the two menu screens
 * on the mod bus, binds blueprint and preference hooks to ClientVisualConfig, and registers the
 * view's shader. blueprintImportRejected is a plain static entry that passes an import error to an
 * open ArmorBlueprintScreen.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.client.ClientVisualConfig;
import com.ralnevan.stabilizedturret.copypoly.client.ArmorEditorView;
import com.ralnevan.stabilizedturret.copypoly.client.EditorBlueprints;
import com.ralnevan.stabilizedturret.copypoly.client.EditorPreferences;
import com.ralnevan.stabilizedturret.registry.PolyArmorMenus;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ArmorEditorEvents {
    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage passes, so capture runs once per rendered frame and only
        // while an ArmorMeshScreen is the current screen.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                && Minecraft.getInstance().screen instanceof ArmorMeshScreen screen) {
            screen.view.capture(event.getModelViewMatrix(), event.getProjectionMatrix(),
                    event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(true),
                    screen.width, screen.height);
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Input is forwarded whenever the screen is open, even when the view is not active.
        if (Minecraft.getInstance().screen instanceof ArmorMeshScreen screen) screen.view.movement(event.getInput());
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (Minecraft.getInstance().screen instanceof ArmorMeshScreen screen && screen.view.active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void player(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own model is touched, and only while an ArmorMeshScreen is open
        // with an active view.
        if (event.getEntity() != mc.player || !(mc.screen instanceof ArmorMeshScreen screen) || !screen.view.active()) return;
        // Third-person perspective must keep rendering the body. Only hide first-person.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(mc.player.getEyePosition()) < 1.0) {
            // A squared distance below 1.0 means the camera is within one block of the eyes. A
            // third-person camera four blocks back gives 16.0, so its body keeps rendering.
            event.setCanceled(true);
        }
    }

    /**
     * Not an event handler. If any other screen is open, the error is dropped.
     */
    public static void blueprintImportRejected(int menu, String error) {
        if (Minecraft.getInstance().screen instanceof ArmorBlueprintScreen screen) {
            screen.importRejected(menu, error);
        }
    }

    /**
     * Registration events fire on the mod bus, so these handlers need their own subscriber class.
     */
    @EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(PolyArmorMenus.EDITOR.get(), (menu, inventory, title) ->
                    new ArmorMeshScreen(menu, inventory, title));
            event.register(PolyArmorMenus.GROUP_EDITOR.get(), (menu, inventory, title) ->
                    new ArmorGroupScreen(menu, inventory, title));
            EditorBlueprints.bind(ArmorBlueprintScreen::forShape);
            // Each method reference is matched to the parameter types of bind, so the same name
            // can resolve to two different overloads.
            EditorPreferences.bind(ClientVisualConfig::armorEditorXray,
                    ClientVisualConfig::armorEditorXray);
            EditorPreferences.bindGroupTextures(ClientVisualConfig::armorGroupTextures,
                    ClientVisualConfig::armorGroupTextures);
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // An IOException from loading the shader is passed out to the event.
            ArmorEditorView.registerShader(event);
        }
    }

    private ArmorEditorEvents() {}
}
