// Stand-in for the flight-control mod's IntegratedFlapAerodynamics (not served by any registry): only the members this mod calls.
package ace.flight.physics;

/** Aerodynamics of an integrated sail of the given tier. */
public record IntegratedFlapAerodynamics(int tier) {
}
