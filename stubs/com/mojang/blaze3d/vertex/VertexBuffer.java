// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** A GPU vertex buffer stand-in: takes the uploaded data and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData data) {
        data.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result indices) {
        indices.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
