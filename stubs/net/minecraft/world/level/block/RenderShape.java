// Stand-in for Minecraft's RenderShape (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
