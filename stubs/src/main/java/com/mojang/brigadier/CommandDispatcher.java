// Stand-in for brigadier's dispatcher: walks the tree word by word (literals first, then typed arguments) and
// runs the command of the node the input ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped here. Brigadier's own execute does not strip it and leaves
        // that to the caller.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        reader.skipWhitespace();
        while (reader.canRead()) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = node.getChild(word);
            if (next != null && next.getType() == null && next.canUse(source)) {
                node = next;
            } else {
                node = parseArgument(node, reader, start, source, arguments);
            }
            reader.skipWhitespace();
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parseArgument(CommandNode<S> node, StringReader reader, int start, S source,
                                         Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        // The first typed child that parses wins, with no redirects or forks. Brigadier instead
        // parses every candidate and keeps the best.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                arguments.put(child.getName(), child.getType().parse(reader));
                return child;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        throw failure != null ? failure
                : new CommandSyntaxException("Unknown or incomplete command: " + reader.getString());
    }
}
