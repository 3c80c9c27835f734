// Stand-in for dev.ryanhcode.sable.network.client.ClientSableInterpolationState (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.network.client;

public class ClientSableInterpolationState {
}
