// Stand-in for net.minecraft.client.Options (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

public class Options {
}
