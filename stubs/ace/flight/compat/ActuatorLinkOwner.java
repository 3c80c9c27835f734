// Stand-in for ace.flight.compat.ActuatorLinkOwner (host/library code not served by any registry): only the members this mod calls.
package ace.flight.compat;

public class ActuatorLinkOwner {
}
