// Stand-in for Sable's PhysicsBlockPropertyHelper (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.world.level.block.state.BlockState;

/** Physical material of block states. */
public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    public static double getFriction(BlockState state) {
        return 0.6;
    }

    /** Fraction of the cell the block fills, used for its mass. */
    public static double getVolume(BlockState state) {
        return 1.0;
    }

    public static double getRestitution(BlockState state) {
        return 0.0;
    }
}
