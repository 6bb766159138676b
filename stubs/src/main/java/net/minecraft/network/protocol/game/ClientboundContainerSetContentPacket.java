// Stand-in for Minecraft's ClientboundContainerSetContentPacket: a menu's slots and carried stack, all at once.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried)
        implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetContentPacket {
        items = items.stream().map(ItemStack::copy).toList();
        carried = carried.copy();
    }

    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleContainerContent(this); }
}
