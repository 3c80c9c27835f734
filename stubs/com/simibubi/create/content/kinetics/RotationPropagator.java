// Stand-in for Create's RotationPropagator (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Decides how rotation passes between neighbouring kinetic blocks. The stand-in does not walk
 * networks; two blocks connect only through a {@link KineticBlockEntity#propagateRotationTo}
 * override of the first.
 */
public class RotationPropagator {
    /** Speed ratio from one block to the other; 0 when they do not connect. */
    private static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        return from.propagateRotationTo(to, from.getBlockState(), to.getBlockState(), diff, true, false);
    }

    /** Speed ratio of the block's output through a face. */
    private static float getAxisModifier(KineticBlockEntity be, Direction direction) {
        return 1;
    }

    public static boolean isConnected(KineticBlockEntity from, KineticBlockEntity to) {
        return getRotationSpeedModifier(from, to) != 0;
    }

    /** The kinetic neighbour at pos connected to the block, or null. */
    private static KineticBlockEntity findConnectedNeighbour(KineticBlockEntity currentBE, BlockPos neighbourPos) {
        if (!(currentBE.getLevel().getBlockEntity(neighbourPos) instanceof KineticBlockEntity neighbour)) return null;
        return isConnected(currentBE, neighbour) ? neighbour : null;
    }

    /** The positions next to the block that may hold a connected neighbour. */
    private static List<BlockPos> getPotentialNeighbourLocations(KineticBlockEntity be) {
        List<BlockPos> neighbours = new ArrayList<>();
        for (Direction direction : Direction.values()) neighbours.add(be.getBlockPos().relative(direction));
        return neighbours;
    }
}
