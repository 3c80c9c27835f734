// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
