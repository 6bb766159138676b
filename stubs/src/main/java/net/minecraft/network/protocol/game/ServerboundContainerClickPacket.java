// Stand-in for Minecraft's ServerboundContainerClickPacket: a click on a menu slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

public record ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) { listener.handleContainerClick(this); }
}
