// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one command line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record CommandContext<S>(S getSource, String getInput, Map<String, Object> arguments, @Nullable Command<S> getCommand) {
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' is not a " + type.getSimpleName());
        return type.cast(value);
    }
}
