// Stand-in for net.minecraft.client.player.LocalPlayer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The client's own player; its behaviour comes from Player. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection = Minecraft.getInstance().getConnection();
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, BlockPos.ZERO, 0.0F, id, name);
    }

    @Override
    public void removeVehicle() {
        super.removeVehicle();
    }

    /** Closing a menu on the client also closes its screen. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
