// Stand-in for net.neoforged.neoforge.items.IItemHandler (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
