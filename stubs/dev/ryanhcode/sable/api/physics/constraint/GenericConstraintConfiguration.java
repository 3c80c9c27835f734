// Stand-in for Sable's GenericConstraintConfiguration (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A joint with a frame on each body and a set of locked axes. */
public record GenericConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation1,
                                             Quaterniondc orientation2, Set<ConstraintJointAxis> lockedAxes)
        implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
}
