// Stand-in for net.minecraft.util.profiling.ProfilerFiller (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.util.profiling;

/** Profiler sections; nothing is recorded. */
public interface ProfilerFiller {
    default void push(String name) {
    }

    default void pop() {
    }
}
