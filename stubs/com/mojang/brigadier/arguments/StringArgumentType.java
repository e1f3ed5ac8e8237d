// Stand-in for Brigadier's StringArgumentType: one word or a "quoted phrase", or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            return reader.readRemaining();
        }
        if (!reader.canRead() || reader.peek() != '"') {
            String word = reader.readUnquotedString();
            if (word.isEmpty()) {
                throw new CommandSyntaxException("Expected string");
            }
            return word;
        }
        reader.read();
        StringBuilder phrase = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == '"') {
                return phrase.toString();
            }
            // Any character after a backslash is kept as it is, where Brigadier throws on escapes
            // other than a quote or a backslash.
            phrase.append(c == '\\' && reader.canRead() ? reader.read() : c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
