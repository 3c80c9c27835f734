package com.ralnevan.stabilizedturret.client.compat;

import com.mojang.blaze3d.vertex.BufferUploader;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

/** Binds a framebuffer and viewport for thermal rendering and restores the previous bindings on close. */
public final class ThermalFramebufferScope implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so these values are the bindings from
     * before the switch.
     */
    private final int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
    private final int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int vertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
    private final int arrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
    private final int[] viewport = new int[4];

    public ThermalFramebufferScope(int framebuffer, int width, int height) {
        // Clears BufferUploader's record of the bound buffer, so the next draw binds its own
        // instead of relying on stale state.
        BufferUploader.invalidate();
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        // GL_FRAMEBUFFER binds both read and draw targets. close restores each of them separately.
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        GL11C.glViewport(0, 0, width, height);
    }

    @Override
    public void close() {
        BufferUploader.invalidate();
        /* Restore the previous vertex array so later draws don't use one bound inside this scope. */
        GL30C.glBindVertexArray(vertexArray);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, arrayBuffer);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }
}
