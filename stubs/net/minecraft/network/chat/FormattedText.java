// Stand-in for Minecraft's FormattedText (not served by any registry): only the members this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
