// Stand-in for ace.flight.neoforge.compat.ContraptionFlapSurfaces (host/library code not served by any registry): only the members this mod calls.
package ace.flight.neoforge.compat;

public class ContraptionFlapSurfaces {
}
