// Stand-in for Create's ContraptionEntityRenderer (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renderer of contraption entities; the stand-in draws nothing of its own. */
public class ContraptionEntityRenderer<C extends AbstractContraptionEntity> extends EntityRenderer<C> {
    public ContraptionEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(C entity) {
        return null;
    }

    /** The cached buffer of one render layer of the contraption's blocks. */
    protected static SuperByteBuffer getBuffer(Contraption contraption, VirtualRenderWorld renderWorld,
            RenderType renderType) {
        return new SuperByteBuffer();
    }
}
