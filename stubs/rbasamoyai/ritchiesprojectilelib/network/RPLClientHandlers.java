// Stand-in for rbasamoyai.ritchiesprojectilelib.network.RPLClientHandlers (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network;

public final class RPLClientHandlers {
    private RPLClientHandlers() {
    }
}
