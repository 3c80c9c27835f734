// Stand-in for net.neoforged.neoforge.client.event.RegisterShadersEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent {
}
