// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent (not served by any registry): posted on the mod bus before registration, for mods that add registries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class NewRegistryEvent extends Event implements IModBusEvent {
}
