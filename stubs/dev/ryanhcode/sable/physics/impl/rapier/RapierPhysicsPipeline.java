// Stand-in for Sable's RapierPhysicsPipeline (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.generic.RapierGenericConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The pipeline of one server level. No simulation runs: poses and velocities are those held by the
 * sub-levels, which this class reads and changes as asked; constraints keep what is set on them.
 */
public class RapierPhysicsPipeline implements PhysicsPipeline {
    private final ServerLevel level;
    private final long handle;
    private final List<RapierConstraintHandle> constraints = new ArrayList<>();
    private final Set<KinematicContraption> contraptions = new LinkedHashSet<>();
    private final List<RopeHandle> ropes = new ArrayList<>();

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
        // The handle is only this object's identity hash in this stub, with no native world behind
        // it, whereas the real pipeline keeps a native Rapier world under its handle.
        this.handle = System.identityHashCode(this);
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PhysicsConstraintHandle> @Nullable T addConstraint(@Nullable PhysicsPipelineBody bodyA,
            @Nullable PhysicsPipelineBody bodyB, PhysicsConstraintConfiguration<T> configuration) {
        RapierGenericConstraintHandle constraint = new RapierGenericConstraintHandle(bodyA, bodyB);
        if ((Object) configuration instanceof GenericConstraintConfiguration generic) {
            constraint.setFrame1(generic.pos1(), generic.orientation1());
            constraint.setFrame2(generic.pos2(), generic.orientation2());
            constraint.lockAxes(generic.lockedAxes().toArray(ConstraintJointAxis[]::new));
        } else if ((Object) configuration instanceof RotaryConstraintConfiguration rotary) {
            constraint.setFrame1(rotary.pos1(), axisFrame(rotary.axis1()));
            constraint.setFrame2(rotary.pos2(), axisFrame(rotary.axis2()));
            constraint.lockAxes(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z,
                    ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z);
        } else if ((Object) configuration instanceof FixedConstraintConfiguration fixed) {
            constraint.setFrame1(fixed.pos1(), fixed.orientation());
            constraint.setFrame2(fixed.pos2(), new Quaterniond());
            constraint.lockAxes(ConstraintJointAxis.values());
        } else if ((Object) configuration instanceof FreeConstraintConfiguration free) {
            constraint.setFrame1(free.pos1(), free.orientation());
            constraint.setFrame2(free.pos2(), new Quaterniond());
        } else {
            return null;
        }
        constraints.add(constraint);
        return (T) constraint;
    }

    /** Orientation turning local X onto {@code axis}. */
    private static Quaterniond axisFrame(Vector3dc axis) {
        Vector3d direction = new Vector3d(axis);
        if (direction.lengthSquared() == 0.0) return new Quaterniond();
        direction.normalize();
        return new Quaterniond().rotationTo(1.0, 0.0, 0.0, direction.x, direction.y, direction.z);
    }

    /** Live constraints, oldest first. */
    public List<RapierConstraintHandle> getConstraints() {
        constraints.removeIf(constraint -> !constraint.isValid());
        return List.copyOf(constraints);
    }

    @Override
    public void add(KinematicContraption contraption) {
        if (contraption.sable$shouldCollide()) contraptions.add(contraption);
    }

    @Override
    public void remove(KinematicContraption contraption) {
        contraptions.remove(contraption);
    }

    /** Contraptions currently colliding in this pipeline. */
    public Set<KinematicContraption> getContraptions() {
        return Set.copyOf(contraptions);
    }

    /** Drops the body and every constraint attached to it. */
    @Override
    public void remove(ServerSubLevel subLevel) {
        for (RapierConstraintHandle constraint : List.copyOf(constraints)) {
            if (constraint.bodyA() == subLevel || constraint.bodyB() == subLevel) constraint.remove();
        }
        constraints.removeIf(constraint -> !constraint.isValid());
    }

    public RopeHandle addRope(RopePhysicsObject rope) {
        RopeHandle ropeHandle = new RopeHandle() {
        };
        ropes.add(ropeHandle);
        return ropeHandle;
    }

    /** One physics step of {@code timeStep} seconds. */
    public void physicsTick(double timeStep) {
        // Rapier3D.step has an empty body in this stub, so a tick moves no body and enforces no
        // constraint, whereas the real pipeline advances its Rapier simulation by timeStep here.
        Rapier3D.step(handle, timeStep);
    }

    public void dispose() {
        for (RapierConstraintHandle constraint : List.copyOf(constraints)) constraint.remove();
        constraints.clear();
        contraptions.clear();
        ropes.clear();
    }

    @Override
    public void wakeUp(ServerSubLevel subLevel) {
    }

    @Override
    public void onStatsChanged(ServerSubLevel subLevel) {
    }

    @Override
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }

    @Override
    public void resetVelocity(ServerSubLevel subLevel) {
        subLevel.linearVelocity().zero();
        subLevel.angularVelocity().zero();
    }

    @Override
    public Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest) {
        return dest.set(subLevel.linearVelocity());
    }

    @Override
    public Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest) {
        return dest.set(subLevel.angularVelocity());
    }

    @Override
    public void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular) {
        subLevel.linearVelocity().add(linear);
        subLevel.angularVelocity().add(angular);
    }

    @Override
    public void applyLinearAndAngularImpulse(ServerSubLevel subLevel, Vector3dc linearImpulse, Vector3dc angularImpulse,
                                             boolean wakeUp) {
        var mass = subLevel.getMassTracker();
        if (mass.isInvalid()) return;
        Quaterniondc orientation = subLevel.logicalPose().orientation();
        subLevel.linearVelocity().add(orientation.transform(new Vector3d(linearImpulse)).mul(mass.getInverseMass()));
        Matrix3d inertia = new Matrix3d(mass.getInertiaTensor());
        if (inertia.determinant() != 0.0) {
            Vector3d localSpin = inertia.invert().transform(new Vector3d(angularImpulse));
            subLevel.angularVelocity().add(orientation.transform(localSpin));
        }
    }

    @Override
    public void handleChunkSectionAddition(LevelChunkSection section, int sectionX, int sectionY, int sectionZ,
                                           boolean lastSection) {
    }

    @Override
    public void handleChunkSectionRemoval(int sectionX, int sectionY, int sectionZ) {
    }

    public void handleBlockChange(SectionPos sectionPos, LevelChunkSection section, int sectionX, int sectionY,
                                  int sectionZ, BlockState oldBlock, BlockState newBlock) {
    }
}
