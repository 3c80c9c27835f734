// Stand-in for Sable's RotaryConstraintConfiguration (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3dc;

/** A hinge: an anchor and an axis on each body. */
public record RotaryConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Vector3dc axis1, Vector3dc axis2)
        implements PhysicsConstraintConfiguration<RotaryConstraintHandle> {
}
