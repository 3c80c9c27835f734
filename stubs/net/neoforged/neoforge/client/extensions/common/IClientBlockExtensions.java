// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

public class IClientBlockExtensions {
}
