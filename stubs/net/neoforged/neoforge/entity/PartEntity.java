// Stand-in for net.neoforged.neoforge.entity.PartEntity (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
