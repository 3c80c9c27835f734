// Stand-in for dev.simulated_team.simulated.config.server.physics.SimPhysics (host/library code not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.config.server.physics;

public class SimPhysics {
}
