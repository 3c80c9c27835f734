// Stand-in for net.neoforged.neoforge.items.ItemHandlerHelper (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
