// Stand-in for net.minecraft.client.particle.ParticleRenderType (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = (tesselator, textures) ->
            tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);

    BufferBuilder begin(Tesselator tesselator, TextureManager textures);
}
