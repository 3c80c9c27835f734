// Stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState (not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
