// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
