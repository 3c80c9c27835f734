// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (not served by any registry): the game event bus, built with the real BusBuilder.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /**
     * The game bus. Mod-bus events are refused here. It starts shut down: posts are ignored until the stand-in
     * launcher has loaded the mods and calls start().
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .startShutdown()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType + " must be posted on a mod bus, not on NeoForge.EVENT_BUS");
                }
            })
            .build();

    private NeoForge() {
    }
}
