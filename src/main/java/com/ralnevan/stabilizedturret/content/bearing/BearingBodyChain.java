/*
 * Walks from a starting body up a tree of joints, first gathering every body reached through the
 * rigid adjacency map into one component. At most one joint may enter that component from outside.
 * Its parent becomes the next body to expand, and the joints are collected bottom to top. The walk
 * stops at a component with no incoming joint, whose smallest UUID is returned as the carrier.
 * Loops, oversized components, conflicting parents or too many joints yield null.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class BearingBodyChain {
    private BearingBodyChain() {}

    public record Joint(UUID parent, UUID child) {}
    /**
     * joints run from the start's component upward; carrier is the smallest UUID in the topmost
     * component, not necessarily a joint parent.
     */
    public record Chain(UUID carrier, List<Joint> joints) {
        public Chain { joints = List.copyOf(joints); }
    }

    public static @Nullable Chain resolve(
            @Nullable UUID start, List<Joint> allJoints,
            Map<UUID, Set<UUID>> rigid
    ) {
        if (start == null) return null;
        Set<UUID> used = new HashSet<>();
        List<Joint> joints = new ArrayList<>();
        UUID carrier = start;
        while (true) {
            // Checked before each expansion, so a returned chain holds at most eight joints; a
            // ninth added joint fails on the next pass.
            if (joints.size() > 8) return null;
            Set<UUID> component = new HashSet<>();
            ArrayDeque<UUID> frontier = new ArrayDeque<>();
            component.add(carrier); frontier.add(carrier);
            // Breadth-first fill over rigid links in the direction the map stores them; bodies
            // missing from the map have no links.
            while (!frontier.isEmpty()) {
                for (UUID next : rigid.getOrDefault(frontier.removeFirst(), Set.of())) {
                    if (component.add(next)) frontier.addLast(next);
                }
                // Checked after each expansion so an oversized rigid group stops early.
                if (component.size() > ArticulatedServoSolver.MAX_BODIES) return null;
            }
            // A body already seen lower in the chain means the joints form a loop.
            if (component.stream().anyMatch(used::contains)) return null;
            used.addAll(component);
            Joint up = null;
            for (Joint joint : allJoints) {
                if (component.contains(joint.child())) {
                    // A joint with both ends inside the component, or two different joints
                    // entering it, make the chain ambiguous; the same joint listed twice is
                    // tolerated through equals.
                    if (component.contains(joint.parent())
                            || up != null && !up.equals(joint)) return null;
                    up = joint;
                }
            }
            if (up == null) {
                // Taking the smallest UUID gives a carrier that does not depend on set iteration
                // order.
                return new Chain(component.stream()
                        .min(UUID::compareTo).orElseThrow(), joints);
            }
            joints.add(up);
            carrier = up.parent();
        }
    }

}
