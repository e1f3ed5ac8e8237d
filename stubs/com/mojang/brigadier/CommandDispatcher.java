// Stand-in for Brigadier's CommandDispatcher: holds the registered commands and runs a typed one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> commands = new ArrayList<>();

    /**
     * Stores the builder itself and returns nothing, where Brigadier builds a node and returns it.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        commands.add(command);
    }

    /**
     * Walks the tree one space-separated part at a time, trying literal children before arguments,
     * and runs the command of the node where the input ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = commands;
        ArgumentBuilder<S, ?> node = null;
        do {
            if (node != null && reader.read() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument");
            }
            int start = reader.cursor;
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = new CommandSyntaxException("Incorrect argument for command");
            for (ArgumentBuilder<S, ?> child : children.stream()
                    .sorted(Comparator.comparing(child -> !(child instanceof LiteralArgumentBuilder))).toList()) {
                try {
                    child.parse(reader, arguments);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                    reader.cursor = start;
                }
            }
            if (next == null) {
                throw error;
            }
            node = next;
            children = node.getArguments();
        } while (reader.canRead());
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        // The context gets only the argument values, not the source, unlike Brigadier's context,
        // which also carries the source.
        return node.getCommand().run(new CommandContext<>(arguments));
    }
}
