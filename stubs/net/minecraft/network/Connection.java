// Stand-in for Minecraft's Connection (not served by any registry): only the members this mod calls.
package net.minecraft.network;

/** A connection to the other side; the stand-in sends nothing over it. */
public class Connection {
}
