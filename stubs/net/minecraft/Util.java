// Stand-in for net.minecraft.Util (host/library code not served by any registry): only the members this mod calls.
package net.minecraft;

public class Util {
}
