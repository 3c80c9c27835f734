// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PermissionsChangedEvent (not served by any registry): posted on the game bus when a player's op level changes.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.ICancellableEvent;

public class PermissionsChangedEvent extends PlayerEvent implements ICancellableEvent {
    private final int newLevel;
    private final int oldLevel;

    public PermissionsChangedEvent(ServerPlayer player, int newLevel, int oldLevel) {
        super(player);
        this.newLevel = newLevel;
        this.oldLevel = oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getOldLevel() {
        return oldLevel;
    }
}
