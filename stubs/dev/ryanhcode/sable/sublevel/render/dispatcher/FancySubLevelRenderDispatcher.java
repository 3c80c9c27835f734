// Stand-in for dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

public class FancySubLevelRenderDispatcher {
}
