// Stand-in for the flight-control mod's IntegratedSailMode (not served by any registry): only the members this mod calls.
package ace.flight.physics;

/** How an integrated sail deflects. */
public enum IntegratedSailMode {
    SYMMETRIC,
    ASYMMETRIC
}
