// Stand-in for net.createmod.catnip.lang.FontHelper (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.lang;

public class FontHelper {
}
