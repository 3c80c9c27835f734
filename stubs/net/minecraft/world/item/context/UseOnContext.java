// Stand-in for net.minecraft.world.item.context.UseOnContext (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
