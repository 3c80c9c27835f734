// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent (not served by any registry): posted on the game bus by the stand-in launcher.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
