/*
 * Describes the loader's animated model and updates its bones once per frame. The resource getters
 * return fixed asset locations. setCustomAnimations runs after the base animation and does three
 * things: it shows or hides each ammo slot's bones from the block entity's slot bitmask, it sets
 * the carousel offset rotation from the wheel index and busy state, and while idle it resets ammo
 * bone position and scale. The three ammo bone arrays are parallel: entry i in each stands for bit
 * i of the slot mask. AzLoaderRenderer reuses these arrays.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class AzLoaderModel extends GeoModel<AzLoaderBlockEntity> {

    /**
     * The renderer moves the model by minus these values after rotating it, so zero means no
     * shift.
     */
    public static final double CENTER_X = 0;
    public static final double CENTER_Z = 0;

    @Override
    public ResourceLocation getModelResource(AzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "geo/az_loader.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "textures/block/az_loader.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "animations/az_loader.animation.json");
    }

    /**
     * There are 24 shell bones, one for each bit 0 to 23 of the slot mask. Entry i lines up with
     * entry i of the propellant and casing arrays.
     */
    public static final String[] SHELL_BONES = {
            "APFSDS2","APFSDS3","APFSDS4","APFSDS5","APFSDS6","APFSDS7","APFSDS8","APFSDS9",
            "APFSDS10","APFSDS11","APFSDS12","APFSDS13","APFSDS14","APFSDS15","APFSDS16",
            "APFSDS17","APFSDS18","APFSDS19","APFSDS20","APFSDS21","APFSDS22","APFSDS23",
            "APFSDS24","APFSDS25"};

    /**
     * A 15-degree base angle in radians, added to the wheel rotation when the carousel is idle.
     */
    private static final float CAROUSEL_BIND_ROTATION = (float) Math.toRadians(15.0);
    /**
     * Order matters more than names here: slot 0 pairs APFSDS2 with Propellant19, and slot 18
     * pairs APFSDS20 with Propellant20.
     */
    public static final String[] PROP_CHARGE_BONES = {
            "Propellant19","Propellant2","Propellant3","Propellant4","Propellant5","Propellant6",
            "Propellant7","Propellant8","Propellant9","Propellant10","Propellant11","Propellant12",
            "Propellant13","Propellant14","Propellant15","Propellant16","Propellant17","Propellant18",
            "Propellant20","Propellant21","Propellant22","Propellant23","Propellant24","Propellant25"};
    public static final String[] CASING_BONES = {
            "Shell_casing19","Shell_casing2","Shell_casing3","Shell_casing4","Shell_casing5","Shell_casing6",
            "Shell_casing7","Shell_casing8","Shell_casing9","Shell_casing10","Shell_casing11","Shell_casing12",
            "Shell_casing13","Shell_casing14","Shell_casing15","Shell_casing16","Shell_casing17","Shell_casing18",
            "Shell_casing20","Shell_casing21","Shell_casing22","Shell_casing23","Shell_casing24","Shell_casing25"};

    @Override
    public void setCustomAnimations(AzLoaderBlockEntity animatable, long instanceId,
                                    AnimationState<AzLoaderBlockEntity> animationState) {
        // The base animation is applied first, so every visibility and transform set below
        // overrides the animation for this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);

        int slots = animatable.getSlots();
        for (int i = 0; i < SHELL_BONES.length; i++) {
            // Bit i of the mask decides the slot. For example, slots = 0b101 shows slots 0 and 2
            // and hides slot 1. A bone missing from the model is skipped.
            boolean visible = (slots & (1 << i)) != 0;
            int index = i;
            getBone(SHELL_BONES[i]).ifPresent(bone -> bone.setHidden(!visible));
            getBone(PROP_CHARGE_BONES[index]).ifPresent(bone -> bone.setHidden(!visible));
            // Casings stay visible whether or not their slot is filled.
            getBone(CASING_BONES[index]).ifPresent(bone -> bone.setHidden(false));
        }

        // While busy the offset follows the wheel index directly; when idle it compensates the
        // carousel's animated rotation so the carousel rests at the bind rotation plus the wheel index.
        getBone("Artillery shell placement position").ifPresent(carousel ->
                getBone("AZ_carousel_offset").ifPresent(offset -> {
                    // Each wheel step is 15 degrees. For example, wheel index 3 gives 45 degrees,
                    // in radians.
                    float rotation = (float) Math.toRadians(animatable.getWheelIndex() * 15.0f);
                    if (animatable.isBusy()) {
                        offset.setRotY(rotation);
                    } else {
                        float targetWorld = CAROUSEL_BIND_ROTATION + rotation;
                        // Subtracting the carousel's current animated angle makes the two angles
                        // add up to the target. For example, bind 15 plus index 3 (45) gives a
                        // target of 60; with the carousel at 10 degrees the offset is set to 50.
                        offset.setRotY(targetWorld - carousel.getRotY());
                    }
                }));

        // Placement carriers 2-25 are always shown.
        for (int index = 2; index <= 25; index++) {
            getBone("Armor-piercing_projectile_placement" + index)
                    .ifPresent(bone -> bone.setHidden(false));
            getBone("Placement_of_propellant" + index)
                    .ifPresent(bone -> bone.setHidden(false));
        }
        // Busy frames keep whatever position and scale the animation gave the ammo bones. Idle
        // frames put all of them back to neutral.
        if (!animatable.isBusy()) {
            // Reset the position and scale of every ammo bone while idle.
            for (int i = 0; i < SHELL_BONES.length; i++) {
                resetAnimatedAmmoBone(SHELL_BONES[i]);
                resetAnimatedAmmoBone(PROP_CHARGE_BONES[i]);
                resetAnimatedAmmoBone(CASING_BONES[i]);
            }
        }
    }

    /**
     * Sets a bone to zero position and unit scale, and does nothing if the model has no bone by
     * that name.
     */
    private void resetAnimatedAmmoBone(String name) {
        getBone(name).ifPresent(bone -> {
            bone.setPosX(0);
            bone.setPosY(0);
            bone.setPosZ(0);
            bone.setScaleX(1);
            bone.setScaleY(1);
            bone.setScaleZ(1);
        });
    }
}
