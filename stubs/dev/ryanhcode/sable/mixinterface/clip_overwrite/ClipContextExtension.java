// Stand-in for Sable's ClipContextExtension (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Predicate;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** What Sable adds to ray-clip contexts. */
public interface ClipContextExtension {
    /** When true the clip is not moved into sub-level plots. */
    void sable$setDoNotProject(boolean doNotProject);

    /** Sub-levels matching the predicate are left out of the clip. */
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);
}
