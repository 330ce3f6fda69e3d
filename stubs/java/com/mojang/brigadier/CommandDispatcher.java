// Stand-in for Brigadier's CommandDispatcher (registers literal trees, parses and runs command lines).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * Returns the builder, where Brigadier builds it into the root and returns the resulting
     * LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        LiteralArgumentBuilder<S> old = roots.putIfAbsent(command.getLiteral(), command);
        if (old == null) return command;
        // A second registration of the same literal adds its branches to the first.
        command.getChildren().forEach(old::then);
        if (command.getCommand() != null) old.executes(command.getCommand());
        return old;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(new ArrayList<ArgumentBuilder<S, ?>>(roots.values()), new StringReader(input), source, args);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, args));
    }

    /** Depth-first: the first branch that consumes the whole line and has a command wins. */
    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.getRequirement().test(source)) continue;
            reader.setCursor(start);
            Object value;
            try { value = node.parse(reader); } catch (CommandSyntaxException e) { if (!(node instanceof LiteralArgumentBuilder)) error = e; continue; }
            // A token followed by neither a space nor the end skips the branch without recording
            // an error, where Brigadier records an expected-separator error for it.
            if (reader.canRead() && reader.peek() != ' ') continue;
            String name = node instanceof RequiredArgumentBuilder<?, ?> r ? r.getName() : null;
            if (name != null) args.put(name, value);
            if (!reader.canRead()) {
                if (node.getCommand() != null) return node.getCommand();
            } else {
                reader.skip();
                try {
                    Command<S> found = parse(node.getChildren(), reader, source, args);
                    if (found != null) return found;
                } catch (CommandSyntaxException e) { error = e; }
            }
            if (name != null) args.remove(name);
        }
        if (error != null) throw error;
        return null;
    }
}
