// Stand-in for Minecraft's GameEvent (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record GameEvent(int notificationRadius) {
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place");

    private static Holder.Reference<GameEvent> register(String name) {
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(
                ResourceLocation.withDefaultNamespace("game_event")), ResourceLocation.withDefaultNamespace(name)), new GameEvent(16));
    }
}
