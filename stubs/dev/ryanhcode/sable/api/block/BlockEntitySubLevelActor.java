// Stand-in for dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelActor {
}
