// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent (not served by any registry): posted on the game bus by the stand-in launcher.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
