// Stand-in for Mojang's Brigadier, written for this project's build (Brigadier is not served here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs typed commands (without the leading slash).
 *
 * <p>The input is walked word by word (words are separated by one space). At each node: when the
 * next word is the name of a literal child, only that literal is tried, as in the game (so a
 * literal takes precedence over an argument that would also read the word); otherwise the
 * argument children are tried in the order they were added, and the first branch that parses to
 * the end of the input and ends on a node with a command is run. Nodes whose requires(...) fails
 * for the source are skipped. When nothing fits, the error found furthest into the input is thrown
 * (an argument type's own message wins over the general ones at the same place).
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command";
    private static final String INCORRECT_ARGUMENT = "Incorrect argument for command";
    private static final String TRAILING_DATA = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Adds the command to the tree and returns its node. A command registered again under the same
     * name is merged into the one already there, and that node is returned.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        CommandNode<S> inTree = root.getChild(built.getName());
        return inTree instanceof LiteralCommandNode ? (LiteralCommandNode<S>) inTree : built;
    }

    /** Parses the input for this source and runs the command; returns what the command returned. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Failure failure = new Failure();
        Command<S> command = walk(root, reader, source, arguments, failure);
        if (command == null) {
            throw new CommandSyntaxException(failure.message, input, failure.cursor);
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Tries the children of node from the reader's cursor. On success the parsed arguments are put
     * into arguments and the command to run is returned; else null, with the failure noted.
     */
    private Command<S> walk(CommandNode<S> node, StringReader reader, S source,
                            Map<String, Object> arguments, Failure failure) {
        String input = reader.getString();
        int start = reader.getCursor();
        int wordEnd = input.indexOf(' ', start);
        if (wordEnd < 0) {
            wordEnd = input.length();
        }

        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> named = node.getChild(input.substring(start, wordEnd));
        if (named instanceof LiteralCommandNode) {
            candidates.add(named);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode) {
                    candidates.add(child);
                }
            }
        }

        boolean tried = false;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            tried = true;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            if (child instanceof LiteralCommandNode) {
                reader.setCursor(wordEnd);
            } else {
                ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
                try {
                    childArguments.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    failure.note(e.getCursor() >= 0 ? e.getCursor() : start, e.getMessage(), true);
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    failure.note(reader.getCursor(), TRAILING_DATA, true);
                    continue;
                }
            }

            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    arguments.clear();
                    arguments.putAll(childArguments);
                    return child.getCommand();
                }
                failure.note(reader.getCursor(), UNKNOWN_COMMAND, false);
                continue;
            }
            if (!reader.canRead(2)) {
                // Only the separating space is left.
                failure.note(reader.getCursor(), INCORRECT_ARGUMENT, false);
                continue;
            }
            reader.skip();
            Command<S> found = walk(child, reader, source, childArguments, failure);
            if (found != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return found;
            }
        }

        if (!tried) {
            failure.note(start, node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, false);
        }
        return null;
    }

    /** The error to report: the one furthest into the input, an argument's own message first. */
    private static final class Failure {
        int cursor = -1;
        String message = UNKNOWN_COMMAND;
        boolean specific;

        void note(int at, String text, boolean fromArgument) {
            if (at > cursor || (at == cursor && fromArgument && !specific)) {
                cursor = at;
                message = text;
                specific = fromArgument;
            }
        }
    }
}
