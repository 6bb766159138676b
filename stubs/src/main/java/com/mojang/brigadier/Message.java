// Stand-in for Brigadier's Message: text for a command's answer or error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
