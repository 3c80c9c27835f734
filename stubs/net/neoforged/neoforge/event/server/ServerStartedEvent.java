// Stand-in for net.neoforged.neoforge.event.server.ServerStartedEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
