// Stand-in for Sable's BlockSubLevelLiftProvider (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.block;

/** A block that produces lift and drag on a moving sub-level. */
public interface BlockSubLevelLiftProvider {
    double sable$getParallelDragScalar();

    double sable$getDirectionlessDragScalar();
}
