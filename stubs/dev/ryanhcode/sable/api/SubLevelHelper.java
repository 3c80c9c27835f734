// Stand-in for Sable's SubLevelHelper (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

/** Queries over groups of sub-levels. */
public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /** {@code subLevel} and every sub-level joined to it, directly or through others, by constraints. */
    public static Set<SubLevel> getConnectedChain(SubLevel subLevel) {
        Set<SubLevel> chain = new LinkedHashSet<>();
        chain.add(subLevel);
        if (!(subLevel instanceof ServerSubLevel server)) return chain;
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(server.getLevel());
        if (system == null || !(system.getPipeline() instanceof RapierPhysicsPipeline pipeline)) return chain;
        Deque<SubLevel> queue = new ArrayDeque<>(chain);
        while (!queue.isEmpty()) {
            SubLevel current = queue.poll();
            for (RapierConstraintHandle constraint : pipeline.getConstraints()) {
                PhysicsPipelineBody other = constraint.bodyA() == current ? constraint.bodyB()
                        : constraint.bodyB() == current ? constraint.bodyA() : null;
                if (other instanceof SubLevel next && chain.add(next)) queue.add(next);
            }
        }
        return chain;
    }
}
