// Stand-in for Mojang's brigadier CommandDispatcher (the library cannot be had here): registers command trees, parses a line against them and runs its command.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    private static final class Match<S> {
        Command<S> command;
        Map<String, Object> args;
        CommandSyntaxException error;
        int errorCursor = -1;
    }

    /**
     * Parses the line (no leading slash) and runs its command. A part that no usable child reads ends in the
     * deepest argument error seen, else "Unknown or incomplete command"; a line that ends at a node without a command
     * is incomplete too.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> m = new Match<>();
        walk(root, reader, source, new HashMap<>(), m);
        if (m.command == null) {
            if (m.error != null) throw m.error;
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader);
        }
        return m.command.run(new CommandContext<>(source, m.args));
    }

    private void walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, Match<S> m) {
        if (!reader.canRead()) {
            if (node.getCommand() != null && m.command == null) {
                m.command = node.getCommand();
                m.args = new HashMap<>(args);
            }
            return;
        }
        if (node != root) {
            if (reader.peek() != ' ') return;
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                Map<String, Object> next = new HashMap<>(args);
                if (value != null) next.put(child.getName(), value);
                walk(child, reader, source, next, m);
                if (m.command != null) return;
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode) && reader.getCursor() >= m.errorCursor) {
                    m.error = e;
                    m.errorCursor = reader.getCursor();
                }
            }
        }
    }
}
