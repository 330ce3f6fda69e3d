// Stand-in for Brigadier's LiteralArgumentBuilder (a fixed word node).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public String getLiteral() { return literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Brigadier does this matching in LiteralCommandNode; its builder has no parse method.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        String rest = reader.getRemaining();
        if (!rest.startsWith(literal) || rest.length() > literal.length() && rest.charAt(literal.length()) != ' ')
            throw new CommandSyntaxException("Unknown or incomplete command");
        reader.setCursor(reader.getCursor() + literal.length());
        return literal;
    }
}
