package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;

import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A framed hinge: every axis is locked but the rotation about local X of the two frames, which
 * stays free for the motor (see BearingServoMath.hingeFrame for how the frames put the bearing
 * axis on local X).
 */
public final class BearingHinge {
    private static final Set<ConstraintJointAxis> LOCKED = Set.of(
            ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z,
            ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z);

    private BearingHinge() {
    }

    /** Null parent means the world; null is returned when the pipeline cannot make the joint. */
    @Nullable
    public static GenericConstraintHandle create(PhysicsPipeline pipeline, @Nullable PhysicsPipelineBody parent,
                                                 PhysicsPipelineBody child, Vector3dc parentAnchor,
                                                 Vector3dc childAnchor, Quaterniondc parentFrame,
                                                 Quaterniondc childFrame) {
        return pipeline.addConstraint(parent, child, new GenericConstraintConfiguration(
                new Vector3d(parentAnchor), new Vector3d(childAnchor),
                new Quaterniond(parentFrame), new Quaterniond(childFrame), LOCKED));
    }
}
