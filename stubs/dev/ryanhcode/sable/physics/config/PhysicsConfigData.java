// Stand-in for dev.ryanhcode.sable.physics.config.PhysicsConfigData (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config;

public class PhysicsConfigData {
}
