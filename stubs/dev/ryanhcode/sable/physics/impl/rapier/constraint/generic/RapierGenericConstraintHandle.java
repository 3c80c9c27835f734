// Stand-in for Sable's RapierGenericConstraintHandle (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.constraint.generic;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A joint with a frame on each body; it keeps its frames, locked axes and limits. */
public class RapierGenericConstraintHandle extends RapierConstraintHandle implements GenericConstraintHandle {
    private final Vector3d position1 = new Vector3d();
    private final Quaterniond orientation1 = new Quaterniond();
    private final Vector3d position2 = new Vector3d();
    private final Quaterniond orientation2 = new Quaterniond();
    private final Set<ConstraintJointAxis> lockedAxes = EnumSet.noneOf(ConstraintJointAxis.class);
    private final Map<ConstraintJointAxis, double[]> limits = new EnumMap<>(ConstraintJointAxis.class);

    public RapierGenericConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB) {
        super(bodyA, bodyB);
    }

    /**
     * The frame setters, lockAxes and setLimit only record values for callers to read back, and
     * nothing here passes them to a solver, unlike Rapier, where a generic joint's frames, locked
     * axes and limits constrain how the two bodies move.
     */
    @Override
    public void setFrame1(Vector3dc position, Quaterniondc orientation) {
        position1.set(position);
        orientation1.set(orientation);
    }

    @Override
    public void setFrame2(Vector3dc position, Quaterniondc orientation) {
        position2.set(position);
        orientation2.set(orientation);
    }

    @Override
    public void lockAxes(ConstraintJointAxis... axes) {
        for (ConstraintJointAxis axis : axes) lockedAxes.add(axis);
    }

    @Override
    public void setLimit(ConstraintJointAxis axis, double lower, double upper) {
        limits.put(axis, new double[]{lower, upper});
    }

    public Vector3dc position1() {
        return position1;
    }

    public Quaterniondc orientation1() {
        return orientation1;
    }

    public Vector3dc position2() {
        return position2;
    }

    public Quaterniondc orientation2() {
        return orientation2;
    }

    public Set<ConstraintJointAxis> lockedAxes() {
        return lockedAxes;
    }

    /** {lower, upper} of the limit on {@code axis}, or null. */
    public double @Nullable [] getLimit(ConstraintJointAxis axis) {
        return limits.get(axis);
    }
}
