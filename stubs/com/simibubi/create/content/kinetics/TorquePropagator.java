// Stand-in for Create's TorquePropagator (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.LevelAccessor;

/** The kinetic networks of each level by network id; the stand-in builds none. */
public class TorquePropagator {
    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> networks = new HashMap<>();
}
