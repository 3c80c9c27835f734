// Stand-in for Sable's ForceGroup (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

/** A named category of forces queued on a body. */
public class ForceGroup {
}
