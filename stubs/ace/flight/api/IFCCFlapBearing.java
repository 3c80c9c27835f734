// Stand-in for ace.flight.api.IFCCFlapBearing (host/library code not served by any registry): only the members this mod calls.
package ace.flight.api;

public interface IFCCFlapBearing {
}
