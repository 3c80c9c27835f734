// Stand-in for net.minecraft.commands.Commands (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.commands;

public class Commands {
}
