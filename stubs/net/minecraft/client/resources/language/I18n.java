// Stand-in for net.minecraft.client.resources.language.I18n (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** Translations through the current Language. */
public class I18n {
    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }

    public static String get(String key, Object... arguments) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, arguments);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
