// Stand-in for net.createmod.catnip.config.ui.entries.EnumEntry (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui.entries;

public class EnumEntry {
}
