// Stand-in for Sable's FreeConstraintConfiguration (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A joint with every axis free, to be locked, limited or motored afterwards through its handle. */
public record FreeConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
}
