// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
