// Stand-in for Simulated's block settings (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.config.server.blocks;

import dev.simulated_team.simulated.config.server.physics.SimPhysics;

/** Server block settings. */
public class SimBlocksConfig {
    /** Fastest a swivel bearing may turn, in RPM. */
    public final SimPhysics.FloatValue maxSwivelBearingSpeed = new SimPhysics.FloatValue(256.0f);
}
