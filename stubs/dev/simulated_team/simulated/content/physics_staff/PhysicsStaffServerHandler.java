// Stand-in for dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler (host/library code not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffServerHandler {
}
