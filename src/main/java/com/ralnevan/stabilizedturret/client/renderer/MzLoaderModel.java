/*
 * GeckoLib model for the loader: it names the geometry, texture and animation resources, and each
 * frame it hides the shell and propellant bones of empty slots and turns the wheel bone. Bit i of
 * the block entity's getSlots mask controls both SHELL_BONES[i] and PROP_CHARGE_BONES[i], so the
 * two 24-entry arrays must stay the same length and order. MzLoaderRenderer builds its name lookup
 * from these same arrays.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class MzLoaderModel extends GeoModel<MzLoaderBlockEntity> {
    /**
     * The wheel's base yaw in degrees, before the slot step and swing are added.
     */
    public static final float WHEEL_BIND_DEG = 105f;
    public static final double CENTER_X = 0.0;
    public static final double CENTER_Z = -16.0;

    @Override
    public ResourceLocation getModelResource(MzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "geo/mz_loader.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "textures/block/mz_loader.png");
    }

    @Override
    public ResourceLocation getAnimationResource(MzLoaderBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "animations/mz_loader.animation.json");
    }

    /**
     * The array position is the slot bit; for example, bit 0 is APFSDS3 and bit 23 is APFSDS20.
     */
    public static final String[] SHELL_BONES = {
        "APFSDS3", "APFSDS19", "APFSDS17", "APFSDS16", "APFSDS15", "APFSDS14",
        "APFSDS13", "APFSDS12", "APFSDS11", "APFSDS10", "APFSDS9", "APFSDS8",
        "APFSDS7", "APFSDS6", "APFSDS5", "APFSDS4", "APFSDS2",
        "APFSDS26", "APFSDS25", "APFSDS24", "APFSDS23", "APFSDS22",
        "APFSDS21", "APFSDS20"
    };

    public static final String[] PROP_CHARGE_BONES = {
        "Propellant", "Propellant18", "Propellant16", "Propellant15",
        "Propellant14", "Propellant13", "Propellant12", "Propellant11",
        "Propellant10", "Propellant9", "Propellant8", "Propellant7",
        "Propellant6", "Propellant5", "Propellant4", "Propellant3",
        "Propellant2", "Propellant25", "Propellant24", "Propellant23",
        "Propellant22", "Propellant21", "Propellant20", "Propellant19"
    };

    @Override
    public void setCustomAnimations(MzLoaderBlockEntity animatable, long instanceId,
                                     AnimationState<MzLoaderBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        int slots = animatable.getSlots();
        for (int i = 0; i < SHELL_BONES.length; i++) {
            // Only the first 24 bits are read; any higher bits in the mask are ignored.
            boolean filled = (slots & (1 << i)) != 0;
            final int idx = i;
            // Both states are set here, so a bone hidden for an empty slot shows again once the
            // slot is filled.
            getBone(SHELL_BONES[idx]).ifPresent(bone -> bone.setHidden(!filled));
            getBone(PROP_CHARGE_BONES[idx]).ifPresent(bone -> bone.setHidden(!filled));
        }

        // Turn the wheel bone by the bind angle plus the current slot and swing.
        float yawDeg = WHEEL_BIND_DEG
            + animatable.getWheelIndex() * 15.0f
            + animatable.getWheelSwingDegrees();
        // The yaw is negated when converted; for example, wheel index 2 with no swing gives 135
        // degrees, which is about -2.356 radians on bone "1".
        float yawRad = (float) -Math.toRadians(yawDeg);
        getBone("1").ifPresent(bone -> bone.setRotY(yawRad));
    }

}
