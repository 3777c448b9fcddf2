// Stand-in for Brigadier's ArgumentBuilder; here a builder is also the node it describes.
package com.mojang.brigadier.builder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected abstract T getThis();

    public abstract String getName();

    /** Reads this node's part of the input; false when the input does not name this node. */
    public abstract boolean parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    /** Adds a child; a child of the same name already there takes in the new one's command and children. */
    public T then(ArgumentBuilder<S, ?> argument) {
        ArgumentBuilder<S, ?> existing = children.putIfAbsent(argument.getName(), argument);
        if (existing != null && existing != argument) {
            if (argument.command != null) existing.command = argument.command;
            argument.children.values().forEach(existing::then);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() { return command; }

    public Collection<ArgumentBuilder<S, ?>> getChildren() { return children.values(); }

    public ArgumentBuilder<S, ?> getChild(String name) { return children.get(name); }
}
