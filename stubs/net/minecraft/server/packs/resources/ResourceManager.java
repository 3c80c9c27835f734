// Stand-in for net.minecraft.server.packs.resources.ResourceManager (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
