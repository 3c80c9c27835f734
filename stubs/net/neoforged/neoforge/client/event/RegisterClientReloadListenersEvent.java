// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent (not served by any registry): posted on the mod bus to collect resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    public List<ResourceManagerReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
