// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the client picked another hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
    public int getSlot() { return slot; }

    @Override
    public void handle(ServerGamePacketListener listener) { listener.handleSetCarriedItem(this); }
}
