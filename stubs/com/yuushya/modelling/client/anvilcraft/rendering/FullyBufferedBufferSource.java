// Stand-in for com.yuushya.modelling.client.anvilcraft.rendering.FullyBufferedBufferSource (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.client.anvilcraft.rendering;

import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Collects geometry per render type for a later upload; the stand-in collects nothing. */
public class FullyBufferedBufferSource implements MultiBufferSource, AutoCloseable {
    public VertexConsumer getBuffer(RenderType renderType) {
        return null;
    }

    public void upload(Function<RenderType, VertexBuffer> vertexBuffers,
                       Function<RenderType, ByteBufferBuilder> byteBuffers,
                       Consumer<Runnable> uploads) {
    }

    @Override
    public void close() {
    }
}
