// Stand-in for net.neoforged.neoforge.fluids.FluidType (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
