// Stand-in for Sable's SubLevelRemovalReason (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage;

/** Why a sub-level left its container. */
public enum SubLevelRemovalReason {
    REMOVED,
    UNLOADED
}
