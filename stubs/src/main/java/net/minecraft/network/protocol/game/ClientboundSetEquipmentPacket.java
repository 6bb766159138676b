// Stand-in for Minecraft's ClientboundSetEquipmentPacket: what another player holds in its hands.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's packet takes an int entity id and a list of slots, not a UUID and two hands.
 */
public record ClientboundSetEquipmentPacket(UUID id, ItemStack mainHand, ItemStack offhand)
        implements Packet<ClientGamePacketListener> {
    public ClientboundSetEquipmentPacket {
        mainHand = mainHand.copy();
        offhand = offhand.copy();
    }

    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleSetEquipment(this); }
}
