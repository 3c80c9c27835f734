// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (not served by any registry): posted on the mod bus of a physical client after common setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
