// Stand-in for net.createmod.catnip.outliner.Outliner (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.outliner;

public class Outliner {
}
