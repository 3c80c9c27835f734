// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (not served by any registry): posted on the mod bus after registration.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container) {
        super(container);
    }
}
