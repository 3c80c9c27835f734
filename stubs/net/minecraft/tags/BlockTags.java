// Stand-in for net.minecraft.tags.BlockTags (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.tags;

public class BlockTags {
}
