// Stand-in for net.minecraft.advancements.Advancement (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.advancements;

public class Advancement {
}
