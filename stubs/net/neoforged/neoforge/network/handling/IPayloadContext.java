// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
