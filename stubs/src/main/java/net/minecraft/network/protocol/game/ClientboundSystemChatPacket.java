// Stand-in for Minecraft's ClientboundSystemChatPacket: a chat line or action-bar text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleSystemChat(this); }
}
