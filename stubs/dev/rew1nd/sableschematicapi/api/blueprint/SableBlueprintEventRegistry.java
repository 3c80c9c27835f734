// Stand-in for Sable Schematic API's SableBlueprintEventRegistry (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** The registered blueprint events, by id. */
public final class SableBlueprintEventRegistry {
    private static final Map<ResourceLocation, SableBlueprintEvent> EVENTS = new ConcurrentHashMap<>();

    private SableBlueprintEventRegistry() {
    }

    /** Registers {@code event}, replacing any event with the same id. */
    public static void register(SableBlueprintEvent event) {
        EVENTS.put(event.id(), event);
    }

    public static List<SableBlueprintEvent> all() {
        return List.copyOf(EVENTS.values());
    }
}
