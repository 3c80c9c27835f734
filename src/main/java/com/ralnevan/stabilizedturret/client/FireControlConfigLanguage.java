/*
 * Turns config entries into display text. Labels and tooltip keys share one fallback order: the
 * explicit key, then the full dotted path under the mod's config prefix, then the leaf name alone.
 * Labels end with a human-readable form of the leaf. Values are rendered by type.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.List;
import java.util.Locale;

import net.createmod.catnip.config.ui.ConfigScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class FireControlConfigLanguage {
    static MutableComponent label(List<String> path, String explicitKey) {
        if (explicitKey != null && I18n.exists(explicitKey)) {
            return Component.translatable(explicitKey);
        }
        // For example, the path [armor, thickness] gives
        // "config.create_fire_control.armor.thickness".
        String key = "config.create_fire_control." + String.join(".", path);
        if (I18n.exists(key)) {
            return Component.translatable(key);
        }
        // The path must be non-empty, or get throws.
        String leaf = path.get(path.size() - 1);
        String leafKey = "config.create_fire_control." + leaf;
        return I18n.exists(leafKey)
            ? Component.translatable(leafKey)
            : Component.literal(ConfigScreen.toHumanReadable(leaf));
    }

    static String tooltipKey(List<String> path, String explicitKey) {
        String[] keys = {
            explicitKey == null ? "" : explicitKey + ".tooltip",
            "config.create_fire_control." + String.join(".", path) + ".tooltip",
            "config.create_fire_control." + path.get(path.size() - 1) + ".tooltip"
        };
        for (String key : keys) {
            if (I18n.exists(key)) {
                return key;
            }
        }
        // A null result means none of the three candidate keys has a translation, so callers must
        // handle a missing tooltip.
        return null;
    }

    static MutableComponent value(Object value) {
        if (value instanceof Enum<?> enumeration) {
            // Lowercasing with Locale.ROOT keeps the key the same whatever the user's locale is.
            String key = "config.create_fire_control.enum." + enumeration.name().toLowerCase(Locale.ROOT);
            return I18n.exists(key)
                ? Component.translatable(key)
                : Component.literal(ConfigScreen.toHumanReadable(enumeration.name().toLowerCase(Locale.ROOT)));
        }
        if (value instanceof Boolean flag) {
            // Booleans reuse the game's shared on/off strings.
            return Component.translatable(flag ? "options.on" : "options.off");
        }
        // Any other value is shown with String.valueOf, so null appears as the text "null".
        return Component.literal(String.valueOf(value));
    }

    private FireControlConfigLanguage() {
    }
}
