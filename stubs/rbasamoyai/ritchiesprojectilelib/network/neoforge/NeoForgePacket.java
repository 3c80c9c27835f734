// Stand-in for rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network.neoforge;

public class NeoForgePacket {
}
