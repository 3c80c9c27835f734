// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
