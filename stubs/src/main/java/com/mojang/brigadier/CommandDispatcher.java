// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses command lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Walks the tree word by word: literals first match exactly, arguments parse through their type. */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        CommandSyntaxException error = null;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    error = reader.error("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                    break;
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            // The first child that reads the word wins, in the order the children were added, so
            // an argument added earlier can take a word that Brigadier would give to a literal
            // child with that name.
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(start);
                try {
                    if (child.getType() == null) {
                        if (!reader.readUnquotedString().equals(child.getName())) continue;
                    } else {
                        Object value = child.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') continue;
                        arguments.put(child.getName(), value);
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                if (error == null) error = reader.error(node == root ? "Unknown command" : "Incorrect argument for command", start);
                reader.setCursor(start);
                break;
            }
            error = null;
            node = next;
        }
        return new ParseResults<>(new CommandContext<>(source, command, arguments, node.getCommand()), reader, error);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        Command<S> command = parse.getContext().getCommand();
        if (command == null)
            throw parse.getReader().error("Unknown or incomplete command", parse.getReader().getCursor());
        return command.run(parse.getContext());
    }
}
