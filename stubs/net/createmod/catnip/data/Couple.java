// Stand-in for net.createmod.catnip.data.Couple (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.data;

public class Couple<T> {
}
