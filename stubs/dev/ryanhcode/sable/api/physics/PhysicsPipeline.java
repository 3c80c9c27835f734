// Stand-in for dev.ryanhcode.sable.api.physics.PhysicsPipeline (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipeline {
}
