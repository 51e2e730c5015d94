// Stand-in for brigadier's command tree node: a literal word or a typed argument, with children and a body.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Concrete here, while brigadier's CommandNode is abstract, with literal, argument and root
 * subclasses.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The argument type, or null for a literal. */
    public ArgumentType<?> getType() {
        return type;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public CommandNode<S> getChild(String name) {
        for (CommandNode<S> child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = getChild(node.name);
        if (existing == null) {
            children.add(node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.children.forEach(existing::addChild);
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }
}
