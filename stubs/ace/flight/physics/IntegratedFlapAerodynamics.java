// Stand-in for ace.flight.physics.IntegratedFlapAerodynamics (host/library code not served by any registry): only the members this mod calls.
package ace.flight.physics;

public class IntegratedFlapAerodynamics {
}
