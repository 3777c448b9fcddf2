// Stand-in for Brigadier's LiteralArgumentBuilder: a node named by a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public String getName() { return literal; }

    @Override
    public boolean parse(StringReader reader, CommandContext<S> context) {
        // Moves past the word even on a mismatch, whereas Brigadier's literal node leaves the
        // cursor where it was.
        return reader.readUnquotedString().equals(literal);
    }
}
