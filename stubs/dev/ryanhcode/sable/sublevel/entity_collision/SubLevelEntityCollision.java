// Stand-in for dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

public class SubLevelEntityCollision {
}
