// Stand-in for net.neoforged.neoforge.common.util.TriState (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.common.util;

public class TriState {
}
