// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
