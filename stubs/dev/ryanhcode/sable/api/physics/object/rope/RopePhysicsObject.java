// Stand-in for Sable's RopePhysicsObject (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.object.rope;

/** A rope to add to a pipeline. */
public class RopePhysicsObject {
}
