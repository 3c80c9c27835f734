// Stand-in for Ponder's PonderIndex (not served by any registry): only the members this mod calls.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;

/** Holds the added plugins. */
public final class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();

    private PonderIndex() {
    }

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** The added plugins, in the order they were added. */
    public static List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }
}
