/*
 * Presents a hinge constraint and an actuator constraint as one rotary handle. Impulses, contacts
 * and removal go through the hinge, while frames and the angular-X motor are driven on the
 * actuator. The one-argument constructor uses a single constraint for both roles.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NativeBearingJoint implements RotaryConstraintHandle {
    private final GenericConstraintHandle hinge;
    private final GenericConstraintHandle actuator;

    NativeBearingJoint(final GenericConstraintHandle hinge,
            final GenericConstraintHandle actuator) {
        this.hinge = hinge;
        this.actuator = actuator;
    }

    NativeBearingJoint(final GenericConstraintHandle hinge) {
        this(hinge, hinge);
    }

    GenericConstraintHandle hinge() {
        return hinge;
    }

    GenericConstraintHandle actuator() {
        return actuator;
    }

    void driveFrame(final Quaterniond worldFrame, final Quaterniond childFrame,
            final Vector3d childAnchor) {
        // Frame 1 sits at the origin with worldFrame's orientation; frame 2 sits at childAnchor
        // with childFrame's orientation.
        actuator.setFrame1(new Vector3d(), worldFrame);
        actuator.setFrame2(childAnchor, childFrame);
    }

    void relax() {
        // Target, stiffness, damping and the force cap are all zero.
        actuator.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
    }

    void drive(final double angle, final BearingServoMath.Motor motor) {
        actuator.setMotor(ConstraintJointAxis.ANGULAR_X, angle,
                motor.stiffness(), motor.damping(), true, motor.maxTorque());
    }

    public void getJointImpulses(final Vector3d linear, final Vector3d angular) {
        hinge.getJointImpulses(linear, angular);
    }

    public void setContactsEnabled(final boolean enabled) {
        hinge.setContactsEnabled(enabled);
    }

    public void setMotor(final ConstraintJointAxis axis, final double target,
            final double stiffness, final double damping, final boolean hasMaxForce,
            final double maxForce) {
        // Ignored; the actuator motor is set only through drive() and relax().
    }

    /**
     * The actuator goes first, and each handle is removed only while it still reports valid.
     */
    public void remove() {
        if (actuator.isValid()) {
            actuator.remove();
        }
        if (hinge.isValid()) {
            hinge.remove();
        }
    }

    @Override
    public boolean isValid() {
        // The joint is valid only while both handles are valid.
        return hinge.isValid() && actuator.isValid();
    }
}
