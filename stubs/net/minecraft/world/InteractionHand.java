// Stand-in for Minecraft's InteractionHand (not served by any registry): only the members this mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
