// Stand-in for Sable's RopeHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.object.rope;

/** A rope added to a pipeline. */
public interface RopeHandle {
}
