// Stand-in for Sable's MassData (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Mass, centre of mass (plot coordinates) and inertia tensor (about the centre of mass) of a body. */
public class MassData {
    private double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d();

    public double getMass() {
        return mass;
    }

    public double getInverseMass() {
        return mass > 0.0 ? 1.0 / mass : 0.0;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    /** True while the body has no mass, e.g. before any block was added. */
    public boolean isInvalid() {
        return !(mass > 0.0);
    }

    public void set(double mass, Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
        this.inertiaTensor.set(inertiaTensor);
    }
}
