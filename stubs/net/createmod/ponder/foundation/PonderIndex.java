// Stand-in for net.createmod.ponder.foundation.PonderIndex (host/library code not served by any registry): only the members this mod calls.
package net.createmod.ponder.foundation;

public class PonderIndex {
}
