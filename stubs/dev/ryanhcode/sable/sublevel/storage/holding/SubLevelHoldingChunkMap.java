// Stand-in for dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
}
