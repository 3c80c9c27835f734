// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
