/*
 * Registers the standalone block models that the diesel engine renders separately: two fan models
 * and one slice model per engine part. ModelEvent.RegisterAdditional fires on the client mod bus.
 * register adds the fans plus the slices of parts that are not occupied, so only those get loaded.
 * FANS and SLICES keep the same locations for render code to look up.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEnginePart;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class Ztz99aDieselAnimationModels {
    private Ztz99aDieselAnimationModels() { }

    public static final ModelResourceLocation[] FANS = {fan("group4"), fan("group6")};
    /**
     * Built from the enum when the class loads and indexed by ordinal. It has an entry for every
     * part, including occupied parts that register never adds.
     */
    public static final ModelResourceLocation[] SLICES = slices();

    private static ModelResourceLocation[] slices() {
        Ztz99aDieselEnginePart[] parts = Ztz99aDieselEnginePart.values();
        ModelResourceLocation[] models = new ModelResourceLocation[parts.length];
        for (Ztz99aDieselEnginePart part : parts) {
            models[part.ordinal()] = ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath(
                            "create_fire_control",
                            "block/ztz99a_diesel_engine/" + part.getSerializedName()));
        }
        return models;
    }

    private static ModelResourceLocation fan(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath(
                        "create_fire_control",
                        "block/ztz99a_diesel_engine/fan_" + name));
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterAdditional event) {
        for (ModelResourceLocation model : FANS) event.register(model);
        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            // Occupied parts are skipped, so their SLICES entries name models that are never
            // registered.
            if (!part.isOccupied()) {
                event.register(SLICES[part.ordinal()]);
            }
        }
    }
}
