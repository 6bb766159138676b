// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    /**
     * Only RUN_COMMAND exists here, while the game's ClickEvent has more actions.
     */
    public enum Action { RUN_COMMAND }

    public String getValue() { return value; }
}
