// Stand-in for net.minecraft.ChatFormatting (host/library code not served by any registry): only the members this mod calls.
package net.minecraft;

public class ChatFormatting {
}
