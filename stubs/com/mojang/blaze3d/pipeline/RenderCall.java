// Stand-in for com.mojang.blaze3d.pipeline.RenderCall (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
