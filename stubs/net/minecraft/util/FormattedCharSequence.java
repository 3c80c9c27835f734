// Stand-in for Minecraft's FormattedCharSequence (not served by any registry): only the members this mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
}
