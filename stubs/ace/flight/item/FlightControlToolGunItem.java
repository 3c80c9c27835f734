// Stand-in for ace.flight.item.FlightControlToolGunItem (host/library code not served by any registry): only the members this mod calls.
package ace.flight.item;

public class FlightControlToolGunItem {
}
