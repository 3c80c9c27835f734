// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
}
