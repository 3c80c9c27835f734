// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment (not served by any registry): only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side. The stand-in launcher runs a physical client with its own server. */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
