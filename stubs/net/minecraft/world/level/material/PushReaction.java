// Stand-in for Minecraft's PushReaction (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
