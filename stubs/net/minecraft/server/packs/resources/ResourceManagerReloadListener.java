// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceManagerReloadListener {
}
