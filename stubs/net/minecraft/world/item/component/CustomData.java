// Stand-in for net.minecraft.world.item.component.CustomData (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.item.component;

public class CustomData {
}
