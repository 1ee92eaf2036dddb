// Stand-in for Mojang's Brigadier CommandDispatcher: holds the command tree, parses a line and runs it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    /** Adds the command; one registered under the same name before is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node that stays in the tree after merging, whereas Brigadier's register
        // returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Whether the first word of the line names a command that this source may use. */
    public boolean hasCommand(String input, S source) {
        String first = input.split(" ", 2)[0];
        CommandNode<S> node = root.getChild(first);
        return node != null && node.canUse(source);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        lastError = null;
        StringReader reader = new StringReader(input);
        String first = reader.readUnquotedString();
        CommandNode<S> node = root.getChild(first);
        if (node == null || !node.canUse(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> end = parse(node, reader, source, args);
        if (end == null) {
            throw new CommandSyntaxException(lastError != null ? lastError : "Incorrect argument for command");
        }
        if (end.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return end.getCommand().run(new CommandContext<>(source, args));
    }

    private String lastError;

    /** Walks the tree from node over the rest of the reader; literals are tried before arguments. */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        if (!reader.canRead()) {
            return node;
        }
        if (reader.peek() != ' ') {
            lastError = "Expected whitespace to end one argument, but found trailing data";
            return null;
        }
        int start = reader.getCursor() + 1;
        // When a matching literal's branch fails, this stub goes on to try the argument children;
        // Brigadier tries only the matching literal in that case and chooses among all successful
        // parses.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode) || !child.canUse(source)) {
                continue;
            }
            String name = child.getName();
            String rest = reader.getString().substring(start);
            if (rest.equals(name) || rest.startsWith(name + " ")) {
                reader.setCursor(start + name.length());
                CommandNode<S> end = parse(child, reader, source, args);
                if (end != null) {
                    return end;
                }
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = argument.getType().parse(reader);
                if (reader.getCursor() == start) {
                    lastError = "Expected a value for " + argument.getName();
                    continue;
                }
                Map<String, Object> attempt = new HashMap<>(args);
                attempt.put(argument.getName(), value);
                CommandNode<S> end = parse(child, reader, source, attempt);
                if (end != null) {
                    args.putAll(attempt);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                lastError = e.getMessage();
            }
        }
        if (lastError == null) {
            lastError = "Incorrect argument for command";
        }
        return null;
    }
}
