// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes under one root.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds the command; one of the same name already there takes in its children. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public ArgumentBuilder<S, ?> getRoot() { return root; }

    /** Walks the nodes that the input names, word by word, and runs the command of the last. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root && reader.peek() == ' ') reader.skip();
            ArgumentBuilder<S, ?> next = null;
            int start = reader.getCursor();
            // The first child that parses wins, in registration order, and an argument's error
            // ends the run; Brigadier prefers a matching literal and tries the rest.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                reader.setCursor(start);
                if (child.parse(reader, context)) { next = child; break; }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(context);
    }
}
