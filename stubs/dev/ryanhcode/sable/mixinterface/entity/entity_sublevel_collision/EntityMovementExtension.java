// Stand-in for dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

public class EntityMovementExtension {
}
