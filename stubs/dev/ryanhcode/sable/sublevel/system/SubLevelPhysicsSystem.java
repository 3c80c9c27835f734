// Stand-in for dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
}
