// Stand-in for Sable's SableEventPlatform (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

/** Hooks into Sable's physics and container life cycle; the host fires them through the fire methods. */
public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<PhysicsTickListener> physicsTick = new CopyOnWriteArrayList<>();
    private final List<PhysicsTickListener> postPhysicsTick = new CopyOnWriteArrayList<>();
    private final List<ContainerReadyListener> containerReady = new CopyOnWriteArrayList<>();

    private SableEventPlatform() {
    }

    /** Runs before each physics step of a level. */
    public void onPhysicsTick(PhysicsTickListener listener) {
        physicsTick.add(listener);
    }

    /** Runs after each physics step of a level. */
    public void onPostPhysicsTick(PhysicsTickListener listener) {
        postPhysicsTick.add(listener);
    }

    /** Runs once a level's sub-level container exists. */
    public void onSubLevelContainerReady(ContainerReadyListener listener) {
        containerReady.add(listener);
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (PhysicsTickListener listener : physicsTick) listener.onPhysicsTick(system, timeStep);
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (PhysicsTickListener listener : postPhysicsTick) listener.onPhysicsTick(system, timeStep);
    }

    /** Tells the hooks, then NeoForge's event bus, that {@code container} of {@code level} is ready. */
    public void fireSubLevelContainerReady(Level level, SubLevelContainer container) {
        for (ContainerReadyListener listener : containerReady) listener.onSubLevelContainerReady(level, container);
        NeoForge.EVENT_BUS.post(new ForgeSableSubLevelContainerReadyEvent(level, container));
    }

    /** Gets (making it if needed) the container of {@code level} and fires the ready hooks for it. */
    public SubLevelContainer fireSubLevelContainerReady(Level level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        fireSubLevelContainerReady(level, container);
        return container;
    }

    @FunctionalInterface
    public interface PhysicsTickListener {
        void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep);
    }

    @FunctionalInterface
    public interface ContainerReadyListener {
        void onSubLevelContainerReady(Level level, SubLevelContainer container);
    }
}
