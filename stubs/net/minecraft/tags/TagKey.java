// Stand-in for net.minecraft.tags.TagKey (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
