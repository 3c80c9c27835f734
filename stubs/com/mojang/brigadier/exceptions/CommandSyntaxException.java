// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (host/library code not served by any registry): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
