// Stand-in for Sable's PhysicsConstraintHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3d;

/** A live constraint in a pipeline. */
public interface PhysicsConstraintHandle {
    boolean isValid();

    void remove();

    void setContactsEnabled(boolean enabled);

    /** Drives {@code axis} towards {@code target} with a spring of the given stiffness and damping. */
    void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping,
                  boolean hasMaxForce, double maxForce);

    /** Writes the impulses the joint applied in the last step into the given vectors. */
    void getJointImpulses(Vector3d linear, Vector3d angular);
}
