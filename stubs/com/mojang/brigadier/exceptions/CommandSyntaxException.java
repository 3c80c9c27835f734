// Stand-in for Mojang's brigadier CommandSyntaxException (not served by any registry): only the members this mod
// calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
