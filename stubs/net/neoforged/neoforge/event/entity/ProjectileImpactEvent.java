// Stand-in for net.neoforged.neoforge.event.entity.ProjectileImpactEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
