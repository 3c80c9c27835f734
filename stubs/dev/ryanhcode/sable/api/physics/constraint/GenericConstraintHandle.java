// Stand-in for Sable's GenericConstraintHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Handle of a joint with a frame on each body, lockable and limitable per axis. */
public interface GenericConstraintHandle extends RotaryConstraintHandle {
    void setFrame1(Vector3dc position, Quaterniondc orientation);

    void setFrame2(Vector3dc position, Quaterniondc orientation);

    void lockAxes(ConstraintJointAxis... axes);

    void setLimit(ConstraintJointAxis axis, double lower, double upper);
}
