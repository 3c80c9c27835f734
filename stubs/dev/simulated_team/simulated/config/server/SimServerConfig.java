// Stand-in for Simulated's server settings (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.config.server;

import dev.simulated_team.simulated.config.server.blocks.SimBlocksConfig;
import dev.simulated_team.simulated.config.server.physics.SimPhysics;

/** Simulated's server settings. */
public class SimServerConfig {
    public final SimPhysics physics = new SimPhysics();
    public final SimBlocksConfig blocks = new SimBlocksConfig();
}
