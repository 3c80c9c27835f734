// Stand-in for catnip's ConfigHelper (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Pending edits of the open config screens, keyed by dotted config path. */
public final class ConfigHelper {
    public static final Map<String, Object> changes = new HashMap<>();

    private ConfigHelper() {
    }

    /** The pending value at path, or the config value's current one. */
    public static Object getValue(String path, ModConfigSpec.ConfigValue<?> value) {
        return changes.containsKey(path) ? changes.get(path) : value.get();
    }
}
