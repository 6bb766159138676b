package com.torrivio.cartridge.block;

/**
 * A clickable part of a console face.
 */
public enum ConsolePart {
    POWER,
    RESET,
    PORT_1,
    PORT_2,
    PORT_3,
    PORT_4,
    /** Anywhere else: opens the console. */
    BODY;

    /** The controller port this part is, or -1. */
    public int port() {
        // Zero-based port index: PORT_1 is 0. Non-ports give -1, which callers test with port >=
        // 0.
        return switch (this) {
            case PORT_1 -> 0;
            case PORT_2 -> 1;
            case PORT_3 -> 2;
            case PORT_4 -> 3;
            default -> -1;
        };
    }
}
