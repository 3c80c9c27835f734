// Stand-in for rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network;

public class ClientboundPreciseMotionSyncPacket {
}
