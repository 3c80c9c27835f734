// Stand-in for Sable's SubLevelPhysicsSystem (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;

/** Runs the physics of one server level's sub-levels. */
public class SubLevelPhysicsSystem {
    private final ServerSubLevelContainer container;
    private final RapierPhysicsPipeline pipeline;
    private final PhysicsConfigData config = new PhysicsConfigData();
    private boolean paused;
    private float partialPhysicsTick;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
        this.pipeline = new RapierPhysicsPipeline(container.getLevel());
    }

    /** The physics system of a server level; null for a client level or null. */
    public static @Nullable SubLevelPhysicsSystem get(@Nullable Level level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container
                ? container.physicsSystem() : null;
    }

    public static SubLevelPhysicsSystem require(ServerLevel level) {
        SubLevelPhysicsSystem system = get(level);
        if (system == null) throw new IllegalStateException("No sub-level physics system for " + level);
        return system;
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public ServerSubLevelContainer getContainer() {
        return container;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public PhysicsConfigData getConfig() {
        return config;
    }

    public boolean getPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** How far the current physics step is through the game tick, 0 to 1. */
    public float getPartialPhysicsTick() {
        return partialPhysicsTick;
    }

    /** Pushes a sub-level's pose to the pipeline; poses live on the sub-levels here, so nothing is left to do. */
    public void updatePose(ServerSubLevel subLevel) {
    }

    /** Tells the pipeline that a block in a loaded section changed from {@code oldState} to {@code newState}. */
    public void handleBlockChange(SectionPos sectionPos, LevelChunkSection section, int x, int y, int z,
                                  BlockState oldState, BlockState newState) {
        pipeline.handleBlockChange(sectionPos, section, x, y, z, oldState, newState);
    }

    /**
     * One physics step: the physics-tick hooks, the pipeline step, then the post-physics-tick hooks.
     * {@code partialTick} is how far the step is through the game tick.
     */
    public void tick(double timeStep, float partialTick) {
        if (paused) return;
        partialPhysicsTick = partialTick;
        SableEventPlatform.INSTANCE.firePhysicsTick(this, timeStep);
        pipeline.physicsTick(timeStep);
        SableEventPlatform.INSTANCE.firePostPhysicsTick(this, timeStep);
    }
}
