// Stand-in for com.github.tartaricacid.touhoulittlemaid.api.animation.ICustomAnimation (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

import java.util.HashMap;

import com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Mob;

public interface ICustomAnimation<T extends Mob> {
    default void setupRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
    }

    default void setupGeckoRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
    }

    default void setRotationAngles(T entity, HashMap<String, ? extends IModelRenderer> models, float limbSwing,
                                   float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    default void setGeckoRotationAngles(T entity, AnimatedGeoModel model, float limbSwing, float limbSwingAmount,
                                        float ageInTicks, float netHeadYaw, float headPitch) {
    }

    static BedrockPart getPartOrNull(HashMap<String, ? extends IModelRenderer> models, String name) {
        return models.get(name) instanceof BedrockPart part ? part : null;
    }
}
