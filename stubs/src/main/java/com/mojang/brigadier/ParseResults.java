// Stand-in for Brigadier's ParseResults: how far a command line parsed, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.jetbrains.annotations.Nullable;

public record ParseResults<S>(CommandContext<S> getContext, StringReader getReader,
                              @Nullable CommandSyntaxException getException) {
}
