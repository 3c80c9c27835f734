// Stand-in for Sable's VanillaSubLevelRenderDispatcher (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/** Draws sub-levels in passes: each render layer of their sections, then what comes after, then their block entities. The stand-in draws nothing. */
public class VanillaSubLevelRenderDispatcher {
    /** Sets the shader's sub-level effects for the next draw; the stand-in's shaders have no uniforms. */
    public static void setupDynamicEffects(ShaderInstance shader, boolean onSubLevel, boolean upload) {
    }

    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType layer) {
    }

    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, float partialTick) {
    }

    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, float partialTick) {
    }
}
