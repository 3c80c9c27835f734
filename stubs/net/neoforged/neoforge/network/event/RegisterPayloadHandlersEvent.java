// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
