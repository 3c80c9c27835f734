// Stand-in for net.minecraft.network.chat.MutableComponent (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
