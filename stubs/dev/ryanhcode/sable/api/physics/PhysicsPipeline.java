// Stand-in for Sable's PhysicsPipeline (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** The physics world of one level. Velocities are world-space, per second. */
public interface PhysicsPipeline {
    /** Joins two bodies (a null body is the world); null when the constraint cannot be made. */
    <T extends PhysicsConstraintHandle> @Nullable T addConstraint(@Nullable PhysicsPipelineBody bodyA,
            @Nullable PhysicsPipelineBody bodyB, PhysicsConstraintConfiguration<T> configuration);

    void add(KinematicContraption contraption);

    void remove(KinematicContraption contraption);

    void remove(ServerSubLevel subLevel);

    void wakeUp(ServerSubLevel subLevel);

    void onStatsChanged(ServerSubLevel subLevel);

    /** Puts the body's rotation point at {@code position} with the given orientation. */
    void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation);

    void resetVelocity(ServerSubLevel subLevel);

    Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest);

    Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest);

    void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular);

    /** Applies impulses given in the body's local frame. */
    void applyLinearAndAngularImpulse(ServerSubLevel subLevel, Vector3dc linearImpulse, Vector3dc angularImpulse,
                                      boolean wakeUp);

    void handleChunkSectionAddition(LevelChunkSection section, int sectionX, int sectionY, int sectionZ,
                                    boolean lastSection);

    void handleChunkSectionRemoval(int sectionX, int sectionY, int sectionZ);
}
