// Stand-in for brigadier's context under construction while a command is parsed: its source.
package com.mojang.brigadier.context;

public class CommandContextBuilder<S> {
    private final S source;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
