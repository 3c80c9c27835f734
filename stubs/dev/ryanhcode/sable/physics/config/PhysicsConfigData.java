// Stand-in for Sable's PhysicsConfigData (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.config;

/** Solver settings of a level's physics. */
public class PhysicsConfigData {
    public int solverIterations = 4;
    public int pgsIterations = 1;
    public int stabilizationIterations = 1;
}
