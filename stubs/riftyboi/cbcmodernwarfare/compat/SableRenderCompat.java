// Stand-in for riftyboi.cbcmodernwarfare.compat.SableRenderCompat (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.compat;

public class SableRenderCompat {
}
