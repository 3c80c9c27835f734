// Stand-in for Simulated's PhysicsStaffServerHandler (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;

/** Server side of the Physics Staff: the sub-levels players are dragging in one level. */
public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    /** Drag sessions by player id. */
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();

    public static synchronized PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, ignored -> new PhysicsStaffServerHandler());
    }

    public Map<UUID, DragSession> getDraggingSessions() {
        return draggingSessions;
    }

    /** Starts (or replaces) {@code player}'s drag of {@code subLevel}, aiming at {@code orientation}. */
    public DragSession startDrag(UUID player, ServerSubLevel subLevel, Quaterniond orientation) {
        DragSession session = new DragSession(subLevel, orientation);
        draggingSessions.put(player, session);
        return session;
    }

    /** One player's drag of a sub-level. */
    public static class DragSession {
        private final ServerSubLevel subLevel;
        private final Quaterniond orientation;
        private boolean markedForRemoval;

        public DragSession(ServerSubLevel subLevel, Quaterniond orientation) {
            this.subLevel = subLevel;
            this.orientation = new Quaterniond(orientation);
        }

        public ServerSubLevel getSubLevel() {
            return subLevel;
        }

        /** Target orientation of the dragged body. */
        public Quaterniond getOrientation() {
            return orientation;
        }

        public boolean isMarkedForRemoval() {
            return markedForRemoval;
        }

        public void markForRemoval() {
            markedForRemoval = true;
        }
    }
}
