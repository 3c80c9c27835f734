// Stand-in for net.minecraft.client.resources.language.I18n (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
