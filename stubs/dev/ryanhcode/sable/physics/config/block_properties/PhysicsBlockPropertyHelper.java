// Stand-in for dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config.block_properties;

public class PhysicsBlockPropertyHelper {
}
