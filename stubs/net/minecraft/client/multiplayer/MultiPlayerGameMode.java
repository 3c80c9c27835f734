// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Client-side interaction requests; nothing is sent, and interactions report PASS. */
public class MultiPlayerGameMode {
    public void stopDestroyBlock() {
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
