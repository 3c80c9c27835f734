/*
 * GeckoLib model for the loader block entity; its geometry, texture and animation files sit under
 * the "create_fire_control" namespace. After the base animation pass, setCustomAnimations hides
 * each shell bone whose bit in the loader's slot mask is clear. Bit i belongs to SHELL_BONES[i],
 * the same mapping the loader renderer reads.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class Type10LoaderModel extends GeoModel<Type10LoaderBlockEntity> {
    /**
     * Names are used verbatim as bone lookups. Entry i maps to bit i of getSlots(), so the 13
     * entries use bits 0 to 12.
     */
    public static final String[] SHELL_BONES = {
            "APFSDS-1", "APFSDS-2", "APFSDS-3", "APFSDS-4", "APFSDS-5",
            "APFSDS-6", "APFSDS-7", "APFSDS-8", "APFSDS-9", "APFSDS-10",
            "APFSDS-11", "APFSD-12", "APFSDS13"
    };

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", path);
    }

    @Override
    public ResourceLocation getModelResource(Type10LoaderBlockEntity loader) {
        return resource("geo/type_10_loader.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(Type10LoaderBlockEntity loader) {
        return resource("textures/block/type_10_loader.png");
    }

    @Override
    public ResourceLocation getAnimationResource(Type10LoaderBlockEntity loader) {
        return resource("animations/type_10_loader.animation.json");
    }

    @Override
    public void setCustomAnimations(
            Type10LoaderBlockEntity loader,
            long instanceId,
            AnimationState<Type10LoaderBlockEntity> state
    ) {
        // The base call runs first, so the visibility and reset below override whatever it set on
        // these bones.
        super.setCustomAnimations(loader, instanceId, state);

        for (int i = 0; i < SHELL_BONES.length; i++) {
            int slot = i;
            // getBone returns an Optional, so a name absent from the geometry is skipped. The loop
            // index is copied into slot so the lambda can capture it.
            getBone(SHELL_BONES[i]).ifPresent(bone -> {
                // With a slot mask of 0b101, bones 0 and 2 are shown and all others are hidden.
                boolean occupied = (loader.getSlots() & (1 << slot)) != 0;
                bone.setHidden(!occupied);
                // With no animation playing, each shell bone's position offset and scale return to
                // rest values instead of keeping the last animated ones.
                if (!loader.isAnimationPlaying()) {
                    bone.setPosX(0.0F);
                    bone.setPosY(0.0F);
                    bone.setPosZ(0.0F);
                    bone.setScaleX(1.0F);
                    bone.setScaleY(1.0F);
                    bone.setScaleZ(1.0F);
                }
            });
        }
    }
}
