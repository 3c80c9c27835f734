// Stand-in for Sable's RapierConstraintHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** A constraint of the pipeline; it keeps the motor settings and flags callers set. */
public abstract class RapierConstraintHandle implements PhysicsConstraintHandle {
    private final @Nullable PhysicsPipelineBody bodyA;
    private final @Nullable PhysicsPipelineBody bodyB;
    private boolean valid = true;
    private boolean contactsEnabled = true;
    private final Motor[] motors = new Motor[ConstraintJointAxis.values().length];
    /**
     * Nothing in this stub ever writes the two impulse vectors, so getJointImpulses always gives
     * zeros, unlike Rapier, whose solved joints carry the impulses they applied.
     */
    private final Vector3d linearImpulse = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();

    protected RapierConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
    }

    public @Nullable PhysicsPipelineBody bodyA() {
        return bodyA;
    }

    public @Nullable PhysicsPipelineBody bodyB() {
        return bodyB;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
    }

    @Override
    public void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    public boolean contactsEnabled() {
        return contactsEnabled;
    }

    @Override
    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping,
                         boolean hasMaxForce, double maxForce) {
        motors[axis.ordinal()] = new Motor(target, stiffness, damping, hasMaxForce, maxForce);
    }

    /** The motor last set on {@code axis}, or null. */
    public @Nullable Motor getMotor(ConstraintJointAxis axis) {
        return motors[axis.ordinal()];
    }

    @Override
    public void getJointImpulses(Vector3d linear, Vector3d angular) {
        linear.set(linearImpulse);
        angular.set(angularImpulse);
    }

    /** Motor settings of one axis. */
    public record Motor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
    }
}
