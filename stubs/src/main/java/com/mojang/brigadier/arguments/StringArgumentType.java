// Stand-in for brigadier's text arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    /** Takes all the rest of the command line as it stands. */
    public static ArgumentType<String> greedyString() {
        return reader -> {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
