// Stand-in for net.minecraft.world.InteractionResultHolder (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
