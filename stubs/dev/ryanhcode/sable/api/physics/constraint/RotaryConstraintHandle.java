// Stand-in for Sable's RotaryConstraintHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

/** Handle of a hinge constraint. */
public interface RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** The axis a hinge turns about. */
    ConstraintJointAxis DEFAULT_AXIS = ConstraintJointAxis.ANGULAR_X;
}
