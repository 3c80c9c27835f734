/*
 * Starts the game through the launcher and checks that client setup registered exactly one Ponder
 * plugin for create_fire_control. It then drives that plugin as Ponder would: scenes and tags are
 * collected into fresh registration helpers, and each storyboard is programmed into its own
 * SceneBuilder. Scene ids are grouped by each builder's first component, so the final map records
 * which block owns which scenes, in registration order.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.registry.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class FireControlPonderTest {
    @Test
    void clientSetupAddsThePluginWhoseScenesAndTagBuild() {
        Launcher.start();
        List<PonderPlugin> plugins = PonderIndex.getPlugins().stream()
                .filter(plugin -> plugin.getModId().equals("create_fire_control")).toList();
        assertEquals(1, plugins.size());

        // What Ponder does with a plugin: collect its scenes and tags, then program each storyboard when shown.
        PonderSceneRegistrationHelper<ResourceLocation> scenes = new PonderSceneRegistrationHelper<>();
        PonderTagRegistrationHelper<ResourceLocation> tags = new PonderTagRegistrationHelper<>();
        plugins.getFirst().registerScenes(scenes);
        plugins.getFirst().registerTags(tags);
        Map<Object, List<String>> scenesByComponent = new LinkedHashMap<>();
        for (MultiSceneBuilder builder : scenes.getBuilders()) {
            for (MultiSceneBuilder.StoryBoardEntry entry : builder.getStoryBoards()) {
                SceneBuilder scene = new SceneBuilder();
                entry.board().program(scene, new SceneBuildingUtil());
                // A scene with no ticks or no text still builds but shows nothing; the scene id
                // labels any failure.
                assertTrue(scene.getTicks() > 0, scene.getId());
                assertFalse(scene.getTexts().isEmpty(), scene.getId());
                // Every storyboard must carry exactly the FIRE_CONTROL tag and no other.
                assertEquals(List.of(FireControlPonderPlugin.FIRE_CONTROL), entry.tags());
                scenesByComponent.computeIfAbsent(builder.getComponents().getFirst(), key -> new ArrayList<>()).add(scene.getId());
            }
        }

        // Map equality ignores key order, but each List must match element by element, so
        // reordering one block's scene registration fails here.
        assertEquals(Map.of(
                ModBlocks.STABILIZER_CONTROLLER.getId(), List.of("fire_control_architecture", "fire_control_binding",
                        "fire_control_configuration", "fire_control_operation", "fire_control_optics", "fire_control_troubleshooting"),
                ModBlocks.MZ_LOADER.getId(), List.of("mz_loader_ammunition", "mz_loader_binding", "mz_loader_cycle"),
                ModBlocks.CONNECTED_DISPLAY.getId(), List.of("connected_display_wall", "connected_display_binding",
                        "connected_display_operation")), scenesByComponent);
        assertTrue(tags.isRegistered(FireControlPonderPlugin.FIRE_CONTROL));
        // Tag members are compared as a List, so the order of the three blocks is fixed as well.
        assertEquals(List.of(ModBlocks.STABILIZER_CONTROLLER.getId(), ModBlocks.MZ_LOADER.getId(), ModBlocks.CONNECTED_DISPLAY.getId()),
                tags.getMembers(FireControlPonderPlugin.FIRE_CONTROL));
    }
}
