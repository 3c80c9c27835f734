// Stand-in for Mojang's brigadier CommandContext (not served by any registry): only the members this mod calls.
package com.mojang.brigadier.context;

/** What a running command sees: its source and the input it was run from. */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }
}
