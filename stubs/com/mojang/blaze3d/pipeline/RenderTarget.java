// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** Holds its size and flags; no framebuffer is created. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId = -1;
    public final boolean useDepth;
    private boolean stencil;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {
    }

    public void clear(boolean clearError) {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void enableStencil() {
        stencil = true;
    }

    public boolean isStencilEnabled() {
        return stencil;
    }

    public int getDepthTextureId() {
        return 0;
    }

    public void destroyBuffers() {
    }
}
