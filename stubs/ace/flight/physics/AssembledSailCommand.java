// Stand-in for the flight-control mod's AssembledSailCommand (not served by any registry): only the members this mod calls.
package ace.flight.physics;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import org.jetbrains.annotations.Nullable;

/**
 * Sail coefficients published for one contraption during one physics step; reading them for another
 * contraption or step gives the neutral coefficient 1.
 */
public class AssembledSailCommand {
    private @Nullable Object contraption;
    private long step = Long.MIN_VALUE;
    private final Map<Long, Double> coefficients = new HashMap<>();

    /** The level's game time, standing in for the current physics step; 0 without a physics system. */
    public static long step(@Nullable SubLevelPhysicsSystem system) {
        return system == null ? 0L : system.getLevel().getGameTime();
    }

    public boolean publish(@Nullable Object contraption, long step, Map<Long, Double> values) {
        if (contraption == null) return false;
        this.contraption = contraption;
        this.step = step;
        coefficients.clear();
        coefficients.putAll(values);
        return true;
    }

    public double coefficient(@Nullable Object contraption, long step, long cell, boolean active) {
        if (!active || contraption == null || contraption != this.contraption || step != this.step) return 1.0;
        return coefficients.getOrDefault(cell, 1.0);
    }

    public void clear() {
        contraption = null;
        step = Long.MIN_VALUE;
        coefficients.clear();
    }
}
