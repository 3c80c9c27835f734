// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType (not served by any registry): this mod only names the type.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
