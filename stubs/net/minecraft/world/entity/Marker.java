// Stand-in for net.minecraft.world.entity.Marker (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity;

public class Marker {
}
