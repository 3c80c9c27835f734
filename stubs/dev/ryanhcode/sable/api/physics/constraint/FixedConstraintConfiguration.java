// Stand-in for Sable's FixedConstraintConfiguration (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Locks all six axes between an anchor on each body, with the given relative orientation. */
public record FixedConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
}
