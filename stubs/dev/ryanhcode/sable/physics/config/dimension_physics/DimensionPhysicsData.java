// Stand-in for dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

public class DimensionPhysicsData {
}
