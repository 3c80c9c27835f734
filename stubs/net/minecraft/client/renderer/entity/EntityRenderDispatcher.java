// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** No entity renderers are registered: every entity gets a renderer that draws nothing. */
public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> fallback = new EntityRenderer<>(new EntityRendererProvider.Context()) {
        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            return TextureAtlas.LOCATION_BLOCKS;
        }
    };

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return fallback;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        pose.translate(x, y, z);
        getRenderer(entity).render(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }
}
