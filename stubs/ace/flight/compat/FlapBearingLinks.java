// Stand-in for ace.flight.compat.FlapBearingLinks (host/library code not served by any registry): only the members this mod calls.
package ace.flight.compat;

public class FlapBearingLinks {
}
