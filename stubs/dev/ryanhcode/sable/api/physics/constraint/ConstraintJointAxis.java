// Stand-in for Sable's ConstraintJointAxis (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

/** The six degrees of freedom of a joint; the ordinal is the bit used in axis masks. */
public enum ConstraintJointAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z
}
