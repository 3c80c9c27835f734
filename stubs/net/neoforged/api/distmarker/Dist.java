// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (not served by any registry): only the members this mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
