// Stand-in for net.minecraft.locale.Language (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.locale;

public class Language {
}
