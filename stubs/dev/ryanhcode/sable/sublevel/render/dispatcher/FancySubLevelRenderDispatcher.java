// Stand-in for Sable's FancySubLevelRenderDispatcher (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;

/** Draws sub-levels in passes: each render layer of their sections, then what comes after, then their block entities. The stand-in draws nothing. */
public class FancySubLevelRenderDispatcher {
    /** Each sub-level's sections are lit by its latest sky light; the stand-in reads the light and draws nothing. */
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType layer) {
        for (ClientSubLevel subLevel : subLevels) {
            int skyLight = subLevel.getLatestSkyLightScale();
        }
    }

    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, float partialTick) {
    }

    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, float partialTick) {
    }
}
