// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one slot of a menu (container -1: the carried stack).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item)
        implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetSlotPacket {
        item = item.copy();
    }

    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleContainerSetSlot(this); }
}
