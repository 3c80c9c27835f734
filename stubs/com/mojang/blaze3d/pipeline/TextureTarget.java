// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        resize(width, height, clearError);
    }
}
