/*
 * Ponder plugin for the fire-control mod id. It hands scene registration to
 * FireControlPonderScenes and registers the FIRE_CONTROL tag. The tag uses the stabilizer
 * controller as its index icon and holds the stabilizer controller, the loader and the connected
 * display. Storyboards in this package refer to FIRE_CONTROL when they register.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import com.ralnevan.stabilizedturret.registry.ModBlocks;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class FireControlPonderPlugin implements PonderPlugin {
    public static final ResourceLocation FIRE_CONTROL =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "fire_control");

    @Override
    public String getModId() {
        return "create_fire_control";
    }

    @Override
    public void registerScenes(final PonderSceneRegistrationHelper<ResourceLocation> helper) {
        FireControlPonderScenes.register(helper);
    }

    @Override
    public void registerTags(final PonderTagRegistrationHelper<ResourceLocation> helper) {
        // The tag is created and added to the ponder index first; the next call then fills it with
        // the three block ids.
        helper.registerTag(FIRE_CONTROL)
                .addToIndex()
                .item(ModBlocks.STABILIZER_CONTROLLER.get(), true, true)
                .title("Fire-control systems")
                .description("Build, bind, configure and operate a complete vehicle fire-control system")
                .register();

        helper.addToTag(FIRE_CONTROL)
                .add(ModBlocks.STABILIZER_CONTROLLER.getId())
                .add(ModBlocks.MZ_LOADER.getId())
                .add(ModBlocks.CONNECTED_DISPLAY.getId());
    }
}
