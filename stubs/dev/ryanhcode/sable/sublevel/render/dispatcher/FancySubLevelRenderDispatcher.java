// Stand-in for Sable's FancySubLevelRenderDispatcher (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

/** Draws sub-levels; the stand-in draws nothing. */
public class FancySubLevelRenderDispatcher {
}
